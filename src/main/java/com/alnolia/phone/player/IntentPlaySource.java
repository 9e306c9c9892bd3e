package com.alnolia.phone.player;

import android.content.Intent;

public class IntentPlaySource implements PlaySource {

	private String title;
	private String url;
	
	public IntentPlaySource(Intent intent) {
		if (intent != null) {
			title = intent.getStringExtra("TITLE");
			url = intent.getStringExtra("URL");
		}
	}
	
	@Override
	public int getProfile() {
		return 0;
	}

	@Override
	public void setProfile(int profile) {
	}

	@Override
	public String getUrl() {
		return url;
	}
	
	@Override
	public String getUrlByProfile(int profile) {
		return null;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public boolean isMovie() {
		return false;
	}

	@Override
	public void prepare() {
	}

	@Override
	public void release() {
	}

	@Override
	public boolean isSeekable() {
		return false;
	}

	@Override
	public boolean isLive() {
		return false;
	}

	@Override
	public boolean isFinished() {
		return false;
	}

}
