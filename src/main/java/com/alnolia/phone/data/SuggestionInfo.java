/*
 * Holds the array of Suggestion entries that are returned together.
 */
package com.alnolia.phone.data;

public class SuggestionInfo {

	public Suggestion[] items;

}
