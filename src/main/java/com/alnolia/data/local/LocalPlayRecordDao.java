/*
 * Finds, deletes and saves LocalPlayRecord rows by file path or movie id on top of BaseDao. The
 * get methods always return a record: the stored one if found, otherwise a fresh unsaved record
 * carrying only the key that was searched for.
 */
package com.alnolia.data.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class LocalPlayRecordDao extends BaseDao<LocalPlayRecord> {

	public LocalPlayRecordDao(Context context) {
		super(context, LocalPlayRecord.class);
	}

	public LocalPlayRecord findByPath(String path) {
		return findBy("path", path);
	}
	
	public List<LocalPlayRecord> findRecordByPath(String path){
	    // Unlike findByPath, which returns one record, this returns every row whose path column
	    // matches, with no ordering.
	    return find(escapeColumnName("path") + " = ?", new String[]{path}, null, null, null);
	}

	public LocalPlayRecord findByMovieId(String movieId) {
		return findBy("movie_id", movieId);
	}
	
	public void deleteByPath(String path){
		deleteBy("path", path);
	}
	
	/**
	 * 根据视频路径获取普通播放记录
	 * @param path  视频路径
     * @return 播放记录对象
     */
	public LocalPlayRecord getLocalPlayRecord(String path) {
		// A fresh record built here has only path set until the caller fills it in and saves it.
		LocalPlayRecord record = findByPath(path);
		if (record == null) {
			record = new LocalPlayRecord();
			record.path = path;
		}
		return record;
	}


	
	/**
	 * 根据MovieId获取普通播放记录
	 * @param movieId  电影id
     * @return 播放记录对象
     */
	public LocalPlayRecord getLocalPlayRecordByMovieId(int movieId) {
		// movieId is converted to text because findBy matches against a String value.
		LocalPlayRecord record = findByMovieId(String.valueOf(movieId));
		if (record == null) {
			record = new LocalPlayRecord();
			record.movieId = movieId;
		}
		return record;
	}
	
	public LocalPlayRecord save(LocalPlayRecord record) {

		return this.save(record, null);
	}

	/**
	 * A new record is inserted through db and takes the returned id; an existing one is updated
	 * without db.
	 */
	public LocalPlayRecord save(LocalPlayRecord record, SQLiteDatabase db) {
		if (record.isNewRecord()) {
			
			record.id = insert(record, db);
		}else {
			
			update(record);
		}

		return record;
	}
}
