/*
 * Carries a title, an id, three total counts and one recommendation payload.
 */
package com.alnolia.phone.data;

public class RecommendResponse {

	public String title;
	public int id;
	public int total_count;
	public int total_director_count;
	public int total_actor_count;
	public RecommendInfo data;

}
