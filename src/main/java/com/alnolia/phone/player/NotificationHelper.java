/*
 * Shows, replaces and removes a single status-bar notification whose custom layout carries a
 * title, a display name and a status text. updateNotification must run before show, since the
 * notification field is null until then. show and cancel use the same fixed id, so each show
 * replaces the previous notification.
 */
package com.alnolia.phone.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.xunlei.kankan.vivo.R;

/**
 * 通知栏消息曾现
 */
class NotificationHelper
{
    /**
     * 上下文环境
     */
    private Context context;

    /**
     * 通知工具
     */
    private NotificationManager notificationManager;

    /**
     * 通知对象
     */
    private Notification notification;

    /**
     * 构造函数
     * 
     * @param context
     */
    NotificationHelper(Context context)
    {
        this.context = context;

        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 消息提示
     */
    private Notification generateProgressNotification(String title, String displayName, String text)
    {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.dlna_notification_old_version);
		remoteViews.setTextViewText(R.id.tv_title, title);
		remoteViews.setImageViewResource(R.id.iv_icon, R.drawable.icon);
		remoteViews.setTextViewText(R.id.tv_display_name, displayName);
		remoteViews.setTextViewText(R.id.tv_status, text);
		
	Notification notification = new Notification();
	// FLAG_NO_CLEAR keeps the notification from being removed by clear-all, while FLAG_AUTO_CANCEL
	// removes it when tapped.
	notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL;
	notification.defaults = Notification.DEFAULT_SOUND;
	notification.icon = R.drawable.icon;
	
	// Tapping launches an activity by a fixed action string rather than by an explicit class.
	Intent notificationLinkIntent = new Intent("com.xunlei.kankan.vivo.PLAY");
	// The layout id serves as the request code here and as the notification id in show and cancel.
	// FLAG_UPDATE_CURRENT reuses an existing PendingIntent with that code and replaces its extras.
	PendingIntent messageLinkIntent = PendingIntent.getActivity(
			context, 
			R.layout.dlna_notification_old_version, 
			notificationLinkIntent, 
			PendingIntent.FLAG_UPDATE_CURRENT);

	notification.contentView = remoteViews;
	notification.contentIntent = messageLinkIntent;

    	return notification;
    }

    /**
     * 显示通知
     */
    void show()
    {
    	notificationManager.notify(R.layout.dlna_notification_old_version, notification);
    }
    
    /**
     * 更新通知栏消息
     */
    void updateNotification(String title, String displayName, String text)
    {
		// This only rebuilds the object; nothing appears until show is called.
		notification = generateProgressNotification(title, displayName, text);
    }

    /**
     * 关闭
     */
    void cancel()
    {
    	notificationManager.cancel(R.layout.dlna_notification_old_version);
    }
}
