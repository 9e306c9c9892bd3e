package com.alnolia.phone;

/**
 * Implemented by the sliding menu: openChannel opens a channel by type and name, openLocalVideo
 * opens the local-video row.
 */
public interface MenuCallbacks {
	
	public void openChannel(String channelType, String channelName);
	public void openLocalVideo();
}
