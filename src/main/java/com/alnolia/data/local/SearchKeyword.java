package com.alnolia.data.local;

/**
 * Search keyword table; emptied whenever the database is closed.
 */
public class SearchKeyword extends BaseInfo {
}
