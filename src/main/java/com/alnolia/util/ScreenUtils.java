/*
 * A static width is set by init or setup and read later without a Context; getScreenWidth returns
 * 0 until one of them runs.
 */
package com.alnolia.util;

import android.app.Activity;
import android.content.Context;

import com.alnolia.phone.util.ScreenMetrics;

/**
 * 保存启动时量得的屏幕尺寸，供无 Context 处使用
 */
public class ScreenUtils {

    private static int screenWidth;

    public static void init(Activity activity) {
        screenWidth = ScreenMetrics.getScreenWidth(activity);
    }

    public static void setup(Activity activity) {
        init(activity);
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    /** 崩溃上报开关 */
    public static boolean isCrashReportEnabled(Context context) {
        // Returns true for every context.
        return true;
    }
}
