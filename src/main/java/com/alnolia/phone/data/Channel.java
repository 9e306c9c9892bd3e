/*
 * Plain data holder for one home page row, filled from JSON, with no logic.
 */
package com.alnolia.phone.data;

/**
 * One row of the home page: a titled group of movies whose type names the channel list behind
 * its "more" button.
 */
public class Channel {

	public String title;
	public String type;
	public Movie[] movies;

}
