/*
 * Declares the download task operations as a binder interface. Its Stub lets a service object in
 * the same process be handed out as an IBinder and turned back into this interface. Callers get
 * the interface by passing the service's binder to asInterface, then add, start, stop, find or
 * delete tasks by URL or id.
 */
package com.alnolia.mediaserver.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The media server's task interface, in the AIDL Stub layout of IMediaServer. The service runs in
 * the app's own process, so asInterface always finds the local Stub and no Proxy is needed.
 */
public interface DownloadManager2 extends IInterface {
	public abstract static class Stub extends Binder implements DownloadManager2 {
		private static final String DESCRIPTOR = "com.alnolia.mediaserver.download.DownloadManager2";

		public Stub() {
			// Registers this object under the descriptor so that queryLocalInterface in
			// asInterface can find it.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null for a null binder or one that does not live in this process.
		 */
		public static DownloadManager2 asInterface(IBinder binder) {
			if (binder == null)
				return null;

			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			// A binder from another process has no local interface, so the result is null rather
			// than a proxy.
			return (iin instanceof DownloadManager2) ? (DownloadManager2) iin : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/**
	 * @return 0 added, 1 no SD card, 3 a task with this url exists, 4 no space
	 */
	int addTask(String url, String name, boolean autoStart) throws RemoteException;

	/**
	 * @return the id of the task downloading url, or TaskInfo.INVALID_ID
	 */
	long getTaskId(String url) throws RemoteException;

	TaskInfo getTask(long taskId) throws RemoteException;

	TaskInfo[] getAllTasks() throws RemoteException;

	TaskInfo findTaskByUrl(String url) throws RemoteException;

	/**
	 * @return 0 started, 1 no SD card, 2 bad path (or no such task), 4 no space
	 */
	int startTask(long taskId) throws RemoteException;

	void stopTask(long taskId) throws RemoteException;

	void deleteTask(long taskId, boolean deleteFile) throws RemoteException;

	void setTaskFlag(long taskId, boolean punchFlag) throws RemoteException;
}
