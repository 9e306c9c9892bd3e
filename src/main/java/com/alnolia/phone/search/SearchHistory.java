/*
 * Wraps SearchRecordDao to list, save and clear searched keywords. queryHistory orders rows by
 * updated_at, newest first, and clearHistory reuses that query to delete rows one by one.
 */
package com.alnolia.phone.search;

import android.content.Context;
import android.database.Cursor;

import com.alnolia.data.local.SearchKeywordDao;
import com.alnolia.data.local.SearchRecord;
import com.alnolia.data.local.SearchRecordDao;
import com.alnolia.data.local.SearchResultDao;
import com.alnolia.log.Logger;

public class SearchHistory {

	private static final Logger logger = Logger.getLogger(SearchHistory.class);

	private SearchKeywordDao keywordDao;
	private SearchResultDao resultDao;
	private SearchRecordDao recordDao;
	
	public SearchHistory(Context context) {
		keywordDao = new SearchKeywordDao(context);
		resultDao = new SearchResultDao(context);
		recordDao = new SearchRecordDao(context);
	}
	
	public Cursor queryHistory() {

		return recordDao.query(null, null, null, null, "`updated_at` DESC");
	}
	
	/**
	 * A key that findByRecord finds is touched rather than inserted, so a repeated key does not
	 * add a second row.
	 */
	public void saveRecord(String key) {
		SearchRecord sr = recordDao.findByRecord(key);
		if (sr != null) {
			recordDao.touch(sr);
		} else {
			sr = new SearchRecord();
			sr.record = key;
			recordDao.insert(sr);
		}		
	}
	
	/**
	 * Deletes each row by its _id column and then closes the cursor. A null or empty cursor
	 * deletes nothing.
	 */
	public void clearHistory() {
		Cursor cursor = queryHistory();
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				recordDao.delete(id);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}
}
