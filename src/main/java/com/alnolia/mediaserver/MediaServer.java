/*
 * Android service that starts a native media server inside its process and hands bound clients an
 * IMediaServer binder. onCreate initialises the native side with a port and the external storage
 * path, listens for media-mounted broadcasts, then runs the native loop on a new thread; onDestroy
 * unregisters the receiver and calls fini. The binder creates a single TaskManager for
 * getTaskManager, while getHttpPort is asked of the native side on every call.
 */
package com.alnolia.mediaserver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;

import com.alnolia.mediaserver.download.DownloadManager2;
import com.alnolia.mediaserver.download.TaskManager;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;

/**
 * 启动点播引擎
 */
public class MediaServer extends Service {
	private final IMediaServer.Stub binder = new IMediaServer.Stub() {
		private DownloadManager2 taskManager;
		{
			taskManager = new TaskManager();
		}

		@Override
		public DownloadManager2 getTaskManager() {
			return taskManager;
		}

		@Override
		public int getHttpPort() {
			return MediaServer.getHttpListenPort();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private static native int init(int port, String downloadDir);

	private static native void fini();

	private static native int getHttpListenPort();

	private static native void run();

	@Override
	public void onCreate() {
		super.onCreate();

		init(8080, Environment.getExternalStorageDirectory().getPath());

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media-mounted broadcasts carry a file: data URI, and a filter without a data scheme
		// matches no intent that has data, so this line is needed for the receiver to fire.
		intentFilter.addDataScheme("file");
		registerReceiver(mountReceiver, intentFilter);

		// The native loop runs on its own thread instead of the service's main thread.
		new Thread(serverLoop).start();
	}

	private static final Runnable serverLoop = new Runnable() {

		@Override
		public void run() {
			MediaServer.run();
		}
	};
	private final BroadcastReceiver mountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DownloadEngine.onMediaMounted(context);
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mountReceiver);
		fini();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system will not recreate the service from a start command after killing it.
		return Service.START_NOT_STICKY;
	}
}
