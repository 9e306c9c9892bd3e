/*
 * Wraps the title and URL from an Intent's TITLE and URL extras as a PlaySource with one fixed
 * source: no choice of profile, no parts to move between and no download. The profile setter and
 * the part moves do nothing.
 */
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
		// Always returns null, so profile-based lookups such as MP4PlayerActivity.getFirstUrl get
		// no URL from this source.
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
	public boolean hasNextPart() {
		return false;
	}

	@Override
	public void moveToPreviousPart() {
	}

	@Override
	public void moveToNextPart() {
	}

	@Override
	public boolean hasSeveralProfiles() {
		return false;
	}

	@Override
	public boolean isDownloadable() {
		return false;
	}

	@Override
	public boolean hasPreviousPart() {
		return false;
	}

}
