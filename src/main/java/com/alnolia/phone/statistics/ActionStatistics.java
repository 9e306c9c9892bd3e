/*
 * Builds the "android_action" statistics request: after the key it appends the device MAC address,
 * the app version name and the given action, as u1, u2 and u3.
 */
package com.alnolia.phone.statistics;

import android.content.Context;

import com.alnolia.phone.download2.VersionUtils;
import com.alnolia.phone.util.DeviceUtils;

/**
 * 用户行为统计。
 */
public class ActionStatistics extends StatRequest {

	/**
	 * @param action 用户行为
	 */
	public ActionStatistics(String action, Context context) {
		super("android_action");
		putString(DeviceUtils.getMacAddress(context));  // 设备ID
		putString(VersionUtils.getVersionName(context));  // APP版本
		putString(action);  // 用户行为
	}

}
