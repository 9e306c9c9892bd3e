/*
 * One page of items with its total counts and its page position.
 */
package com.alnolia.phone.data;

/**
 * One page of a channel list or of search results.
 */
public class MovieList {

	public Movie[] items;
	public int totalItems;
	public int itemsPerPage;
	public int pageIndex;
	public int totalPages;

}
