package com.alnolia.phone.player;

public interface PlaySource {
	int getProfile();
	void setProfile(int profile);
	
	String getUrl();
	String getUrlByProfile(int profile);

	String getTitle();
	int getType();
	boolean isMovie();
	boolean isLive();
	boolean isSeekable();
	boolean isFinished();

	void prepare();
	void release();
}
