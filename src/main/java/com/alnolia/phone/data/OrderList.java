/*
 * Plain holder of the VIP flag and the order records, given as movies.
 */
package com.alnolia.phone.data;

/**
 * The user's VIP orders (buy records).
 */
public class OrderList {

	public boolean isVip;
	public Movie[] items;

}
