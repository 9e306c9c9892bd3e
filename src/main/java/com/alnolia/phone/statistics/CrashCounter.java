/*
 * Reads a crash count stored as the first line of the etm/crash file under the app's files
 * directory. When a network is active, it sends one "DownloadEngineCrash" analytics event per
 * counted crash and then deletes the file. getInstance keeps one shared instance and replaces it
 * whenever a different context is passed in.
 */
package com.alnolia.phone.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.alnolia.log.Logger;
import com.alnolia.phone.network.MobileDataTipManager;
import com.tracking.analytics.AnalyticsTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class CrashCounter {
	private final static Logger logger = Logger.getLogger(CrashCounter.class);
	
	private String crashDir;
	private static CrashCounter instance;
	private Context context;
	
	public static CrashCounter getInstance(Context context) {
		if (instance == null) {
			instance = new CrashCounter(context);
		} else if (instance.context.equals(context)) {
			
		} else {
			instance = new CrashCounter(context); 
		}
		return instance;
	}
	
	private CrashCounter(Context context) {
		this.context = context;
		crashDir = this.context.getFilesDir().getPath() + File.separator + "etm" + File.separator;
	}
	
	/**
	 * 上报崩溃次数
	 */
	public void reportCrashes() {
		//判断是否存在崩溃日志
		File crashFile = new File(crashDir, "crash");
		// Without an active network nothing is sent and the file is kept, so the count is reported
		// on a later call.
		if (crashFile.exists() && MobileDataTipManager.getInstance().hasActiveNetwork()) {
			int crashNum = readCrashCount(crashFile);
			logger.debug("crashNum={}", crashNum);
			
			//发送崩溃统计请求
			for (int i = 0; i < crashNum; i++) {
				AnalyticsTracker.onEvent(context, "DownloadEngineCrash", null);
			}
			
			//删除崩溃日志
			crashFile.delete();
		}
	}
	
	/**
	 * 从文件中读取crash计数
	 */
	private int readCrashCount(File crashFile) {
		int crashNum = 0;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(crashFile));
			String line = reader.readLine();
			if (!TextUtils.isEmpty(line)) {
				// Only the first line is parsed. An empty file yields 0, and a non-numeric line is
				// caught below and also leaves 0, after which the file is still deleted.
				crashNum = Integer.valueOf(line);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != reader) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return crashNum;
	}

}
