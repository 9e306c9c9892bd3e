/*
 * Reacts to the system's download-complete broadcast. It looks up the finished download's local
 * file through DownloadManager. When the file name contains the prefix of a fixed package file
 * name, it starts the package installer on that file. A download with no row, no local URI or no
 * file on disk is ignored.
 */
package com.alnolia.phone;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.alnolia.log.Logger;

import java.io.File;

@TargetApi(9)
public class DownloadCompleteReceiver extends BroadcastReceiver {
	private static final Logger LOG = Logger.getLogger(DownloadCompleteReceiver.class);

	private File queryDownloadedFile(Context context, final long downloadId) {
		File file = null;
		DownloadManager downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
		Cursor cursor = downloadManager.query(query);
		// moveToFirst is false for an empty result, for example an id DownloadManager no longer
		// knows. In that case the method returns null.
		if (cursor != null && cursor.moveToFirst()) {
			String uri = cursor.getString(cursor
					.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			LOG.debug("uri = {}", uri);
			if (uri != null) {
				String path = Uri.parse(uri).getPath();
				LOG.debug("path = {}", path);
				file = new File(path);
			}
		}
		// The cursor is closed whether or not a row was found.
		if (cursor != null) {
			cursor.close();
		}
		return file;
	}

	private boolean isAppStoreApk(final File file) {
		boolean isAppStoreApk = false;
		if (file != null && file.exists()) {
			// Only the fixed name's part before its first dot is compared. Any file whose name
			// contains that prefix counts, whatever its extension.
			if ("360_appstore.apk".endsWith("apk")) {
				String appName = "360_appstore.apk".substring(0,
						"360_appstore.apk".indexOf("."));
				isAppStoreApk = file.getName().contains(appName);
			}
		}
		return isAppStoreApk;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			long downloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// -1 is the default when the id extra is missing, so such broadcasts are skipped.
			if (downloadId > -1) {
				File file = queryDownloadedFile(context, downloadId);
				if (isAppStoreApk(file)) {
					Intent install = new Intent();
					install.setAction(Intent.ACTION_VIEW);
					// NEW_TASK is required because the activity is started from a receiver's
					// context, not from an activity.
					install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					install.setDataAndType(Uri.fromFile(file),
							"application/vnd.android.package-archive");
					context.startActivity(install);
				}
			}
		}
	}

}
