/*
 * Process-wide client of MediaServer: init binds to the service and destroy unbinds. When the
 * binding connects, the binder is wrapped with IMediaServer.Stub.asInterface and each registered
 * ServiceListener is told; on disconnect the reference is cleared and the listeners are told
 * again. Until the connection arrives, getDownloadManager returns null, getHttpPort returns 0 and
 * getUriForPath returns null. URIs point at the server's HTTP endpoint on the loopback address.
 */
package com.alnolia.mediaserver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.alnolia.log.Logger;
import com.alnolia.mediaserver.download.DownloadManager2;
import com.alnolia.mediaserver.download.TaskInfo;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

/**
 * MediaServer管理器
 * 
 */
public class MediaServerManager {
	private static final Logger logger = Logger.getLogger(MediaServerManager.class);
	/**
	 * Set by init and cleared by destroy; getInstance returns null outside that. Access is not
	 * synchronized.
	 */
	private static MediaServerManager instance = null;

	/**
	 * Kept so unbind can call unbindService on the same context that bound.
	 */
	private Context context;
	private HashSet<ServiceListener> listeners;
	private IMediaServer server;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			logger.info("service connected.");

			MediaServerManager.this.server = IMediaServer.Stub.asInterface(binder);

			// Listeners must not add or remove themselves inside onConnected or onDisconnected,
			// because changing a HashSet while iterating it throws
			// ConcurrentModificationException.
			for (ServiceListener listener : listeners) {
				listener.onConnected();
			}
		}

		@Override
		// 该方法仅仅在Android系统中的服务(Service)进程发生崩溃或者被强行终止并且资源被回收后才会被调用。
		public void onServiceDisconnected(ComponentName name) {
			logger.info("service disconnected.");

			MediaServerManager.this.server = null;
			for (ServiceListener listener : listeners) {
				listener.onDisconnected();
			}
		}
	};

	private MediaServerManager(Context context) {
		this.context = context;
		listeners = new HashSet<ServiceListener>();

		// BIND_AUTO_CREATE starts the service if needed; the connection callback comes later, so
		// server is still null right after init returns.
		this.context.bindService(new Intent(this.context, MediaServer.class),
				connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds and drops the instance, so init can run again.
	 */
	public static void destroy() {
		if (instance != null) {
			logger.info("fini.");

			instance.unbind();
			instance = null;
		}
	}

	public static void init(Context context) {
		// The assertion requires destroy between two init calls.
		assert (instance == null);
		logger.info("init.");
		instance = new MediaServerManager(context);
	}

	public static MediaServerManager getInstance() {
		return instance;
	}

	private void unbind() {
		// Callers are expected to remove every listener before destroy.
		assert (listeners.isEmpty());

		logger.info("close.");

		server = null;
		context.unbindService(connection);
	}

	public void addListener(ServiceListener listener) {
		assert (!listeners.contains(listener));
		listeners.add(listener);
	}

	public void removeListener(ServiceListener listener) {
		listeners.remove(listener);
	}

	/**
	 * 根据TaskInfo获得路径(path)
	 */
	public String getPathForTask(TaskInfo task) {
		// The file name is not encoded: task id 7 and "my film.mp4" give "/.movies/7/my film.mp4".
		return "/" + ".movies" + "/" + task.id + "/" + task.fileName;
	}

	public Uri getUriForTask(TaskInfo task) {
		// Same layout as getPathForTask but with the name encoded: id 7 and "my film.mp4" give
		// "/.movies/7/my%20film.mp4".
		String path = String.format(Locale.US, "/.movies/%d/%s", task.id,
				Uri.encode(task.fileName));
		return getUriForPath(path);
	}

	/**
	 * 根据file获得Uri
	 */
	public Uri getUriForFile(File file) {
		// Slashes are kept while other characters are encoded: "/sdcard/a b.mp4" becomes
		// "/sdcard/a%20b.mp4".
		String path = Uri.encode(file.getAbsolutePath(), "/");
		return getUriForPath(path);
	}

	public Uri getUriForPath(String path) {
		int port = getHttpPort();
		// 0 means no connection yet or a failed remote call, so there is no server to address.
		if (port == 0) {
			return null;
		}

		if (!path.startsWith("/")) {
			path = String.format(Locale.US, "/%s", path);
		}

		return Uri.parse(String.format(Locale.US,
				"http://127.0.0.1:%d%s", port, path));
	}

	public DownloadManager2 getDownloadManager() {
		DownloadManager2 downloadManager = null;

		if (server != null) {
			try {
				downloadManager = server.getTaskManager();
			} catch (RemoteException e) {
				// A failed remote call is only printed, and null is returned as when disconnected.
				e.printStackTrace();
			}
		}

		return downloadManager;
	}

	public int getHttpPort() {
		int port = 0;

		if (server != null) {
			try {
				port = server.getHttpPort();
			} catch (RemoteException e) {
				// A failed remote call is only printed, and 0 is returned, which getUriForPath
				// turns into null.
				e.printStackTrace();
			}
		}

		return port;
	}

	public interface ServiceListener {
		void onConnected();

		void onDisconnected();
	}
}
