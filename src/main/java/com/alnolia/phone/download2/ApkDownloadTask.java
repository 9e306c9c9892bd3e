/*
 * Downloads an APK on a background thread and reports to a Handler through message codes: 3 with
 * the total byte length, 4 on failure, and after completion 2 for finished or 5 for cancelled. The
 * file is replaced at a fixed name in external storage. A StatusHolder passed to
 * DeviceUtils.copyToFile carries the cancel state set by cancelDownload or onCancelled.
 */
package com.alnolia.phone.download2;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.alnolia.phone.util.DeviceUtils;
import com.alnolia.phone.util.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ApkDownloadTask extends AsyncTask<String, Integer, Void> {

	private Handler handler;
	private StatusHolder status = new StatusHolder();
	/**
	 * Set by download on a null stream or any exception; when true, handleResult sends no
	 * completion message.
	 */
	private boolean failed;

	public ApkDownloadTask(Handler handler) {
		this.handler = handler;
		failed = false;
	}

	protected Void download(String... params) {
		if (params == null) {
			return null;
		}
		String downloadUrl = null;
		if (params.length > 0) {
			downloadUrl = params[0];
		}

		InputStream in = null;
		try {
			int len = (int) HttpUtils.getContentLength(downloadUrl);
			// A zero length sends no size message.
			if (len != 0) {
				if (handler != null) {
					// report the total download size
					Message msg = handler.obtainMessage(3);
					msg.arg1 = len;
					handler.sendMessage(msg);
				}
			}
			in = HttpUtils.getContent(downloadUrl);
			if (in != null) {
				File dest = new File(Environment.getExternalStorageDirectory(), "kankan.apk");
				// Removes any earlier file so the copy starts from a fresh destination.
				if (dest.exists()) {
					dest.delete();
				}
				DeviceUtils.copyToFile(in, dest, handler, status);
			} else {
				failed = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		if (failed) {
			// download failed
			handler.sendEmptyMessage(4);
		}
		return null;
	}
	
	/**
	 * Only sets the shared status; it does not cancel the AsyncTask itself.
	 */
	public void cancelDownload() {
		status.state = 2;
	}

	protected void handleResult(Void result) {
		if (handler != null) {
			if (!failed) {
				if(status.state == 2) {
					// download cancelled
					handler.sendEmptyMessage(5);
				} else {
					// download finished
					handler.sendEmptyMessage(2);	
				}				
			}
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		return download(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		handleResult(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		status.state = 2;
	}
}
