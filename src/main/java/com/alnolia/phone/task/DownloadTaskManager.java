/*
 * Wraps the media server's remote download manager and keeps one shared instance, which init
 * creates and release tears down. Task calls reach the service field only after MediaServerManager
 * reports a connection. While disconnected, or when a remote call fails, each call returns -1 or
 * null, or does nothing. On every connection, task states stored by saveTaskStatus are restarted
 * and then cleared. An SD card receiver pauses running and waiting tasks when storage goes away
 * and restarts that list on mount, while local video scanning is passed to LocalVideoScanner.
 */
package com.alnolia.phone.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.widget.Toast;

import com.alnolia.log.Logger;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.MediaServerManager.ServiceListener;
import com.alnolia.mediaserver.download.DownloadManager2;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.download.DownloadServiceController;
import com.alnolia.phone.local.LocalVideoScanner;
import com.alnolia.phone.local.LocalVideoScanner.ScanListener;
import com.alnolia.phone.util.DeviceUtils;
import com.alnolia.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadTaskManager {
	private static final Logger logger = Logger.getLogger(DownloadTaskManager.class);
	private static DownloadTaskManager instance = null;
    private final Context context;
    private final SdCardReceiver sdCardReceiver;
    private LocalVideoScanner scanner;
    private MediaServerManager serviceManager;
    /**
     * Tasks captured by the last pauseAll, waiting ones first; resumeTasks starts them and then
     * empties the list.
     */
    private ArrayList<TaskInfo> savedTasks;
    private StorageManager storage;

    public class SdCardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("SDcardMonitorReceiver onReceive intent.getAction() : "
                    + intent.getAction());
            String action = intent.getAction();

            // A bad removal only reports the state change; unlike removal, sharing and unavailable
            // storage, it does not pause tasks.
            if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                DeviceUtils.showToast(context, "SD卡被拔出！", Toast.LENGTH_SHORT);
                logger.debug("sdCardOperated(false) android.intent.action.MEDIA_BAD_REMOVAL");
                onSdCardStateChanged(false);
            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                logger.debug("android.intent.action.MEDIA_EJECT");
            } else if (action.equals(Intent.ACTION_MEDIA_REMOVED)) {
                DeviceUtils.showToast(context, "SD卡已移除！", Toast.LENGTH_SHORT);
                logger.debug("sdCardOperated(false) android.intent.action.MEDIA_REMOVED");
                onSdCardStateChanged(false);
                pauseAll();
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                DeviceUtils.showToast(context, "SD卡已插入！", Toast.LENGTH_SHORT);
                logger.debug("sdCardOperated(true) android.intent.action.MEDIA_MOUNTED");
                onSdCardStateChanged(true);
                // Restarts the list saved by the last pauseAll; if no pause happened, the list is
                // empty and nothing is started.
                resumeTasks();
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                DeviceUtils.showToast(context, "SD卡未安装！", Toast.LENGTH_SHORT);
                logger.debug("sdCardOperated(false) android.intent.action.MEDIA_UNMOUNTED");
                onSdCardStateChanged(false);
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTABLE)) {
                DeviceUtils.showToast(context, "SD卡未安装！", Toast.LENGTH_SHORT);
                logger.debug("android.intent.action.MEDIA_UNMOUNTABLE");
            } else if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
                DeviceUtils.showToast(context, "打开存储设备", Toast.LENGTH_SHORT);
                logger.debug("android.intent.action.MEDIA_SHARED");
                pauseAll();
            } else if (action
                    .equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)) {// 媒体存储卷不可用
                // 比如 : sdcard 不可用 , 或者 sdcard 存在于 UsbMass 里面
                DeviceUtils.showToast(context, "SD卡不可用=====》", Toast.LENGTH_SHORT);
                logger.debug("android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE");
                pauseAll();
            }
        }
    };

    private ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void onDisconnected() {
            // Clearing the field makes every task method a no-op until the next connection.
            service = null;
        }

        @Override
        public void onConnected() {
            service = serviceManager.getDownloadManager();
            // Runs on every connection, so tasks saved at release are restarted once the remote
            // manager is available.
            restoreTaskStatus();
        }
    };

    private DownloadManager2 service;

    public DownloadTaskManager(Context context) {
    	logger.debug("construction.");
        this.context = context;
    	this.serviceManager = MediaServerManager.getInstance();
        serviceManager.addListener(serviceListener);
        this.storage = new StorageManager();
        this.storage.init(context);
        this.sdCardReceiver = new SdCardReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT) ;
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        // Media broadcasts carry a file: URI as data, so without this scheme the filter would not
        // match them.
        intentFilter.addDataScheme("file");
        this.context.registerReceiver(sdCardReceiver, intentFilter);
    	this.scanner = new LocalVideoScanner(this.context);
    	this.savedTasks = new ArrayList<TaskInfo>();
    }

    public static void release() {
    	// Must follow init; state is saved before close, while the service can still report task
    	// states.
    	instance.saveTaskStatus();
    	instance.close();
        instance = null;
	}

	public static void init(Context context) {
    	assert(instance == null);
		instance = new DownloadTaskManager(context);
	}

	private void onSdCardStateChanged(boolean available) {
	}


	public static DownloadTaskManager getInstance() {
    	return instance;
    }

    /**
     * Returns the service's result, or -1 when disconnected or when the remote call throws; the
     * download service is started after a successful call.
     */
    public int startTask(long taskId) {
    	int result = -1;
    	try {
            if (service != null) {
            	result = service.startTask(taskId);
               	DownloadServiceController.getInstance().startDownloadService();
            }
        } catch (RemoteException e) {
        	logger.warn(e);
        }
    	return result;
    }

    public String getLocalPath(TaskInfo taskInfo) {
		return serviceManager.getPathForTask(taskInfo);
	}

	public void deleteTask(long taskId, boolean deleteFile) {
        try {
            if (service != null) {
               	service.deleteTask(taskId, deleteFile);
            }
        } catch (RemoteException e) {
        	logger.warn(e);
        }
    }


	public void setTaskFlag(long taskId, boolean punchFlag) {
        try {
            if (service != null) {
               	service.setTaskFlag(taskId, punchFlag);
               	DownloadServiceController.getInstance().startDownloadService();
            }
        } catch (RemoteException e) {
        	logger.warn(e);
        }
    }

    public void setListener(ScanListener listener) {
    	scanner.setListener(listener);
    }

	public void startScan(File rootDir) {
		scanner.startScan(rootDir);
	}

	/**
	 * Pausing maps to stopTask, and the download service is still started afterwards, as for start
	 * and flag changes.
	 */
	public void pauseTask(long taskId) {
        try {
            if (service != null) {
               	service.stopTask(taskId);
               	DownloadServiceController.getInstance().startDownloadService();
            }
        } catch (RemoteException e) {
        	logger.warn(e);
        }
    }

    public TaskInfo getTask(long taskId) {
        TaskInfo taskInfo = null;

        try {
            if (service != null) {
                taskInfo = service.getTask(taskId);
            }
        } catch (RemoteException e) {
        	logger.warn(e);
        }
        return taskInfo;
    }

    /**
     * Unregisters the receiver and listener and stops scanning; it does not save task states,
     * which release does first.
     */
    public void close() {
    	logger.debug("close.");
    	context.unregisterReceiver(sdCardReceiver);
    	serviceManager.removeListener(serviceListener);
    	stopScan();
    }

	/**
	 * Returns null when disconnected or when the remote call fails, so callers must check before
	 * iterating.
	 */
	public TaskInfo[] getAllTasks() {
        TaskInfo[] tasks = null;

        try {
            if (service != null) {
                tasks = service.getAllTasks();
            }
        } catch (RemoteException e) {
        	logger.warn(e);
        }
        return tasks;
    }

	public void stopScan() {
		this.scanner.stopScan();
	}

	public boolean isScanning() {
		return this.scanner.isScanning();
	}

	public TaskInfo getRunningTask() {
		TaskInfo[] tasks = getAllTasks();
		List<TaskInfo> list;
		if (tasks == null) {
			list = new ArrayList<TaskInfo>();
		} else {
			// Null is turned into an empty list, so the loop below simply finds nothing.
			list = Arrays.asList(tasks);
		}
		for (TaskInfo task : list) {
			// Returns the first running task in the service's order; later running tasks are not
			// examined.
			if (task.state == TaskInfo.STATE_RUNNING) {
				return task;
			}
		}
		return null;
	}

	public void pauseAll() {
		// The snapshot is taken before pausing so that resumeTasks knows which tasks were active;
		// it replaces any earlier snapshot.
		savedTasks = collectTasks();
		pauseTasks();
	}

	public void saveTaskStatus() {
		TaskInfo[] tasks = getAllTasks();
		if (tasks == null) return ;

		SharedPreferences.Editor editor = context.getSharedPreferences("download_task_status", Context.MODE_PRIVATE).edit();
		// Clearing first drops ids from the previous save, so the preferences hold only the tasks
		// that are running or waiting now, keyed by id with their state as the value.
		editor.clear();
		for (TaskInfo task : tasks) {
			if (task.state == TaskInfo.STATE_RUNNING || task.state == TaskInfo.STATE_WAITING) {
				editor.putInt(Long.toString(task.id), task.state);
			}
		}
		editor.commit();
	}

	public void restoreTaskStatus() {
		// Reads through the shared instance rather than this, so it depends on init having stored
		// the instance.
		TaskInfo[] tasks = instance.getAllTasks();
		if (tasks == null) return ;

		SharedPreferences preferences = instance.context.getSharedPreferences("download_task_status", Context.MODE_PRIVATE);
		ArrayList<TaskInfo> list = new ArrayList<TaskInfo>();
		for (TaskInfo task : tasks) {
			// Ids with no saved entry default to paused and are not restarted.
			int state = preferences.getInt(Long.toString(task.id), TaskInfo.STATE_PAUSED);
			if (state == TaskInfo.STATE_RUNNING) {
				// Running tasks go to the front and waiting ones to the back, so with saved states
				// 5 waiting and 7 running, the start order is 7, then 5.
				list.add(0, task);
			} else if (state == TaskInfo.STATE_WAITING) {
				list.add(task);
			}
		}
		for (int i = 0; i < list.size(); ++i) {
			instance.startTask(list.get(i).id);
		}
		// Clearing after the restart keeps a later reconnection from starting the same tasks
		// again.
		preferences.edit().clear().commit();
	}

	protected void pauseTasks() {
	   // Reads the manager from MediaServerManager each time instead of using the service field.
	   final DownloadManager2 service = MediaServerManager.getInstance().getDownloadManager();
        if (service != null) {
        	try {
        		for (TaskInfo task : savedTasks) {
					// A RemoteException on one task ends the loop, leaving the remaining tasks
					// unstopped.
					service.stopTask(task.id);
				}
			} catch (RemoteException e) {
				logger.warn(e);
			}
        }
	}

	public void resumeTasks() {
        final DownloadManager2 service = MediaServerManager.getInstance().getDownloadManager();
        if (service != null) {
        	try {
        		for (TaskInfo task : savedTasks) {
					service.startTask(task.id);
				}
			} catch (RemoteException e) {
				logger.warn(e);
			}
        }
        // The list is emptied even when the manager is unavailable, so those tasks are not resumed
        // by a later mount.
        savedTasks.clear();
	}

	public ArrayList<TaskInfo> collectTasks() {
		ArrayList<TaskInfo> tasks = new ArrayList<TaskInfo>();
		final DownloadManager2 service = MediaServerManager.getInstance().getDownloadManager();
        if (service != null) {
        	try {
        		for (TaskInfo task : service.getAllTasks()) {
        			if (task.state == TaskInfo.STATE_RUNNING) {
        				tasks.add(task);
                    } else if (task.state == TaskInfo.STATE_WAITING) {
        				// Waiting tasks are inserted at index 0 and running ones appended, so
        				// states R1, W2, R3, W4 give W4, W2, R1, R3.
        				tasks.add(0, task);
                    }
        		}
			} catch (RemoteException e) {
				logger.warn(e);
			}
        }
        return tasks;
	}

}
