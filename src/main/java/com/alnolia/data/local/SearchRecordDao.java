/*
 * Accesses the search history table and finds an entry by its exact text through the record
 * column.
 */
package com.alnolia.data.local;

import android.content.Context;

public class SearchRecordDao extends BaseDao<SearchRecord> {

    public SearchRecordDao(Context context) {
        super(context, SearchRecord.class);
    }

    public SearchRecord findByRecord(String record) {
        return findBy("record", record);
    }
}
