/*
 * Three arrays of related movies, under the names the detail JSON uses.
 */
package com.alnolia.phone.data;

/**
 * The related movies of a detail page, by topic, by actor and by director.
 */
public class RecommendInfo {

	public Movie[] items;
	public Movie[] actor_items;
	public Movie[] director_items;

}
