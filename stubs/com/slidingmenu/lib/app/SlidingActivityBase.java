package com.slidingmenu.lib.app;

import com.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in for the SlidingMenu library's activity interface: what a menu fragment asks of its
 * host activity.
 */
public interface SlidingActivityBase {

    SlidingMenu getSlidingMenu();

    /**
     * The library's interface also has View overloads.
     */
    void setBehindContentView(int layoutResID);

    void toggle();

    void showContent();

    void showMenu();
}
