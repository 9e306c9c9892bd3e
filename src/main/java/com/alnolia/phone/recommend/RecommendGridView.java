/*
 * A grid view that measures itself tall enough to show every row, so it does not scroll on its
 * own.
 */
package com.alnolia.phone.recommend;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class RecommendGridView extends GridView {

    public RecommendGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RecommendGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecommendGridView(Context context) {
        super(context);
    }

    // Measure to full content height so the grid does not scroll on its own.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits beside the mode bits of a
        // MeasureSpec, and AT_MOST lets GridView take the full height of all rows.
        int hspec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, hspec);
    }
    
}
