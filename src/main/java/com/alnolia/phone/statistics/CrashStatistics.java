/*
 * Builds the "android_crash" statistics request, which carries the app version name, OS release,
 * device model and crash stack as parameters u1 through u4.
 */
package com.alnolia.phone.statistics;

import android.content.Context;
import android.os.Build;

import com.alnolia.phone.download2.VersionUtils;

/**
 * 崩溃信息统计
 * 
 */
public class CrashStatistics extends StatRequest {
	/**
	 * @param stack 崩溃信息
	 */
	public CrashStatistics(Context context, String stack) {
		super("android_crash");
		putString(VersionUtils.getVersionName(context));  // APP版本
		putString(Build.VERSION.RELEASE);  // 系统版本
		putString(Build.MODEL);  // 机型
		putString(stack);  // 崩溃堆栈信息
	}

}
