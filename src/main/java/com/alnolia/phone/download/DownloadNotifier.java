/*
 * Turns one download task's state into a status-bar notification with a custom layout and posts it
 * under one fixed id. setTask builds the notification from the task's state, sizes and speed; show
 * posts it, startForeground attaches it to a service, and cancel or stopForeground take it away,
 * so setTask must run before show or startForeground. Each build advances a frame counter that
 * cycles the running icon, and tapping the notification opens the main screen on the local list
 * with the task attached.
 */
package com.alnolia.phone.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

class DownloadNotifier {
	/**
	 * The channel used on Android 8 and later, created in the constructor with low importance.
	 */
	private static final String CHANNEL_ID = "download";
	private int[] runningIcons;
	private Notification notification;
	private Context context;
	private NotificationManager notificationManager;
	/**
	 * Advanced on every build, so repeated setTask calls while running cycle through the five
	 * icons; the first build shows the second frame.
	 */
	private int frameIndex = 0;
	private TaskInfo task;

	DownloadNotifier(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		runningIcons = new int[] { R.drawable.icon_download_running_1,
				R.drawable.icon_download_running_2,
				R.drawable.icon_download_running_3,
				R.drawable.icon_download_running_4,
				R.drawable.icon_download_running_5 };
		// Android 8+ posts only notifications that name a channel.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.download_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	private Notification buildNotification(TaskInfo task) {
		RemoteViews defaultView = new RemoteViews(context.getPackageName(),
				R.layout.download_notification_old_version);
		defaultView.setTextViewText(R.id.tv_title, titleOf(task));
		defaultView.setImageViewResource(R.id.iv_icon, R.anim.download_running);
		defaultView.setViewVisibility(R.id.view_status, View.GONE);
		defaultView.setViewVisibility(R.id.view_process, View.VISIBLE);

		int speed = task.speed;
		Long downloadSize = task.downloadedSize;
		Long totalSize = task.totalSize;

		// On Android 8 and later a builder ties the notification to the channel, and the legacy
		// fields are then set directly on the result.
		Notification notification = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(context, CHANNEL_ID).build() : new Notification();
		frameIndex++;
		// task states: 0 waiting, 1 running, 2 paused, 3 finished, 4 failed
		switch (task.state) {
		case TaskInfo.STATE_WAITING:
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.tickerText = titleOf(task)
					+ context.getString(R.string.download_waiting);
			notification.icon = R.drawable.icon;
			defaultView.setViewVisibility(R.id.pb_download_progress,
					View.VISIBLE);
			defaultView.setViewVisibility(R.id.tv_speed, View.INVISIBLE);
			defaultView.setViewVisibility(R.id.tv_progress, View.INVISIBLE);
			defaultView.setViewVisibility(R.id.tv_remain_time, View.VISIBLE);
			defaultView.setViewVisibility(R.id.view_status, View.GONE);
			// Waiting shows an indeterminate bar, so the raw sizes cast to int only fill the bar's
			// fields.
			defaultView.setProgressBar(R.id.pb_download_progress,
					(int) task.totalSize, (int) task.downloadedSize, true);

			defaultView.setTextViewText(R.id.tv_status,
					context.getString(R.string.download_waiting));
			defaultView.setTextViewText(R.id.tv_remain_time, "");
			break;
		case TaskInfo.STATE_PAUSED:
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.tickerText = context
					.getString(R.string.download_pause) + titleOf(task);
			notification.icon = R.drawable.icon_download_warn;
			defaultView.setViewVisibility(R.id.pb_download_progress,
					View.VISIBLE);
			defaultView.setViewVisibility(R.id.tv_speed, View.VISIBLE);
			defaultView.setViewVisibility(R.id.tv_progress, View.VISIBLE);
			defaultView.setViewVisibility(R.id.tv_remain_time, View.VISIBLE);
			defaultView.setViewVisibility(R.id.view_status, View.GONE);
			defaultView.setProgressBar(R.id.pb_download_progress,
					(int) task.totalSize, (int) task.downloadedSize, true);

			defaultView.setTextViewText(R.id.tv_status,
					context.getString(R.string.download_pausing));
			defaultView.setTextViewText(R.id.tv_speed, speedText(task));
			defaultView.setTextViewText(R.id.tv_progress, progressText(task));
			defaultView.setTextViewText(R.id.tv_remain_time, "");
			break;
		// Finished and failed both play the default sound and clear when tapped, and the progress
		// area is replaced by the status view.
		case TaskInfo.STATE_FINISHED:
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.tickerText = titleOf(task)
					+ context.getString(R.string.download_finish);
			notification.icon = R.drawable.icon_download_success;
			defaultView.setViewVisibility(R.id.view_process, View.GONE);
			defaultView.setViewVisibility(R.id.tv_speed, View.GONE);
			defaultView.setViewVisibility(R.id.tv_remain_time, View.GONE);
			defaultView.setViewVisibility(R.id.view_status, View.VISIBLE);

			defaultView.setTextViewText(R.id.tv_status,
					context.getString(R.string.download_finish));
			defaultView.setTextViewText(R.id.tv_remain_time, "");
			break;
		case TaskInfo.STATE_RUNNING:
			// Running is the only state marked ongoing, so the user cannot swipe it away.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.icon = android.R.drawable.stat_sys_download;
			defaultView.setViewVisibility(R.id.pb_download_progress,
					View.VISIBLE);
			defaultView.setViewVisibility(R.id.tv_speed, View.VISIBLE);
			defaultView.setViewVisibility(R.id.tv_progress, View.VISIBLE);
			defaultView.setViewVisibility(R.id.tv_remain_time, View.VISIBLE);
			defaultView.setViewVisibility(R.id.iv_icon, View.VISIBLE);
			defaultView.setViewVisibility(R.id.view_status, View.GONE);

			// Both sizes are divided by 1000 before narrowing to int so large files fit the bar's
			// int range; for example, a total of 5,000,000,000 becomes a max of 5,000,000.
			defaultView.setProgressBar(R.id.pb_download_progress,
					new Long(totalSize / 1000).intValue(), new Long(
							downloadSize / 1000).intValue(), false);
			defaultView.setTextViewText(R.id.tv_status,
					context.getString(R.string.download_progress));
			defaultView.setTextViewText(R.id.tv_speed, speedText(task));
			defaultView.setTextViewText(R.id.tv_progress, progressText(task));
			defaultView.setTextViewText(R.id.tv_remain_time, "速度:0KB/s");
			defaultView.setImageViewResource(R.id.iv_icon, runningIcons[frameIndex
					% runningIcons.length]);

			// A zero speed counts as 1, so the division below cannot fail.
			int nonZeroSpeed = speed;
			if (nonZeroSpeed == 0) {
				nonZeroSpeed = 1;
			}
			// The remaining time is the remaining size divided by the speed: a total of
			// 10,000,000, with 4,000,000 downloaded at speed 200,000, gives 30.
			int seconds = new Long((totalSize - downloadSize) / nonZeroSpeed)
					.intValue();
			String time = DeviceUtils
					.formatDuration(seconds);
			// An implausible estimate is replaced by a waiting message, with separate wording when
			// mobile data is connected.
			if (isReasonableTime(time)) {
				defaultView.setTextViewText(
						R.id.tv_remain_time,
						String.format(
								context.getString(R.string.download_remain_time),
								time));

			} else {
				time = context.getString(R.string.download_wait_down);
				boolean onMobileData = MobileDataTipManager.getInstance()
						.isMobileDataConnected();
				if (onMobileData) {
					time = context
							.getString(R.string.download_wait_down_mobile);
				}
				defaultView.setTextViewText(R.id.tv_remain_time, time);
			}

			break;
		case TaskInfo.STATE_FAILED:
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.tickerText = context
					.getString(R.string.download_failed) + titleOf(task);
			notification.icon = R.drawable.icon_download_fail;
			defaultView.setViewVisibility(R.id.view_process, View.GONE);
			defaultView.setViewVisibility(R.id.pb_download_progress, View.GONE);
			defaultView.setViewVisibility(R.id.tv_speed, View.INVISIBLE);
			defaultView.setViewVisibility(R.id.tv_progress, View.INVISIBLE);
			defaultView.setViewVisibility(R.id.tv_remain_time, View.GONE);
			defaultView.setViewVisibility(R.id.view_status, View.VISIBLE);

			defaultView.setTextViewText(R.id.tv_status,
					context.getString(R.string.download_failed));
			defaultView.setTextViewText(R.id.tv_remain_time,
					context.getString(R.string.download_failed));
			break;
		}
		// Tapping opens MainActivity on the local fragment, with the task as an extra.
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.putExtra("fragment", "local_fragment");
		notificationIntent.putExtra("task", task);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The request code matches the notification id, and FLAG_UPDATE_CURRENT replaces the
		// extras of an existing pending intent, so the newest task is the one delivered.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				R.layout.download_notification, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentView = defaultView;
		notification.contentIntent = contentIntent;
		return notification;
	}

