/*
 * Plain holder of the update check answer; changes lists what the new version brings.
 */
package com.alnolia.phone.data;

/**
 * The app update check: type 0 latest, 1 optional, 2 recommended, 3 forced.
 */
public class UpdateInfo {

	public int type;
	public String latestVersion;
	public String[] changes;
	public String latestUrl;

}
