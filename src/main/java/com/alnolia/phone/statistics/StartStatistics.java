package com.alnolia.phone.statistics;

import android.content.Context;
import android.os.Build;

import com.alnolia.phone.config.ApiConstants;
import com.alnolia.phone.download2.VersionUtils;
import com.alnolia.phone.util.DeviceUtils;

/**
 * 启动统计
 * <p>
 * 收集内容：
 * <li>设备ID
 * <li>版本号
 * <li>Android系统版本号
 * <li>机型
 * <li>是否升级
 * <li>APPID
 * <li>设备ID
 * <li>是否支持Neon
 * 
 */
public class StartStatistics extends StatRequest {

	public StartStatistics(Context context) {
		super("android_start");
		putString(DeviceUtils.getMacAddress(context));  // 设备ID
		putString(VersionUtils.getVersionName(context));  // APP版本
		putString(Build.VERSION.RELEASE);  // 系统版本
		putString(Build.MODEL);  // 机型
		putBoolean(DeviceUtils.isVersionChanged(context));  // 是否升级
		putString(ApiConstants.APP_ID);  // APPID
		// Sent as u7, right after APPID in u6.
		putString(DeviceUtils.getDeviceId(context));
		// Inverted: 0 means NEON is supported, 1 means it is not.
		putInt(DeviceUtils.supportsNeon() ? 0 : 1);  // 是否支持Neon
	}

}