	/**
	 * Names over 12 characters keep their first 11 plus "...": a 15-character name becomes 14
	 * characters, while a name of exactly 12 is kept whole.
	 */
	private String truncate(String origin) {
		String result = origin;
		if (result.length() > 12) {
			result = result.substring(0, 11) + "...";
		}
		return result;
	}

	private String titleOf(TaskInfo task) {
		return truncate(DownloadUtils
				.stripFileIdPrefix(task.fileName));
	}

	private String speedText(TaskInfo task) {
		return DeviceUtils.formatFileSize(task.speed, 0) + "/s";
	}

	/**
	 * Gives a percentage with one decimal: 1,234 of 10,000 is 0.1234, which times 1000 rounds to
	 * 123 and shows as 12.3%. A task at 0 of 0 gives NaN, which rounds to 0, so it shows 0.0%.
	 */
	private static String progressText(TaskInfo task) {
		float fraction = (float) task.downloadedSize / task.totalSize;
		return Math.round(fraction * 1000) / 10f + "%";
	}

	/**
	 * Posting under the same id replaces the previous notification rather than adding another.
	 */
	void show() {
		notificationManager.notify(R.layout.download_notification,
				notification);
	}

	/**
	 * Uses the same id as show, so the foreground notification and later show calls share one
	 * entry.
	 */
	void startForeground(Service service) {
		service.startForeground(R.layout.download_notification,
				notification);
	}

	/**
	 * Only builds the notification; it appears after show or startForeground.
	 */
	void setTask(TaskInfo task) {
		this.task = task;
		notification = buildNotification(task);
	}

	/**
	 * 判断时间是否是合理的时间
	 */
	public boolean isReasonableTime(String time) {
		// Accepts the estimate when its first colon-separated field is a number below 100:
		// "01:30:00" passes, "120:00:00" fails, and a non-numeric first field fails.
		String[] timeArray = time.split(":");
		try {
			if (timeArray.length > 0 && Integer.valueOf(timeArray[0]) < 100)
				return true;
		} catch (NumberFormatException e) {
			return false;
		}

		return false;
	}

	void cancel() {
		notificationManager.cancel(R.layout.download_notification);
	}

	void stopForeground(Service service) {
		// Passing true also removes the notification that startForeground posted.
		service.stopForeground(true);
	}
}
