/*
 * A process-wide singleton that holds the downloading flag read by DownloadNotificationService,
 * starts that service with the "startdownload" action, and cancels the download notification. The
 * no-argument getInstance returns null until getInstance(Context) has run once. Later context
 * arguments are ignored, because the first instance is kept.
 */
package com.alnolia.phone.download;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.xunlei.kankan.vivo.R;

/**
 * 下载服务控制器
 */
public class DownloadServiceController {

    private static DownloadServiceController instance;
    private boolean downloading = false;
    private Context context;
    private NotificationManager notificationManager;
    
    private DownloadServiceController(Context context) {
        this.context = context;
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    public static DownloadServiceController getInstance() {
        return instance;
    }
    
    public static DownloadServiceController getInstance(Context context) {
        if(instance == null) {
            instance = new DownloadServiceController(context);
        }
        
        return instance;
    }
    
    /**
     * The notification service skips its whole update pass while this is true.
     */
    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }
    
    //这个值一般不要外部更改，如有特殊要求只能通过setDownloading()方法控制
    public boolean isDownloading() {
        return this.downloading;
    }
    
    public void startDownloadService() {
        Intent intent = new Intent(context,  DownloadNotificationService.class);
        intent.setAction("startdownload");
        context.startService(intent);
    }
    
    public void cancelNotification() {
        // The notification id is the layout resource id, so any code that posts this notification
        // must use the same id.
        notificationManager.cancel(R.layout.download_notification);
    }
    
    /**
     * 是否允许自动下载
     * */
    public boolean canAutoDownload() {
    	return true;
    }
}
