/*
 * Wraps a ViewPager and a LoopIndicator inflated from the carousel layout and advances the pager
 * one page five seconds after scrolling goes idle. The scroll runnable is posted when the view is
 * attached and removed when it is detached. setAdapter wires the pager to the indicator and
 * installs a listener that cancels the pending advance while the pager drags or settles and posts
 * a new one when it goes idle. Without setAdapter the runnable returns at once.
 */
package com.alnolia.phone.carousel;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.xunlei.kankan.vivo.R;

public class CarouselView extends RelativeLayout {
    
    private ViewPager pager;
    private CarouselAdapter adapter;
    private LoopIndicator indicator;

    public CarouselView(Context context) {
        super(context);
        initViews();
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // Attaches the layout to this view, so the pager and indicator can be found right after.
        LayoutInflater.from(getContext()).inflate(R.layout.carousel, this, true);
        
        pager = (ViewPager) findViewById(R.id.pager);
        indicator = (LoopIndicator) findViewById(R.id.indicator);
    }

    private Runnable autoScrollTask = new Runnable() {
        
        @Override
        public void run() {
            // No adapter is set when the home page has no carousel movies: nothing to scroll.
            if (pager.getAdapter() == null) return;
            // Advances one page and wraps, but a wrap to 0 lands on 1 instead: with 5 pages, item
            // 4 goes to 1 and item 2 goes to 3. The runnable does not repost itself; the next run
            // is posted by the page-change listener when scrolling turns idle.
            int count = pager.getAdapter().getCount();
            int current = pager.getCurrentItem();
            current = (current + 1) % count;
            if(current == 0) current = 1;

            pager.setCurrentItem(current);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first advance comes five seconds after the view is attached.
        postDelayed(autoScrollTask, 5000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before detaching so the runnable does not fire on a detached view.
        removeCallbacks(autoScrollTask);
        super.onDetachedFromWindow();
    }

    public void setAdapter(CarouselAdapter pagerAdapter) {
        adapter = pagerAdapter;
        
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        indicator.setSnap(true);
        
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                
                // Any drag or settle cancels the pending advance, and returning to idle schedules
                // the next one five seconds later.
                if(state != ViewPager.SCROLL_STATE_IDLE) {
                    removeCallbacks(autoScrollTask);
                } else {
                    postDelayed(autoScrollTask, 5000);
                }
                
            }
        });
    }

    public void setCurrentItem(int index) {
        // Moves the indicator and the pager to the same index.
        indicator.setCurrentItem(index);
        pager.setCurrentItem(index);
    }
}
