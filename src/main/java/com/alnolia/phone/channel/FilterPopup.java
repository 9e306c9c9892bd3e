/*
 * Builds a drop-down popup of filter rows, each a horizontally scrolling strip of buttons with one
 * selected index per row. init creates the window, and addFilterRow must come after it. Each added
 * row appends its buttons, updates the visible-row count, and resizes the window. A click moves
 * the highlight in its row, stores the button index in selectedIndexes, and hands that same list
 * to the listener.
 */
package com.alnolia.phone.channel;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.alnolia.log.Logger;
import com.xunlei.kankan.vivo.R;

import java.util.ArrayList;
import java.util.List;

public class FilterPopup {
	
	private static final Logger logger = Logger.getLogger(FilterPopup.class);
	
	private Context context;
	private LayoutInflater inflater;
	private View contentView;
	private PopupWindow popupWindow;
	private int popupHeight;
	private int itemHeight;
	/**
	 * One entry per row holding the chosen button index; the click listener pads missing rows with
	 * -1.
	 */
	private List<Integer> selectedIndexes = new ArrayList<Integer>();
	/**
	 * Rows added so far, hidden ones included; it becomes each row's view id and its slot in
	 * selectedIndexes.
	 */
	private int rowCount = 0;
	/**
	 * Visible rows only, which sets the popup height.
	 */
	private int filterCount = 0;
	private OnFilterChangeListener listener;
	
	/**
	 * initialSelection gives the starting selected index for each row and is copied. A null list
	 * is rejected.
	 */
	public FilterPopup(Context c, OnFilterChangeListener l, List<Integer> initialSelection){
		if(initialSelection == null){
			throw new IllegalArgumentException("initialSelection is null.");
		}
		context = c;
		listener = l;
		// Copied, so later changes to the caller's list do not move the selection.
		selectedIndexes.addAll(initialSelection);
		init();
	}
	
	/**
	 * Height is the base plus one item height per visible row; with zero or negative counts the
	 * window keeps its last height.
	 */
	private void updateHeight(int itemCount){
		if(itemCount < 1){
			return;
		}
		popupWindow.setHeight(popupHeight + itemHeight * itemCount);
	}
	
	/**
	 * Calling this again builds a new content view and window, discarding rows and the dismiss
	 * listener added earlier. popupHeight is re-read from resources, so the subtraction below is
	 * not repeated.
	 */
	public void init(){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.popupwindow, null);
		
		popupHeight = context.getResources().getDimensionPixelSize(R.dimen.popup_window_height);
		
