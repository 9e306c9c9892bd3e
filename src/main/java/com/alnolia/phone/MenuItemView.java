/*
 * Regular sliding menu row: a LinearLayout that inflates menu_item into itself and keeps a
 * reference to its inner container view.
 */
package com.alnolia.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.xunlei.kankan.vivo.R;

    public class MenuItemView extends LinearLayout {
        private View container;

        public MenuItemView(Context context) {
            this(context, null);
        }

        public MenuItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater.from(context).inflate(R.layout.menu_item, this);
            container = findViewById(R.id.container);
        }

        /**
         * Background resources go to the inner container rather than to this layout, so callers
         * style the visible body of the row.
         */
        @Override
        public void setBackgroundResource(int resId) {
            container.setBackgroundResource(resId);
        }
    }
