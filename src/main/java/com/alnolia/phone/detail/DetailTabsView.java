/*
 * A custom header bar of four tabs that tracks one selected index and reports user clicks. The
 * constructor inflates the layout and wires every tab to one shared click listener. That listener
 * maps the clicked view to an index, moves the selected state through setSelected, and then
 * notifies the registered OnTabSelectedListener. Calls to setSelected from code, including the
 * automatic move done by setEpisodeListVisible, change the highlight without notifying the
 * listener.
 */
package com.alnolia.phone.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xunlei.kankan.vivo.R;

//剧集列表等的Tab组件，用来切换剧集详情页面
public class DetailTabsView extends RelativeLayout {
	//当Tab的选择改变时触发的事件
	public interface OnTabSelectedListener {
		void onTabSelected(DetailTabsView detailTabsView, int selectedIndex);
	}
	private OnTabSelectedListener tabSelectedListener;
	
	/**
	 * These views are looked up once in inflateLayout and used by every other method, so they must
	 * exist in the detail_tabs layout.
	 */
	private TextView tabList, introTab, commentTab, recommendTab;
	private ImageView episodeLabelSplit1, episodeLabelSplit3;
	private View episodeListLabel;
	
	/**
	 * Starts at 0 to match the list tab, which inflateLayout marks as selected.
	 */
	private int selectedIndex = 0;
	
	public DetailTabsView(Context context) {
		super(context);
		inflateLayout();
	}
	
	private void inflateLayout() {
		LayoutInflater.from(getContext()).inflate(R.layout.detail_tabs, this, true);
		
		episodeListLabel = findViewById(R.id.rl_episode_list_label);
		episodeLabelSplit1 = (ImageView)findViewById(R.id.iv_episode_label_vertical_split1);
		episodeLabelSplit3 = (ImageView)findViewById(R.id.iv_episode_label_vertical_split3);
		
		tabList = (TextView)findViewById(R.id.tv_elipsode_list);
		// The initial highlight has to agree with selectedIndex = 0, or the first click on another
		// tab would clear the wrong tab.
		tabList.setSelected(true);
		tabList.setOnClickListener(tabClickListener);
		
		introTab = (TextView)findViewById(R.id.tv_elipsode_intro);
		introTab.setOnClickListener(tabClickListener);
		
		commentTab = (TextView)findViewById(R.id.tv_elipsode_comment);
		commentTab.setOnClickListener(tabClickListener);
		
		recommendTab = (TextView)findViewById(R.id.tv_elipsode_recommend);
		recommendTab.setOnClickListener(tabClickListener);
	}
	
	/**
	 * Indices outside 0 to 3 match no case and change nothing.
	 */
	private void deselectTab(int tabIndex) {
		switch (tabIndex) {
		case 0: tabList.setSelected(false); break;
		case 1: introTab.setSelected(false); break;
		case 2: commentTab.setSelected(false); break;
		case 3: recommendTab.setSelected(false); break;
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// The click listeners sit on the tabs, not on this container, so each tab is disabled as
		// well to stop it from taking clicks.
		super.setEnabled(enabled);
		tabList.setEnabled(enabled);
		introTab.setEnabled(enabled);
		commentTab.setEnabled(enabled);
		recommendTab.setEnabled(enabled);
	}
	
	//设置 剧集列表 是否可见
	public void setEpisodeListVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		episodeListLabel.setVisibility(visibility);
		episodeLabelSplit1.setVisibility(visibility);
		
		// With the list tab gone, a selection left on index 0 would point at a hidden tab, so it
		// moves to the intro tab. No listener callback fires.
		if (!visible && this.selectedIndex == 0) { //把tab从列表页切到介绍页面
			setSelected(1);
		}
	}
	
	public void setOnTabSelectedListener(OnTabSelectedListener listener) {
		this.tabSelectedListener = listener;
	}
	
	//设置 推荐 tab 是否可见
	public void setRecommendVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		// Unlike setEpisodeListVisible, this leaves selectedIndex unchanged even when the
		// recommend tab is the one hidden.
		recommendTab.setVisibility(visibility);
		episodeLabelSplit3.setVisibility(visibility);
	}
	
	//用来设置被选中的tab，tabIndex:(0-剧集列表,1-简介,2-评论,3-推荐)
	public void setSelected(int tabIndex) {
		switch (tabIndex) {
		case 0: 
			// The new tab is highlighted before the old one, named by selectedIndex, is cleared.
			// An index outside 0 to 3 leaves both the highlight and selectedIndex unchanged.
			tabList.setSelected(true);
			deselectTab(selectedIndex);
			selectedIndex = 0;
			break;
		case 1: 
			introTab.setSelected(true);
			deselectTab(selectedIndex);
			selectedIndex = 1;
			break;
		case 2: 
			commentTab.setSelected(true);
			deselectTab(selectedIndex);
			selectedIndex = 2;
			break;
		case 3: 
			recommendTab.setSelected(true);
			deselectTab(selectedIndex);
			selectedIndex = 3;
			break;
		}
	}
	
	//tab被点击时将会导致：当前选中的tab的颜色等状态的变化，以及触发tabSelectedListener的回调函数
	private final View.OnClickListener tabClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Defaults to 0, so any view that is not one of the other three tabs, meaning the list
			// tab, maps to index 0.
			int index = 0;
			if (view == introTab) {
				index = 1;
			}
			else if (view == commentTab) {
				index = 2;
			}
			else if (view == recommendTab) {
				index = 3;
			}

			// Clicking the tab that is already selected does nothing and fires no callback.
			if (index != selectedIndex) {
				setSelected(index);
				if (tabSelectedListener != null) {
					tabSelectedListener.onTabSelected(DetailTabsView.this, index);
				}
			}
		}
	};

}
