/*
 * Sets up the app at startup in every process whose name does not end in "remote". It initializes
 * the singletons, registers a connectivity receiver and stores version, operator and build-type
 * values in public statics. It also installs crash handling for formal builds and configures the
 * comScore analytics library. releaseAppComponents tears these down, finishing the database helper
 * last. The image cache is created on first request and cleared on low memory.
 */
package com.alnolia.phone.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.baidu.mapapi.BMapManager;
import com.comscore.analytics.comScore;
import com.alnolia.app.BaseApplication;
import com.alnolia.image.ImageCacheConfig;
import com.alnolia.util.ScreenUtils;
import com.alnolia.data.local.KankanDatabaseHelper;
import com.alnolia.log.Logger;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.phone.config.ApiConstants;
import com.alnolia.phone.core.CoreComponent;
import com.alnolia.phone.dlna.DeviceSelector;
import com.alnolia.phone.download.DownloadServiceController;
import com.alnolia.phone.module.ModuleConfig;
import com.alnolia.phone.network.ConnectivityReceiver;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.statistics.ReportSender;
import com.alnolia.phone.task.DownloadTaskManager;
import com.alnolia.phone.user.AccountManager;
import com.alnolia.phone.util.DeviceUtils;
import com.alnolia.util.StringUtils;

public class PhoneKankanApplication extends BaseApplication {
	private static final Logger logger = Logger
			.getLogger(PhoneKankanApplication.class);
	
	/**
	 * detectBuildType picks the value from the signing certificate, and FORMAL is the fallback.
	 */
	public enum BuildType {
		DEBUG, TEST, FORMAL
	}

	/**
	 * These statics are filled only during initAppComponents in a non-remote process. Elsewhere
	 * they keep these initial values.
	 */
	public static String networkOperator = StringUtils.EMPTY;
	public static String networkOperatorName = StringUtils.EMPTY;
	public static String deviceManufacturer = Build.MANUFACTURER;
	public static String deviceModel = Build.MODEL;
	public static String appKey = "YOUR_APP_KEY";
	public static int versionCode;
	public static String versionName;
	public static String apkPath;
	public static BuildType buildType = BuildType.FORMAL;
	public static BMapManager baiduMapManager;

	private ImageCacheConfig imageCache;
	private BroadcastReceiver connectivityReceiver;

	/**
	 * Compares the hash of the first signing signature with three fixed values. No match, no
	 * signatures, or a failed package lookup all yield FORMAL.
	 */
	private BuildType detectBuildType(Context context) {
		BuildType result = BuildType.FORMAL;

		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] s = pi.signatures;

			if (s.length > 0) {
				switch (s[0].hashCode()) {
				case -1431552580:
					result = BuildType.FORMAL;
					break;
				case -1829478571:
					result = BuildType.TEST;
					break;
				case 1472662116:
					result = BuildType.DEBUG;
					break;
				default:
					break;
				}
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}

	private void initOperatorInfo() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		networkOperator = tm.getNetworkOperator();
		networkOperatorName = tm.getNetworkOperatorName();
	}

	/**
	 * Falls back to the package name when no running process matches our pid. The loop keeps the
	 * last match.
	 */
	private String currentProcessName() {
		int pid = android.os.Process.myPid();
		String processName = getPackageName();
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
			processName = pid == process.pid ? process.processName
					: processName;
		}
		return processName;
	}

	@Override
	protected int getProcessPriority() {
		return android.os.Process.THREAD_PRIORITY_BACKGROUND;
	}

	@Override
	protected void initAppComponents() {
		String currentProcess = currentProcessName();

		// The remote process skips all setup below, so it never opens the database or registers
		// the receiver.
		if (!currentProcess.endsWith("remote")) {
			KankanDatabaseHelper.init(this);
			MediaServerManager.init(this);
			ModuleConfig.init(this);

			// ModuleConfig is initialized first because DownloadEngine takes its instance here.
			DownloadEngine.init(this, ModuleConfig.getInstance());
			DownloadServiceController.getInstance(this);
			MobileDataTipManager.initInstance(getApplicationContext());
			ReportSender.init();
			DownloadTaskManager.init(this);
			AccountManager.init(this);
			DeviceUtils.setContext(this);
			DeviceSelector.init(this);
			CoreComponent.init(this);

			registerConnectivityReceiver();

			// Retrieve version info
			try {
				// On lookup failure the error is only logged, leaving versionCode at 0 and
				// versionName and apkPath null.
				PackageInfo packageInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				if (packageInfo != null) {
					versionCode = packageInfo.versionCode;
					versionName = packageInfo.versionName;
					apkPath = packageInfo.applicationInfo.sourceDir;
				}
			} catch (NameNotFoundException e) {
				logger.warn(e);
			}

			ApiConstants.init(getApplicationContext());

			// Read operator info
			initOperatorInfo();
			// Detect current build type
			buildType = detectBuildType(this);
			// Start uncaught exception tracing only under formal build type
			if (buildType == BuildType.FORMAL) {
				// Set default exception handler
				Thread
						.setDefaultUncaughtExceptionHandler(new CrashHandler(
								this));

				// Crash reporting init is further limited to when ScreenUtils reports it enabled.
				if (ScreenUtils.isCrashReportEnabled(getApplicationContext())) {
					// The default handler is installed for every formal build. Only this extra
					// initialization also needs the ScreenUtils check to pass.
					CrashHandler.init(getApplicationContext());
				}
			}

			// Comscore配置
			comScore.setAppName("android mobile");
			comScore.setAppContext(getApplicationContext());
		}
	}

	@Override
	protected void releaseAppComponents() {
		// Teardown mirrors initAppComponents and closes the database helper last, after everything
		// that was started after it.
		unregisterReceiver(connectivityReceiver);
		connectivityReceiver = null;
		DownloadServiceController.getInstance().cancelNotification();

		ActivityLifecycleRegistry.getInstance().clear();
		CoreComponent.release();
		AccountManager.release();

		DownloadTaskManager.release();
		MediaServerManager.destroy();
		DeviceSelector.destroy();
		ReportSender.shutdown();
		MobileDataTipManager.clearInstance();
		DownloadEngine.release();
		KankanDatabaseHelper.fini();

		// Nothing in this class assigns baiduMapManager, so it is destroyed only if other code has
		// set it.
		if (baiduMapManager != null) {
			baiduMapManager.destroy();
		}
	}

	public ImageCacheConfig getImageCache() {
		// Built on first call, including a call from onLowMemory, and reused after that.
		if (imageCache == null) {
			imageCache = ImageCacheConfig.create(
					getApplicationContext(), "Images", 4);
		}

		return imageCache;
	}

	public void registerConnectivityReceiver() {
		// The null guard keeps repeated calls from registering a second receiver.
		if (connectivityReceiver == null) {
			connectivityReceiver = new ConnectivityReceiver();

			IntentFilter connectionFilter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connectivityReceiver, connectionFilter);
		}
	}

	@Override
	public void onLowMemory() {
		// Because getImageCache creates the cache on demand, this can build an empty cache just to
		// clear it.
		logger.warn("The overall memory is low, will clear the cache...");
		// Clear the image cache
		if(getImageCache() != null){
			getImageCache().clear();
		}
		super.onLowMemory();
	}
}
