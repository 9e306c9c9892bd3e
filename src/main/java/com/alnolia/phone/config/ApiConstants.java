/*
 * Holds the app's product ids and reads feature switches from private preferences, with keys built
 * as "feature_" plus the number, e.g. "feature_1".
 */
package com.alnolia.phone.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 接口常量与功能开关；开关存于 "api_constants" 配置，键为 "feature_" + 编号
 * (1 检查更新，4 合作用户信息)
 */
public class ApiConstants {

    public static final String APP_ID = "90";

    public static final int PRODUCT_ID = 90;

    private static SharedPreferences features;

    public static void init(Context context) {
        features = context.getSharedPreferences("api_constants", Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context, int feature) {
        // An unset switch counts as enabled.
        return isFeatureEnabled(context, feature, true);
    }

    public static boolean isFeatureEnabled(Context context, int feature, boolean defaultValue) {
        if (features == null) {
            // init is done lazily on first use with the application context, so calling init is
            // optional.
            init(context.getApplicationContext());
        }
        return features.getBoolean("feature_" + feature, defaultValue);
    }
}
