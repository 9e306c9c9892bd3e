/*
 * An expandable list that can stop taking touch gestures that start on its header rows, so a view
 * inside the header can handle them instead of the list scrolling. With headers marked
 * unscrollable, each intercept first checks whether the touch lies in the header area.
 */
package com.alnolia.phone.recommend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

// 可以让listview不滚动
public class AdvancedExpandableListView extends ExpandableListView {

    /**
     * True by default, which keeps the base intercepting; false turns on the header check in
     * onInterceptTouchEvent.
     */
    private boolean headerViewsScrollable = true;

    public AdvancedExpandableListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public AdvancedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedExpandableListView(Context context) {
        super(context);
    }

    // Header still below the visible range counts as touched; header above it does not.
    private boolean isTouchInHeader(MotionEvent event) {
        boolean result = true;
        int lastHeaderPosition = getHeaderViewsCount() - 1;
        int viewStart = getFirstVisiblePosition();
        int viewEnd = getLastVisiblePosition();
        if (viewStart <= lastHeaderPosition) {
            if (lastHeaderPosition <= viewEnd) {
                // Visible children are indexed from the first visible position, so with two
                // headers and position 0 visible first, the last header (position 1) is child 1.
                View child = getChildAt(lastHeaderPosition - viewStart);
                int bottom = child.getBottom();
                // Only a touch above that header's bottom edge counts as in the header.
                result = event.getY() < bottom;
            }
        } else {
            result = false;
        }

        return result;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With scrollable headers the header test is skipped; otherwise a touch in the header
        // returns false, leaving the gesture to the child views.
        return (headerViewsScrollable || !isTouchInHeader(event))
                && super.onInterceptTouchEvent(event);
    }

    public void setHeaderViewsScrollable(boolean headerViewsScrollable) {
        this.headerViewsScrollable = headerViewsScrollable;
    }

}
