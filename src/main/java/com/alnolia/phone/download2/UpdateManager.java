/*
 * Runs the in-app update flow: checkUpdate starts an UpdateInfoTask, whose result arrives through
 * UpdateHandler and leads to an update prompt, a latest-version notice, a toast or nothing.
 * Choosing update starts an ApkDownloadTask, whose size, progress, finish and failure messages
 * drive a horizontal progress dialog; on finish it launches the package installer and closes the
 * activity. The silent flag hides the loading spinner and non-urgent results, while forced turns
 * cancel buttons into exit buttons. cancel stops both tasks and drops pending messages.
 */
package com.alnolia.phone.download2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alnolia.log.Logger;
import com.alnolia.phone.data.UpdateInfo;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class UpdateManager {
	private static final Logger LOG = Logger.getLogger(UpdateManager.class);
	
	/**
	 * When true, only update types 2 and 3 produce a dialog, and neither the loading spinner nor
	 * the failure toast is shown.
	 */
	private boolean silent;
	/**
	 * Once set by type 3 it is never cleared, so later dialogs from this instance also exit the
	 * app on cancel.
	 */
	private boolean forced;
	private ProgressDialog progressDialog;
	private ProgressDialog downloadDialog;
	private UpdateInfo updateInfo;
	/**
	 * Download size in KB (bytes divided by 1024), used as the progress maximum and to clamp
	 * progress values.
	 */
	private int totalSize;
	private Handler handler;
	private ApkDownloadTask downloadTask;
	private UpdateInfoTask infoTask;

	private Context context;
	/**
	 * Consuming the back key stops dialogs that use this listener from being dismissed that way,
	 * so the user must pick a button.
	 */
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
			return false;
		}
	};
	
	public UpdateManager(Context context) {
		this.context = context;
		this.silent = true;
		// Created here, so messages are handled on the thread that constructs the manager.
		this.handler = new UpdateHandler(this);
	}
	
	private ProgressDialog createDownloadDialog(int title) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(keyListener);
		// Cancelling flags the task through cancelDownload and drops the reference; in forced mode
		// the app also exits.
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
				forced? "退出" : "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (downloadTask != null) {
							downloadTask.cancelDownload();
							downloadTask = null;
							if (forced) {
								exitApp();
							}
						}
					}
				});
		return progressDialog;
	}
	
	private ProgressDialog createLoadingDialog(String title, String msg) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(title);
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(false);
		progressDialog.setOnKeyListener(keyListener);
		return progressDialog;
	}

	private void installApk(Context context) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		try {
			File apkFile = new File(Environment.getExternalStorageDirectory(), "kankan.apk");
			// Looks for the same fixed file name that ApkDownloadTask writes.
			if (apkFile.exists()) {
				i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				context.startActivity(i);
				exitApp();
			} else {
				DeviceUtils.showToast(this.context, this.context.getString(R.string.widget_updatefailed), Toast.LENGTH_SHORT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@TargetApi(11)
	private void dispatchMessage(Message msg) {
		// Every message except the info result first closes the loading spinner; onUpdateInfo
		// closes it itself.
		if (1 != msg.what) {
			dismissProgress();
		}
		if (1 == msg.what) {
			// update info received
			onUpdateInfo(msg.obj);
		} else if (123 == msg.what) {
			// download progress
			LOG.debug("loaded progress:" + msg.arg1);
			// Clamps to the reported size, e.g. with totalSize 2048 a value of 3000 shows as 2048.
			int progress = msg.arg1 > totalSize ? totalSize : msg.arg1;
			if (Build.VERSION.SDK_INT >= 11) {
				downloadDialog.setProgressNumberFormat("%1d/%2dKB");
			}
			downloadDialog.setProgress(progress);
		} else if (3 == msg.what) {
			// total download size
			LOG.debug("total len:" + msg.arg1 / 1024);
			// Converts bytes to KB, e.g. 2,097,152 bytes gives a maximum of 2048.
			totalSize = msg.arg1 / 1024;
			downloadDialog.setMax(totalSize);
		} else if (2 == msg.what) {
			// download finished
			if (downloadDialog != null) {
				downloadDialog.dismiss();
			}
			installApk(context);
		} else if (4 == msg.what) {
			// download failed
			if (downloadDialog != null) {
				downloadDialog.dismiss();
			}
			DeviceUtils.showToast(context, context.getString(R.string.widget_updatefailed),
					Toast.LENGTH_LONG);
		}
	}
	
	private void onUpdateInfo(Object obj) {
		boolean show = false;
		boolean hasUpdates = true;
		if (obj != null) {
			updateInfo = (UpdateInfo) obj;
			LOG.debug("update value: " + updateInfo.type);
			// Type 0 shows the latest-version notice and type 1 the update prompt, both only when
			// not silent. Type 2 always prompts, and type 3 always prompts and makes the update
			// forced. Any other value shows nothing.
			switch (updateInfo.type) {
			case 0:
				// already the latest version
				if (!silent) {
					show = true;
				}
				hasUpdates = false;
				break;
			case 1:
				if (!silent) {
					show = true;
				}
				break;
			case 2:
				show = true;
				break;
			case 3:
				show = true;
				forced = true;
				break;
			default:
				hasUpdates = false;
			}
			if (show) {
				if (hasUpdates) {
					dismissProgress();
					showUpdateDialog();
				} else {
					dismissProgress();
					showLatestVersionDialog();
				}
			}
		} else {
			// A null result gives a failure toast only when not silent.
			dismissProgress();
			if (!silent) {
				DeviceUtils.showToast(context, context.getString(R.string.apk_update_failure),
						Toast.LENGTH_LONG);	
			}
		}
	}
	
	private void dismissProgress() {
		// Guarded because in silent mode no spinner was ever created.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@TargetApi(11)
	private void startUpdateCheck() {
		if (!silent) {
			progressDialog = createLoadingDialog(context.getString(R.string.progress_tips),
					context.getString(R.string.getting_update_info));
			progressDialog.show();
		}
		infoTask = new UpdateInfoTask(context, handler);
		// Below API 11 plain execute is used; from 11 on the thread pool is requested explicitly
		// so the check runs in parallel with other AsyncTasks.
		if (Build.VERSION.SDK_INT < 11) {
			infoTask.execute();
		} else {
			infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	@TargetApi(11)
	private void showUpdateDialog() {
		if (updateInfo != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("发现新版本：" + updateInfo.latestVersion);
			if (updateInfo.changes != null && updateInfo.changes.length > 0) {
				for (int i = 0; i < updateInfo.changes.length; i++) {
					// Each change becomes a numbered line, e.g. two changes give lines starting
					// "1." and "2." under the version header.
					sb.append("\n").append(i + 1).append(".").append(updateInfo.changes[i]);
				}
			}
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.software_update))
					.setMessage(sb.toString())
					.setNeutralButton(context.getString(R.string.update),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LOG.debug("state:" + Environment.getExternalStorageState());
							// Without mounted external storage there is nowhere to write the APK,
							// so only a toast is shown.
							if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
								Toast.makeText(context, R.string.no_sdcard_tips, Toast.LENGTH_SHORT).show();
							} else {
								downloadDialog = createDownloadDialog(R.string.download);
								downloadDialog.show();
								if (updateInfo != null) {
									String downUrl = updateInfo.latestUrl;
									if (!TextUtils.isEmpty(downUrl)) {
										downloadTask = new ApkDownloadTask(handler);
										if (Build.VERSION.SDK_INT < 11) {
											downloadTask.execute(downUrl);
										} else {
											downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downUrl);
										}
									}
								}
							}
						}
					})
					.setNegativeButton(forced? "退出" : "取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (forced) {
								exitApp();
							}
						}
					})
					.setOnKeyListener(keyListener)
					.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
	
	private void showLatestVersionDialog() {
		String version = VersionUtils.getVersionName(context);
		StringBuffer sb = new StringBuffer();
		sb.append("已是最新版.").append("\n当前版本：").append(version);
		
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.software_update))
			.setMessage(sb.toString())
			.setPositiveButton(context.getString(R.string.ok), null)
			.create();
		dialog.show();
	}

	private void exitApp() {
		// Requires the constructor's context to be an Activity; otherwise the cast throws
		// ClassCastException.
		Activity activity = (Activity) context;
		activity.finish();
		activity.getApplication().onTerminate();
	}
	
	/**
	 * Afterwards the handler is null, so a later check would run with no handler and post nothing.
	 */
	public void cancel() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}
	
	public void setSilent(boolean silent) {
		this.silent = silent;
	}
	
	public void checkUpdate(boolean silent) {
		this.setSilent(silent);
		startUpdateCheck();
	}
	
	/**
	 * Holds the manager weakly so queued messages do not keep it alive; messages arriving after it
	 * is collected are dropped.
	 */
	private static class UpdateHandler extends Handler {

		private WeakReference<UpdateManager> managerRef;
		
		public UpdateHandler(UpdateManager manager) {
			managerRef = new WeakReference<UpdateManager>(manager);
		}
		
		@Override
		public void handleMessage(Message msg) {
			UpdateManager manager = managerRef.get();
			if (manager != null) {
				manager.dispatchMessage(msg);
			}
		}
	}
}
