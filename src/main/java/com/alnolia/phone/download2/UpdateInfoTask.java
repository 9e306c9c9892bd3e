/*
 * Fetches update information on a background thread by sending the app's version name and the OS
 * release to DataProxy. It then posts the result, which may be null, to the Handler as message 1
 * on the main thread.
 */
package com.alnolia.phone.download2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.alnolia.log.Logger;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.UpdateInfo;

public class UpdateInfoTask extends AsyncTask<Void, Void, UpdateInfo> {

	public static final Logger LOG = Logger.getLogger(UpdateInfoTask.class);

	private Context context;
	private Handler handler;

	public UpdateInfoTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	protected UpdateInfo fetchUpdateInfo(Void... param) {
		// Empty when the package lookup fails.
		String version = VersionUtils.getVersionName(context);
		String systemVersion = Build.VERSION.RELEASE;
		return DataProxy.getInstance().getUpdateInfo(version, systemVersion);
	}

	protected void sendResult(UpdateInfo result) {
		// Sends nothing once cancel has been requested or when no handler was given.
		if (!isCancelled() && handler != null) {
			// update info received
			Message msg = handler.obtainMessage(1, result);
			handler.sendMessage(msg);
		}
	}

	@Override
	protected UpdateInfo doInBackground(Void... params) {
		return fetchUpdateInfo(params);
	}

	@Override
	protected void onPostExecute(UpdateInfo result) {
		sendResult(result);
	}
}