		popupWindow = new PopupWindow(contentView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.filter_bg));
		popupWindow.setFocusable(true);
		popupWindow.update();
		
		itemHeight = context.getResources().getDimensionPixelSize(R.dimen.popup_item_height);
		// Base is reduced by three item heights, so with three visible rows updateHeight gives
		// exactly popup_window_height. With two rows it gives one item height less.
		popupHeight -= itemHeight * 3;
	}

	public void showAsDropDown(View anchor, int xoff, int yoff){
		popupWindow.showAsDropDown(anchor, xoff, yoff);
	}
	
	public void setOnDismissListener(PopupWindow.OnDismissListener listener){
		popupWindow.setOnDismissListener(listener);
	}
 	
	public void addFilterRow(List<String> items){
		// Null or empty lists add nothing and leave both counters unchanged.
		if(items == null || items.size() == 0){
			return;
		}
		
		final LinearLayout container = (LinearLayout) contentView;
		final View item = inflater.inflate(R.layout.popup_window_item,null);
		// The row's view id is later read by the click listener to find its slot in
		// selectedIndexes.
		item.setId(rowCount);
		boolean hide = false;
		// A single-option row is kept but hidden; this decrement cancels the increment at the end,
		// so the popup does not grow for it.
		if(items.size() == 1){
			item.setVisibility(View.GONE);
			hide = true;
			filterCount--;
		}
		final ImageView leftArrow = (ImageView) item.findViewById(R.id.iv_filter_left_arrow);
		final ImageView rightArrow = (ImageView) item.findViewById(R.id.iv_filter_right_arrow);
		final ScrollViewCustom scrollView = (ScrollViewCustom)item.findViewById(R.id.popup_scroll_view);
		//设置滚动条滚动事件，用于显示左右侧的箭头
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the scroll view still handle the touch; the check starts
				// only once the finger lifts.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					scrollView.startScrollCheck();
				}
				return false;
			}
		});
		
		scrollView.setOnScrollStopListener(new ScrollViewCustom.OnScrollStopListener(){

			@Override
			public void onScrollIdle() {
			}

			@Override
			public void onReachEnd() {
				leftArrow.setVisibility(View.VISIBLE);
				rightArrow.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onReachStart() {
				leftArrow.setVisibility(View.INVISIBLE);
				rightArrow.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onScrollMiddle() {
				leftArrow.setVisibility(View.VISIBLE);
				rightArrow.setVisibility(View.VISIBLE);
			}
			
		});
		LinearLayout layout = (LinearLayout) item.findViewById(R.id.popup_item_container);
		layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.FILL_PARENT));
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// Captured by the click listener so it can reset the row's previous choice.
		final Button buttons[] = new Button[items.size()];
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int row = item.getId();
				// Rows passed no starting selection get -1 (nothing chosen), as a Filter reads it.
				while (selectedIndexes.size() <= row) {
					selectedIndexes.add(-1);
				}
				// As with the starting highlight, only a stored index within the row is cleared.
				if (selectedIndexes.get(row) >= 0 && selectedIndexes.get(row) < buttons.length) {
					buttons[selectedIndexes.get(row)].setBackgroundResource(R.drawable.filter_item_normal_selector);
					buttons[selectedIndexes.get(row)].setTextColor(context.getResources().getColor(R.color.text_large_normal));
				}
				// Each button's id is its index within the row, set in the loop below, so
				// v.getId() is both the stored value and the array index.
				selectedIndexes.set(row, v.getId());
				buttons[v.getId()].setTextColor(context.getResources().getColor(R.color.filter_text_color));
				if(FilterPopup.this.listener != null){
					// The listener gets the live list, not a copy.
					FilterPopup.this.listener.onFilterChanged(FilterPopup.this,selectedIndexes);
				}
			}
		};
		// This local shadows the field: it sizes the buttons, while the field drives the popup
		// height.
		int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.channel_filter_item_height);
		for(int i = 0;i < items.size();i++){
			Button button = new Button(context);
			button.setId(i);
			button.setPadding(8, 1, 8, 0);
			button.setText(items.get(i));
			button.setTextColor(context.getResources().getColor(R.color.text_large_normal));
			button.setTextSize(15f);
			button.setBackgroundResource(R.drawable.filter_item_normal_selector);
			button.setOnClickListener(listener);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,itemHeight);
			params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.channel_filter_item_margin);
			layout.addView(button,params);
			buttons[i] = button;
		}
		// Highlights the starting choice for this row when initialSelection had an entry for it
		// and that index is below the button count.
		if(rowCount < selectedIndexes.size() && selectedIndexes.get(rowCount).intValue() < buttons.length){
			buttons[selectedIndexes.get(rowCount).intValue()].setTextColor(context.getResources().getColor(R.color.filter_text_color));
		}
		// Posted so the check runs after layout, when it is known whether the buttons overflow; if
		// they fit, both arrows are hidden.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				if (!scrollView.isContentScrollable()) {
					leftArrow.setVisibility(View.INVISIBLE);
					rightArrow.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		// A divider goes above each visible row except row 0. For example, with rows 0 visible, 1
		// hidden and 2 visible, only row 2 gets a line.
		if(rowCount != 0 && !hide){
			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			imageView.setImageResource(R.drawable.filter_line);
			container.addView(imageView);
		}
		container.addView(item);
		rowCount++;
		filterCount++;
		// Example: after three visible rows and one hidden row, filterCount is 3 and rowCount is
		// 4.
		updateHeight(filterCount);
	}
	
	public void dismiss(){
		popupWindow.dismiss();
	}
	
	public interface OnFilterChangeListener{
		void onFilterChanged(FilterPopup popup,List<Integer> selected);
	}

}
