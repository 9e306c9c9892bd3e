/*
 * Opens a player screen through a lazily created singleton. Devices whose CPU supports NEON get
 * PlayerActivity and others get MP4PlayerActivity, in both cases only from the runnable handed to
 * MobileDataTipManager.checkMobileNetwork. The intent carries the referer for play statistics and
 * the mobile_network_alert extra, which tells the player to skip its first connectivity broadcast.
 */
package com.alnolia.phone.player;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alnolia.log.Logger;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.util.DeviceUtils;

public class PlayerLauncher {

	private final static Logger logger = Logger.getLogger(PlayerLauncher.class);
	
	private int playMode;
	
	private PlayerLauncher(){
		logger.debug("construction.");
		
		logger.debug("MODEL: {}", Build.MODEL);
		logger.debug("PRODUCT: {}", Build.PRODUCT);
		logger.debug("MANUFACTURER: {}", Build.MANUFACTURER);
		logger.debug("SDK: {}", Build.VERSION.SDK_INT);
		logger.debug("RELEASE: {}", Build.VERSION.RELEASE);
		
        playMode = -1;
        if (DeviceUtils.supportsNeon()) {
            playMode = 1;
        }
	}
	
	private static PlayerLauncher instance = null;
	/**
	 * synchronized ensures the lazy creation happens once even with concurrent callers.
	 */
	public synchronized static PlayerLauncher getInstance(){
		if(instance==null){
			instance = new PlayerLauncher();
		}
		return instance;
	}

	public void launch(final Context context, final String referer, final int movieIsDts) {
        if (DeviceUtils.supportsNeon()) {
     			MobileDataTipManager.getInstance().checkMobileNetwork(
     					context, 
     					new Runnable(){
     						@Override
     						public void run(){
     							Intent intent = new Intent();            
     							intent.putExtra("PLAY_MODE", 0);
     							// Only the presence of this extra is read; it marks that the
     							// mobile-data check has already happened.
     							intent.putExtra("mobile_network_alert", "produce");
     							intent.putExtra("referer", referer);
     							// Only the NEON player receives the DTS flag.
     							intent.putExtra("movie_is_dts", movieIsDts); 
     							intent.setClass(context, PlayerActivity.class);
     							context.startActivity(intent);
     						}
     					});
        } else {
        	MobileDataTipManager.getInstance().checkMobileNetwork(
        			context, 
        			new Runnable(){
        				@Override
        				public void run(){
        					Intent intent = new Intent();
        					intent.putExtra("referer", referer);
        					intent.putExtra("mobile_network_alert", "produce");
        					intent.putExtra("PLAY_MODE", 0);
        					intent.setClass(context, MP4PlayerActivity.class);
        					context.startActivity(intent);
        				}
        			});
        }

	}
}
