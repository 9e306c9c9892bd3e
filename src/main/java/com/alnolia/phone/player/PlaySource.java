/*
 * Describes one playable item: its current quality profile, a URL for each profile, its title and
 * type, and movement between its parts.
 */
package com.alnolia.phone.player;

public interface PlaySource {
	int getProfile();
	void setProfile(int profile);
	
	String getUrl();
	String getUrlByProfile(int profile);

	String getTitle();
	int getType();
	boolean hasNextPart();
	boolean isDownloadable();
	boolean hasSeveralProfiles();
	boolean hasPreviousPart();

	void moveToPreviousPart();
	void moveToNextPart();
}
