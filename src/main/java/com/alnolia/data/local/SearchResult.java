package com.alnolia.data.local;

/**
 * Search result table; emptied whenever the database is closed.
 */
public class SearchResult extends BaseInfo {
}
