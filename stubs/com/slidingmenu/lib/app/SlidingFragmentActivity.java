package com.slidingmenu.lib.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in for the SlidingMenu library's ActionBarSherlock fragment activity: the activity's content
 * and its behind (menu) view both live in one {@link SlidingMenu}.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity implements SlidingActivityBase {

    private SlidingMenu slidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
        }
        return slidingMenu;
    }

    /**
     * Installs the menu as content on first use; the library attaches it in onPostCreate, throwing
     * if no behind view was set.
     */
    private ViewGroup attach(ViewGroup part) {
        if (getSlidingMenu().getParent() == null) {
            super.setContentView(slidingMenu);
        }
        part.removeAllViews();
        return part;
    }

    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater.from(this).inflate(layoutResID, attach(getSlidingMenu().getContent()));
    }

    @Override
    public void setContentView(View view) {
        attach(getSlidingMenu().getContent()).addView(view);
    }

    public void setBehindContentView(int layoutResID) {
        LayoutInflater.from(this).inflate(layoutResID, attach(getSlidingMenu().getMenu()));
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }

    public void showContent() {
        getSlidingMenu().showContent();
    }

    public void showMenu() {
        getSlidingMenu().showMenu();
    }
}
