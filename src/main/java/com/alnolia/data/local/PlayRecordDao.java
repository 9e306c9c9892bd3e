/*
 * Looks up, creates and saves play records keyed by movie id, with a stricter lookup that also
 * matches episode and part. The getPlayRecord methods hand back an unsaved record rather than
 * null, and save then inserts or updates it by id, so callers can always fill in a record and save
 * it.
 */
package com.alnolia.data.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class PlayRecordDao extends BaseDao<PlayRecord> {

    public PlayRecordDao(Context context) {
        super(context, PlayRecord.class);
    }

    public PlayRecord findByMovieId(int movieId) {
        // The id goes in as a bound string. When several rows share the movie id, the first one
        // returned is used.
        return findBy("movie_id", String.valueOf(movieId));
    }

    /**
     * Never returns null. An unknown movie yields an unsaved record holding only the movie id.
     */
    public PlayRecord getPlayRecord(int movieId) {
        PlayRecord record = findByMovieId(movieId);
        if (record == null) {
            record = new PlayRecord();
            record.movieId = movieId;
        }
        return record;
    }

    /**
     * Never returns null. The record counts only when it is at the same episode and part;
     * otherwise an unsaved record holding the three values is returned.
     */
    public PlayRecord getPlayRecord(int movieId, int index, int partIndex) {
        // For example, movie 7, episode 3, part 0 matches only a row holding all three values. A
        // row for movie 7 at episode 2 is ignored, and a fresh record is returned.
        List<PlayRecord> records = find(escapeColumnName("movie_id") + " = ? AND "
                + escapeColumnName("index") + " = ? AND " + escapeColumnName("part_index")
                + " = ?", new String[] {String.valueOf(movieId), String.valueOf(index),
                String.valueOf(partIndex)}, null, null, null);
        if (!records.isEmpty()) {
            return records.get(0);
        }
        PlayRecord record = new PlayRecord();
        record.movieId = movieId;
        record.index = index;
        record.partIndex = partIndex;
        return record;
    }

    /**
     * Most recently played first.
     */
    public List<PlayRecord> findAllOrderByUpdatedAt() {
        return find(null, null, null, null, escapeColumnName("updated_at") + " DESC");
    }

    public int deleteByMovieId(int movieId) {
        return deleteBy("movie_id", String.valueOf(movieId));
    }

    public PlayRecord save(PlayRecord record) {
        return this.save(record, null);
    }

    /**
     * New records take the id returned by insert. The db argument is used only for inserts, since
     * update ignores it.
     */
    public PlayRecord save(PlayRecord record, SQLiteDatabase db) {
        if (record.isNewRecord()) {
            // insert returns -1 when the row is refused, so a failed record stays new and the next
            // save tries to insert again.
            record.id = insert(record, db);
        } else {
            update(record);
        }
        return record;
    }
}
