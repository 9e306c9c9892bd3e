/*
 * One suggestion entry, identified by a type code, a title and an id.
 */
package com.alnolia.phone.data;

public class Suggestion {

	public int type;
	public String title;
	public int id;

}
