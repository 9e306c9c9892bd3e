/*
 * Gives generic table access to search keywords and adds nothing to BaseDao.
 */
package com.alnolia.data.local;

import android.content.Context;

public class SearchKeywordDao extends BaseDao<SearchKeyword> {

    public SearchKeywordDao(Context context) {
        super(context, SearchKeyword.class);
    }
}
