package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the comScore analytics SDK (not served): it keeps the app name and context and
 * logs the foreground changes.
 */
public class comScore {

    private static final String TAG = "comScore";

    private static String appName;

    private static Context appContext;

    public static void setAppName(String name) {
        appName = name;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * This stub only logs; comScore's SDK starts its foreground usage measurement here.
     */
    public static void onEnterForeground() {
        Log.d(TAG, appName + " enters foreground");
    }

    public static void onExitForeground() {
        Log.d(TAG, appName + " exits foreground");
    }
}
