/*
 * A started, unbound service that keeps the download progress notification in step with the
 * running task. Each start with the "startdownload" action posts message 1 to a handler on its own
 * HandlerThread. The handler compares the task it saw last, re-fetched by id, with the task now
 * running. It decides whether the notification should hold foreground, applies the mobile-data
 * policy, and calls updateNotification. That call re-posts message 1 every second while the task
 * runs, which drives the polling loop. currentTask and the handler are touched only on that
 * background thread, apart from scheduling.
 */
package com.alnolia.phone.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.task.DownloadTaskManager;
import com.alnolia.phone.util.PreferenceStore;

public class DownloadNotificationService extends Service {
	private DownloadNotifier notifier;
	private volatile Looper serviceLooper;
	private volatile DownloadHandler handler;
	private DownloadTaskManager taskManager;
	/**
	 * The task seen on the previous handler pass, compared against the running task on the next
	 * pass.
	 */
	private TaskInfo currentTask;
	
	private class DownloadHandler extends Handler{

		
		public DownloadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				
				// The whole pass is skipped while the controller's downloading flag is set. The
				// controller singleton has to exist already.
				if(DownloadServiceController.getInstance().isDownloading() == false){
					boolean needForeground = false;
					// The previous task is fetched again by id so that its state is current, for
					// example FINISHED, before currentTask is replaced with whatever is running
					// now.
					TaskInfo preTask = currentTask == null? null : taskManager.getTask(currentTask.id);
					currentTask = taskManager.getRunningTask();
					
					if(preTask != null && currentTask != null){
						if((preTask.id == currentTask.id)){
							needForeground = false;
							preTask = currentTask;
						}else if(preTask.state == TaskInfo.STATE_FINISHED){
							PreferenceStore.getInstance(DownloadNotificationService.this).setDownloadGoOn(false);
							currentTask = null;
							// currentTask is cleared so that the pass 2000 ms later sees no
							// previous task. It then takes the new-task branch for the running
							// download, while this pass shows the finished task in foreground.
							scheduleNotificationUpdate(2000);
							needForeground = true;
						}else{
							notifier.cancel();
							preTask = currentTask;
							needForeground = true;
						}
					}else if(preTask != null && currentTask == null){
						needForeground = false;
					}else if(preTask == null && currentTask != null){ //有一个任务开始下载
						notifier.cancel();
						preTask = currentTask;
						needForeground = false;
					}else if(preTask == null && currentTask == null){ //没有下载任务
						notifier.cancel();
						needForeground = false;
					}
					
					if(MobileDataTipManager.getInstance() == null){
						MobileDataTipManager.initInstance(getApplicationContext());
					}
					// On mobile data the notification is refreshed only when the continue-download
					// preference is set. Otherwise nothing is shown or rescheduled on this pass.
					if(MobileDataTipManager.getInstance().isMobileDataConnected()){	//2G/3G网络下只有续播模式才继续下载
						if(PreferenceStore.getInstance(DownloadNotificationService.this).isDownloadGoOn()){
							DownloadNotificationService.this.updateNotification(preTask, needForeground);
						}else{
							// Compares kilobytes, with integer division. For example, 300000 bytes
							// / 1024 = 292, which is below 512, so every task is paused and the
							// notification removed.
							if(currentTask != null && currentTask.downloadedSize / 1024 <512){//当前下载进度低于512K,自动暂停
								if(DownloadTaskManager.getInstance() == null){
									DownloadTaskManager.init(DownloadNotificationService.this.getApplicationContext());
								}
								DownloadTaskManager.getInstance().pauseAll();
								notifier.cancel();
							}
						}
					}else{ //非移动网络
						DownloadNotificationService.this.updateNotification(preTask, needForeground);
					}
				}

				break;
			default:
				break;
			}
		}
	}
	
    private void scheduleNotificationUpdate(int delayTime) {
    	// Removing any pending message first means repeated calls leave only one pending update.
    	handler.removeMessages(1);
    	handler.sendEmptyMessageDelayed(1, delayTime);
	}

	private void updateNotification(TaskInfo task, boolean needStartForeground) {
    	if(task == null){ //为空的时候移除
    		notifier.cancel();
    		// With no task, the notification is removed and the service leaves the foreground
    		// state.
    		stopForeground(true);
    	}else{
    		notifier.setTask(task);
    		if (DownloadServiceController.getInstance().canAutoDownload()){
	    		// The only path that re-posts the update once a second is a running task. When the
	    		// task stops running, polling ends until the next start command.
	    		if(task.state == TaskInfo.STATE_RUNNING) {
	    			notifier.startForeground(this);
	    			scheduleNotificationUpdate(1000);
	    		} else if (needStartForeground) { //之前的任务状态变了,或者另一个下载开始了
	    			notifier.startForeground(this);
	    		} else {
	    			notifier.stopForeground(this);
	    		}
    		}else{
    			if(task.state == TaskInfo.STATE_RUNNING){
    				notifier.show();
    				scheduleNotificationUpdate(1000);
    			}else{
					notifier.cancel();
    			}
    		}
    	}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The handler is created here, before any onStartCommand, so scheduleNotificationUpdate
		// always has a handler to post to.
		HandlerThread thread = new HandlerThread("DownloadService");
		thread.start();
		serviceLooper = thread.getLooper();
		handler = new DownloadHandler(serviceLooper);
		taskManager = DownloadTaskManager.getInstance();
		notifier = new DownloadNotifier(this);
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quitting the looper ends the background thread and drops any pending update messages.
		serviceLooper.quit();
		notifier.cancel();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!= null && "startdownload".equals(intent.getAction())){
			scheduleNotificationUpdate(0);
		}
		// The system will not recreate the service after killing it. The next startDownloadService
		// call starts it again.
		return START_NOT_STICKY;
	}
	
	
}
