/*
 * Lazily created single instance holding the open activities. register ignores duplicates, and
 * clear forgets them without finishing them.
 */
package com.alnolia.phone.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的界面，退出时一并关闭
 */
public class ActivityLifecycleRegistry {

	private static ActivityLifecycleRegistry instance;

	private final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized ActivityLifecycleRegistry getInstance() {
		if (instance == null) {
			instance = new ActivityLifecycleRegistry();
		}
		return instance;
	}

	public synchronized void register(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public synchronized void unregister(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * 关闭所有已记录的界面
	 */
	public synchronized void release() {
		// Loops over a copy, so the list may change while activities finish.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}

	public synchronized void clear() {
		activities.clear();
	}
}
