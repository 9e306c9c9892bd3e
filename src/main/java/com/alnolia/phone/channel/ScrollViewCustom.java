/*
 * Horizontal scroll view that, once startScrollCheck is called, reads getScrollX every 100 ms
 * until two readings match, then reports idle and whether it rests at the left edge, the right
 * edge or between them. The content width is summed from the children's widths and cached, so it
 * only means something after layout has given them widths.
 */
package com.alnolia.phone.channel;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 
 * @describe 自定义ScrollViewCustom, 可检测滚动的状态(空闲、开始滚动、滚到最左端、滚到最右面)
 */
public class ScrollViewCustom extends HorizontalScrollView {
	private OnScrollStopListener scrollListener;
	/** 内容的最大宽度 */
	private int contentWidth = 0;
	/** 上次检测时的横向滚动位置 */
	private int lastScrollX;
	/** 每隔X毫秒检测一次是否处于滚动状态 */
	private final int checkDelay = 100;

	public ScrollViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 计算内容的最大宽度 */
	private void computeContentWidth() {
		// The width is cached once positive; a zero sum, as before children are laid out, is
		// recomputed on the next call.
		if (contentWidth <= 0) {
			for (int i = 0; i < getChildCount(); i++) {
				contentWidth = contentWidth + getChildAt(i).getWidth();
			}
		}
	}

	private Runnable scrollChecker = new Runnable() {

		@Override
		public void run() {
			int newPosition = getScrollX();

			// 如果ScrollX与上次检测时相同，说明已停止滚动：包括没有滚动操作、滚到最左、最右，或停在中间
			if (ScrollViewCustom.this.lastScrollX - newPosition == 0) {
				// With no listener set, polling still ends at the first stop but nothing is
				// reported.
				if (ScrollViewCustom.this.scrollListener != null) {
					ScrollViewCustom.this.scrollListener.onScrollIdle();
					Rect rect = new Rect();
					// The drawing rect's right edge is scrollX plus the view width, so it equals
					// the padded content width only when scrolled fully right.
					getDrawingRect(rect);
					if (ScrollViewCustom.this.getScrollX() == 0) // 到达最左边
						ScrollViewCustom.this.scrollListener.onReachStart();
					else if (contentWidth + getPaddingLeft() + getPaddingRight() == rect.right) // 到达最右面
						ScrollViewCustom.this.scrollListener.onReachEnd();
					else
						// 中间位置静止不动
						ScrollViewCustom.this.scrollListener.onScrollMiddle();
				}
			} else {
				// Still moving: remember this position and check again after checkDelay.
				ScrollViewCustom.this.lastScrollX = ScrollViewCustom.this
						.getScrollX();
				ScrollViewCustom.this.postDelayed(scrollChecker, checkDelay);
			}

		}
	};

	public void startScrollCheck() {
		if (isContentScrollable()) {
			lastScrollX = getScrollX();
			postDelayed(scrollChecker, checkDelay);
		}
	}

	/** 判断内容是否可以滚动。如无法滚动，则startScrollCheck之后回调不会触发 */
	public boolean isContentScrollable() {
		computeContentWidth();
		Rect rect = new Rect();
		getDrawingRect(rect);
		// For example, children totalling 500 px with 10 px padding on each side in a 300 px wide
		// view at scrollX 0 give 520 > 300, so the content scrolls.
		return (contentWidth + this.getPaddingLeft() + this.getPaddingRight() > rect.right);
	}

	public void setOnScrollStopListener(OnScrollStopListener listener) {
		scrollListener = listener;
	}

	/**
	 * 
	 * @describe 用来检测滚动的状态(到头、到尾、停止)
	 */
	public interface OnScrollStopListener {
		/** 滚动到最左面 */
		void onReachStart();

		/** 停止状态 */
		void onScrollIdle();

		/** 滚动停止在中间状态--可以继续滚动状态 */
		void onScrollMiddle();

		/** 滚动到最右边 */
		void onReachEnd();
	}

}
