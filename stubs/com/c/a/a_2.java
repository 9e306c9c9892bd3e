package com.c.a;

import android.content.Context;

import com.tracking.analytics.AnalyticsTracker;

/**
 * Stand-in for the obfuscated analytics event call a(context, eventId): it hands the event to the
 * AnalyticsTracker stand-in.
 */
public class a_2 {

    public static void a(Context context, String eventId) {
        AnalyticsTracker.onEvent(context, eventId, null);
    }
}
