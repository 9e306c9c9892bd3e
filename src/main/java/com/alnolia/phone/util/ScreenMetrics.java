/*
 * Reports the size of the default display in pixels by filling a new DisplayMetrics from the
 * window service on each call. The width and height methods each do this on their own and share no
 * state.
 */
package com.alnolia.phone.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.alnolia.log.Logger;

/**
 * 屏幕信息<br>
 * 
 */
public class ScreenMetrics {

    private static final Logger LOG = Logger.getLogger(ScreenMetrics.class);
    
    public static int getScreenWidth(final Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        // The reported values follow the current orientation, so width and height swap when the
        // device rotates.
        display.getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }
    
    public static int getScreenHeight(final Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }
}
