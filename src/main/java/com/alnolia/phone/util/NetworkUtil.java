/*
 * Asks ConnectivityManager for the active network and checks only that one exists, not that it is
 * connected.
 */
package com.alnolia.phone.util;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * 网络状态
 */
public class NetworkUtil {

    /**
     * 有活动网络时为 true，与 MobileDataTipManager.hasActiveNetwork 相同的判断，但用调用者的 Context
     */
    public static boolean isNetworkAvailable(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo() != null;
    }
}
