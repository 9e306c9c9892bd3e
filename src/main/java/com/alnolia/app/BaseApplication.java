/*
 * Runs the subclass's component setup once, with the calling thread moved to the subclass's
 * priority while it runs, and runs the release step on termination. init and onTerminate share the
 * initialized flag under the instance lock, so after a release a later init sets up again.
 */
package com.alnolia.app;

import android.app.Application;
import android.os.Process;

import com.alnolia.phone.network.MobileDataTipManager;

/**
 * 应用基类：init() 只初始化一次组件，onTerminate() 释放已初始化的组件
 */
public abstract class BaseApplication extends Application {

    private boolean initialized;

    /** 初始化线程的优先级 */
    protected abstract int getProcessPriority();

    protected abstract void initAppComponents();

    protected abstract void releaseAppComponents();

    public synchronized void init() {
        if (!initialized) {
            // Set before setup runs, so a setup that throws is not retried by later calls.
            initialized = true;
            int priority = Process.getThreadPriority(Process.myTid());
            Process.setThreadPriority(getProcessPriority());
            try {
                initAppComponents();
            } finally {
                // Restored in finally, so the calling thread gets its old priority back even when
                // setup throws.
                Process.setThreadPriority(priority);
            }
        }
    }

    public void initManagers() {
        init();
    }

    public void initMobileDataTipManager() {
        MobileDataTipManager.initInstance(getApplicationContext());
    }

    @Override
    public synchronized void onTerminate() {
        if (initialized) {
            initialized = false;
            releaseAppComponents();
        }
        super.onTerminate();
    }
}
