/*
 * Carries an array of movies, an array of channels and a flag that enables radar.
 */
package com.alnolia.phone.data;

public class HomePage {

	public Movie[] movies;
	public Channel[] channels;
	public boolean radarEnabled;

}
