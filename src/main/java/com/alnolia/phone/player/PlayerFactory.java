/*
 * Chooses a play source provider from the intent's PLAY_MODE extra: 0 reads the shared
 * PlaybackState, 1 reads the intent itself, and anything else gives null.
 */
package com.alnolia.phone.player;

import android.content.Intent;

public class PlayerFactory {

	/**
	 * 播放器获取数据的工厂方法
	 */
	public static PlaySourceProvider createProvider(Intent intent){
		PlaySourceProvider provider = null;
		
		try {
			int playMode = intent == null ? -1 : intent.getIntExtra("PLAY_MODE", -1);
			switch (playMode) {
			case 0:
				provider = new EpisodePlaylist(PlaybackState.getInstance());
				break;
			case 1:
				provider = new IntentPlaySourceProvider(intent);
				break;
			default:
				break;
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		return provider;
	}
	
}
