/*
 * Pauses downloads when the device loses its network or moves to mobile data, and restarts them
 * once wifi returns. Each connectivity broadcast reads the network state from the
 * MobileDataTipManager singleton, so nothing happens until initInstance has run. Running and
 * waiting tasks are collected from the media server's download manager, stopped, and kept in
 * pendingTasks, the one list this receiver shares across broadcasts. A later wifi broadcast starts
 * those same task ids, clears the list and asks DownloadTaskManager to resume its own tasks. Every
 * handled broadcast then notifies AccountManager and fires an on/off network event.
 */
package com.alnolia.phone.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.alnolia.event.EventBus;
import com.alnolia.log.Logger;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.DownloadManager2;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.download.DownloadServiceController;
import com.alnolia.phone.task.DownloadTaskManager;
import com.alnolia.phone.user.AccountManager;

import java.util.ArrayList;

public class ConnectivityReceiver extends BroadcastReceiver {
	
	private static final Logger logger = Logger.getLogger(ConnectivityReceiver.class);
	
	private final Runnable resumeTaskAction = new Runnable() {
		
		@Override
		public void run() {
			resumeTasks();
		}
	};
	
	private final Runnable clearPendingAction = new Runnable() {
		
		@Override
		public void run() {
			pendingTasks.clear();
		}
	};
	
	/**
	 * Holds the tasks this receiver stopped, in the order collectTasks produced them. It is filled
	 * by loadPendingTasks and emptied by resumeTasks.
	 */
	private ArrayList<TaskInfo> pendingTasks = new ArrayList<TaskInfo>();
	
	private void loadPendingTasks() {
		// Adds to the list, so tasks held by an earlier event stay held until wifi resumes them.
		pendingTasks.addAll(collectTasks());
		// Stop calls and the service start only happen when at least one running or waiting task
		// was found.
		if (!pendingTasks.isEmpty()) {
			pauseTasks();
		}
	}
	
	private void pauseTasks() {
		DownloadManager2 downloadManager = MediaServerManager.getInstance().getDownloadManager();
		if (downloadManager != null) {
			try {
				// A RemoteException ends the loop early. The remaining tasks stay in pendingTasks
				// without being stopped, and the service start below is skipped.
				for (TaskInfo task : pendingTasks) {
					downloadManager.stopTask(task.id);
				}
				DownloadServiceController.getInstance().startDownloadService();
			} catch (RemoteException e) {
				logger.warn(e);
			}
		}
	}
	
	private void resumeTasks() {
		DownloadManager2 downloadManager = MediaServerManager.getInstance().getDownloadManager();
		if (downloadManager != null) {
			try {
				for (TaskInfo task : pendingTasks) {
					downloadManager.startTask(task.id);
				}
				DownloadServiceController.getInstance().startDownloadService();
			} catch (RemoteException e) {
				logger.warn(e);
			}
		}
		// The list is cleared even when the manager is null or a start call threw, so tasks that
		// were not restarted are dropped.
		pendingTasks.clear();
	}
	
	// tasks in state 1 go first, tasks in state 0 are appended
	private ArrayList<TaskInfo> collectTasks() {
		ArrayList<TaskInfo> tasks = new ArrayList<TaskInfo>();
		DownloadManager2 downloadManager = MediaServerManager.getInstance().getDownloadManager();
		if (downloadManager != null) {
			try {
				for (TaskInfo task : downloadManager.getAllTasks()) {
					if (task.state == TaskInfo.STATE_RUNNING) {
						// Inserting at index 0 puts each later running task in front. Running A
						// and B with waiting C in getAllTasks order yields [B, A, C].
						tasks.add(0, task);
					} else if (task.state == TaskInfo.STATE_WAITING) {
						tasks.add(task);
					}
				}
			} catch (RemoteException e) {
				logger.warn(e);
			}
		}
		// Empty when the manager is unavailable or the remote call fails.
		return tasks;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("connectivity changed. action={} extras=[{}]",
				intent.getAction(), intent.getExtras().keySet());
		MobileDataTipManager tipManager = MobileDataTipManager.getInstance();
		if (tipManager != null) {
			// With no network, tasks are always collected. On mobile data, they are collected only
			// when nothing is pending yet, so repeated mobile broadcasts do not stack the same
			// tasks again.
			if (!tipManager.hasActiveNetwork()) {
				loadPendingTasks();
			} else if (tipManager.isMobileDataConnected() || !tipManager.hasActiveNetwork()) {
				if (pendingTasks.isEmpty()) {
					loadPendingTasks();
				}
			}
			// The wifi check uses isConnectedOrConnecting, so wifi that is still connecting
			// already resumes the held tasks.
			if (tipManager.isWifiConnected(context)) {
				resumeTasks();
				DownloadTaskManager.getInstance().resumeTasks();
			}
			AccountManager.getInstance().onNetworkChanged();
			EventBus.getInstance().fireEvent(this, tipManager.hasActiveNetwork()
					? "NETWORK_CONNECTION_ON" : "NETWORK_CONNECTION_OFF");
		}
	}
}
