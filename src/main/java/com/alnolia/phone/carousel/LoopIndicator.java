/*
 * Draws one dot per real page and a highlighted dot for the current page. As the pager's page
 * listener it tracks the settled page in currentPage and the dragged page and fraction in
 * scrollPage and pageOffset. onDraw maps these to dots through dotOf. setViewPager must be called
 * first: until then the page count is 0 and nothing is drawn.
 */
package com.alnolia.phone.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dots under a looping pager whose adapter holds [last, all..., first]: one dot per real page.
 * It is the pager's page listener, hands every callback on to the listener set with
 * setOnPageChangeListener, and when a scroll settles on a wrap copy it jumps to the real page.
 */
public class LoopIndicator extends View implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    /**
     * Left page of the current drag, with pageOffset as the fraction toward the next page.
     */
    private int scrollPage;
    private float pageOffset;
    private boolean snap;

    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;

    public LoopIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        spacing = 12 * density;
        normalPaint.setColor(Color.argb(0x99, 0xff, 0xff, 0xff));
        selectedPaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Replaces any listener already on the pager; others must be chained through
        // setOnPageChangeListener.
        viewPager.setOnPageChangeListener(this);
        currentPage = scrollPage = pager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
        listener = l;
    }

    /** With snap on, the dot moves only when a page is selected, not along with the drag. */
    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    public void setCurrentItem(int item) {
        currentPage = scrollPage = item;
        pageOffset = 0;
        invalidate();
    }

    private int getPageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0
                : viewPager.getAdapter().getCount();
    }

    /** Real pages: the two wrap copies are not counted. */
    private int getDotCount() {
        int count = getPageCount();
        // With 5 pages there are 3 dots. Two or fewer pages have no wrap copies to remove.
        return count > 2 ? count - 2 : count;
    }

    /** Dot of a pager position: the leading copy is the last dot, the trailing copy the first. */
    private int dotOf(int position) {
        int count = getPageCount();
        int dots = getDotCount();
        if (count <= 2 || dots == 0) {
            return position;
        }
        // Example with 5 pages and 3 dots: position 0 gives (0-1+3)%3 = 2, position 1 gives 0,
        // position 4 gives 0.
        return (position - 1 + dots) % dots;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for one dot plus padding; the width is left to the layout.
        int height = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int dots = getDotCount();
        // A single page shows no dots.
        if (dots <= 1) {
            return;
        }
        float width = (dots - 1) * spacing;
        float left = (getWidth() - width) / 2f;
        float cy = getPaddingTop() + radius;
        for (int i = 0; i < dots; i++) {
            canvas.drawCircle(left + i * spacing, cy, radius, normalPaint);
        }
        float selected = snap ? dotOf(currentPage) : dotOf(scrollPage) + pageOffset;
        if (selected > dots - 1) {
            // Dragging from the last real page toward the trailing copy, e.g. dot 2 plus 0.5,
            // passes the last dot and jumps to the first.
            selected = 0;
        }
        canvas.drawCircle(left + selected * spacing, cy, radius, selectedPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        scrollPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        if (snap) {
            scrollPage = position;
            pageOffset = 0;
        }
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && viewPager != null) {
            // Example with 5 pages: resting on 0 jumps to 3, and resting on 4 jumps to 1.
            int count = getPageCount();
            int current = viewPager.getCurrentItem();
            // Settled on a wrap copy: show the real page it stands for, without animation.
            if (count > 2 && current == 0) {
                viewPager.setCurrentItem(count - 2, false);
            } else if (count > 2 && current == count - 1) {
                viewPager.setCurrentItem(1, false);
            }
        }
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
