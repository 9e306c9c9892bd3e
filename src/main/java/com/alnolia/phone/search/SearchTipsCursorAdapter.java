/*
 * Lists stored search records from the cursor's record column and shows at most ten rows. When
 * noData is set, it instead reports one row with fixed placeholder text and the icon hidden.
 * getView binds that row from the current cursor without moving it.
 */
package com.alnolia.phone.search;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.log.Logger;
import com.xunlei.kankan.vivo.R;

public class SearchTipsCursorAdapter extends ResourceCursorAdapter {

	private boolean noData;
	private String keyword;
	
	private static final Logger logger = Logger.getLogger(SearchTipsCursorAdapter.class);
	
	public SearchTipsCursorAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c);
        
    }
	
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	} 
	
	public void setNoData(boolean noData) {
		this.noData = noData;
	}
	
	public boolean isNoData() {
		return noData;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView textView = (TextView)view.findViewById(R.id.tv_search_tips);
		ImageView iconView = (ImageView)view.findViewById(R.id.iv_search_tips);
		ImageView dividerView = (ImageView) view.findViewById(R.id.search_tip_divider);
		
		logger.debug("cursor={}, noData={}", cursor, noData);

		// Turns the cursor position into a 1-based number that can be compared with getCount. With
		// four records, cursor position 3 gives 4, which equals getCount, so only that row shows
		// the divider.
		int position = 1;
		int cursorCount;
		String tips = null;
		if (!noData) {
			if (cursor != null) {
				position = cursor.getPosition() + 1;
				cursorCount = cursor.getCount();
				logger.debug("position = {} cursorCount = {}", position, cursorCount);
				// Reads the column named record.
				tips = cursor.getString(cursor.getColumnIndex("record"));
			}
			textView.setText(tips);
			iconView.setVisibility(View.VISIBLE);
			
			if (position == getCount()) {
				dividerView.setVisibility(View.VISIBLE);
			}else {
				dividerView.setVisibility(View.GONE);
			}
		} else {
			// The placeholder row leaves the divider's visibility as it was.
			iconView.setVisibility(View.GONE);
			textView.setText("无任何相关内容");
		}
		
	}

	@Override
	public int getCount() {
        int cursorCount;
        
        // noData forces exactly one row whatever the cursor holds, so the placeholder is always
        // drawn.
        if (noData) {
			cursorCount = 1;
		}else {
			cursorCount = super.getCount();
			//最多显示10条记录
			cursorCount = cursorCount > 10 ? 10 : cursorCount;
		}
        
        return cursorCount;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The placeholder row has no cursor row behind it, so it is bound without moving the cursor.
		if (noData) {
			View view = convertView != null ? convertView : newView(mContext, mCursor, parent);
			bindView(view, mContext, mCursor);
			return view;
		}
		return super.getView(position, convertView, parent);
	}

	

}
