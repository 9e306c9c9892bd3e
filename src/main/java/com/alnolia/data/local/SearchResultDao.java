/*
 * Gives generic table access to search results and adds nothing to BaseDao.
 */
package com.alnolia.data.local;

import android.content.Context;

public class SearchResultDao extends BaseDao<SearchResult> {

    public SearchResultDao(Context context) {
        super(context, SearchResult.class);
    }
}
