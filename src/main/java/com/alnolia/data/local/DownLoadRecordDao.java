/*
 * Finds, deletes and saves DownLoadRecord rows by url or movie id on top of BaseDao. The two isDts
 * checks each load one record, and only a dts value of 1 counts as true; a missing record gives
 * false.
 */
package com.alnolia.data.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DownLoadRecordDao extends BaseDao<DownLoadRecord> {

    public DownLoadRecordDao(Context context) {
        super(context, DownLoadRecord.class);
    }

    /**
     * 按Url删除
     * @param url
     * @return
     */
    public int deleteByUrl(String url) {
        return deleteBy("url", url);
    }

    /**
     * 按电影ID查找
     * @param movieId
     * @return
     */
    public DownLoadRecord findByMovieId(String movieId) {
        // The movie id is passed as a String and matched against the movie_id column name, not the
        // field name movieId.
        return findBy("movie_id", movieId);
    }

    /**
     * 按 Url 查找
     * @param url
     * @return
     */
    public DownLoadRecord findByUrl(String url) {
        return findBy("url", url);
    }

    public boolean isDtsByMovieId(String movieId){
        DownLoadRecord record=findByMovieId(movieId);

        if(record!=null){
            return record.dts==1;
        }else{
            return false;
        }

    }
    public boolean isDtsByUrl(String url){
        DownLoadRecord record=findByUrl(url);

        if(record!=null){
            return record.dts==1;
        }else{
            return false;
        }

    }
    public DownLoadRecord save(DownLoadRecord record) {

        return this.save(record, null);
    }

    /**
     * Records that isNewRecord reports as new are inserted through the given database, and the
     * returned id is written back into record.id. Other records go through update, which is not
     * given db. The one-argument overload passes null for db.
     */
    public DownLoadRecord save(DownLoadRecord record, SQLiteDatabase db) {
        if (record.isNewRecord()) {
            record.id = insert(record, db);
        }else {
        	update(record);
        }

        return record;
    }


}
