/*
 * Holds the application Context from init until release, which sets it back to null; nothing here
 * checks whether init has run.
 */
package com.alnolia.phone.core;

import android.content.Context;

/**
 * 应用核心组件的生命周期：随应用初始化（PhoneKankanApplication.initAppComponents）并在退出时释放。
 * 调用方只需要这两个入口，这里只保存应用 Context。
 */
public class CoreComponent {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void release() {
        appContext = null;
    }
}
