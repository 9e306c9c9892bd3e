/*
 * Reads the app's own versionName from PackageManager. It returns an empty string and logs a
 * warning when the package lookup fails.
 */
package com.alnolia.phone.download2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.alnolia.log.Logger;

public class VersionUtils {

	private static final Logger LOG = Logger.getLogger(VersionUtils.class);
	
	public static String getVersionName(Context context) {
		String version = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			// Can be null if the manifest declares no version name.
			version = info.versionName;
		} catch (NameNotFoundException e) {
			LOG.warn(e);
		}
		return version;
	}
}
