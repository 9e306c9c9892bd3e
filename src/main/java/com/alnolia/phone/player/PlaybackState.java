/*
 * Holds one shared record of what to play: an episode list, an episode and part index, and the
 * autoPlay and repeat flags. A start overload must run before getInstance returns anything but
 * null. Each later start reuses the same instance and overwrites every field.
 */
package com.alnolia.phone.player;

import com.alnolia.phone.data.EpisodeList;

public class PlaybackState {
	private static PlaybackState instance = null;
	
	private EpisodeList episodeList;
	private int episodeIndex;
	private int partIndex;
	public boolean autoPlay, repeat;
	
	public static PlaybackState getInstance() {
		return instance;
	}
	
	public static synchronized void start(EpisodeList episodeList, int episodeIndex, int partIndex) {
		// The instance is created lazily, once, under the class lock.
		if (instance == null) instance = new PlaybackState();
		
		instance.setup(episodeList, episodeIndex, partIndex);
	}	
	
	public static synchronized void start(EpisodeList episodeList, int episodeIndex, int partIndex, boolean autoPlay) {
		if (instance == null) instance = new PlaybackState();
		
		instance.setup(episodeList, episodeIndex, partIndex, autoPlay);
	}	
	
	public static synchronized void start(EpisodeList episodeList, int episodeIndex, int partIndex, boolean autoPlay, boolean repeat) {
		if (instance == null) instance = new PlaybackState();
		
		instance.setup(episodeList, episodeIndex, partIndex, autoPlay, repeat);
	}
	
	/**
	 * Resets both flags to false, so a start overload that omits a flag clears it, e.g.
	 * start(list, 2, 0) after a start with repeat true leaves repeat false.
	 */
	private void setup(EpisodeList episodeList, int episodeIndex, int partIndex) {
		this.episodeList = episodeList;
		this.episodeIndex = episodeIndex;
		this.partIndex = partIndex;		
		this.autoPlay = false;
		this.repeat = false;		
	}
	
	private void setup(EpisodeList episodeList, int episodeIndex, int partIndex, boolean autoPlay) {
		setup(episodeList, episodeIndex, partIndex);
		
		this.autoPlay = autoPlay;
	}
	
	private void setup(EpisodeList episodeList, int episodeIndex, int partIndex, boolean autoPlay, boolean repeat) {
		setup(episodeList, episodeIndex, partIndex);
		
		this.repeat = repeat;
		this.autoPlay = autoPlay;
	}

	public EpisodeList getEpisodeList() {
		return episodeList;
	}

	public int getEpisodeIndex() {
		return episodeIndex;
	}

	public int getPartIndex() {
		return partIndex;
	}
	
	
}
