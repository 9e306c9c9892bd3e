/*
 * Plain data holder filled from JSON; it carries no logic.
 */
package com.alnolia.phone.data;

/**
 * An extra menu channel: its title and the category URL of its list.
 */
public class ExtraChannelInfo {

	public String title;
	public String url;
	public String type;

}
