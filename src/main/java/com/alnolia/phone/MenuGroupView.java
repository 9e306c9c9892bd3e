/*
 * Group header row of the sliding menu: a LinearLayout that inflates menu_group_item into itself,
 * with a title and an icon that the menu adapter fills.
 */
package com.alnolia.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.xunlei.kankan.vivo.R;

    public class MenuGroupView extends LinearLayout {

        public MenuGroupView(Context context) {
            this(context, null);
        }

        public MenuGroupView(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater.from(context).inflate(R.layout.menu_group_item, this);
        }

    }
