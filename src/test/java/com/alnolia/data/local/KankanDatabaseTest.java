/*
 * Tests the app's SQLite layer under Robolectric: play records, search history, local videos,
 * crash rows, local play records and the upgrade from schema version 16. Each test opens the
 * helper with KankanDatabaseHelper.init and closes it with fini. The upgrade test calls fini
 * itself, deletes the file and writes an old schema before calling init again.
 */
package com.alnolia.data.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.search.SearchHistory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(KankanTestRunner.class)
@Config(application = Application.class)
public class KankanDatabaseTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        KankanDatabaseHelper.init(app);
    }

    @After
    public void tearDown() {
        // Closes only if a helper is open, in case a test has already closed it.
        if (KankanDatabaseHelper.getInstance() != null) {
            KankanDatabaseHelper.fini();
        }
    }

    /** What PlayerActivity.savePlayRecord does for an episode of a movie. */
    private static void play(PlayRecordDao dao, int movieId, int index, int position) throws Exception {
        // Keeps successive saves from sharing a timestamp, so the newest-first order is
        // deterministic.
        Thread.sleep(3); // updated_at is in milliseconds
        // Returns the movie's existing row or a new record carrying its id; either way save stores
        // it.
        PlayRecord record = dao.getPlayRecord(movieId);
        record.index = index;
        record.partIndex = 0;
        record.name = "movie " + movieId;
        record.type = 1;
        record.position = position;
        record.duration = 600000;
        record.url = "http://pubnet.media.example/" + movieId + ".mp4";
        dao.save(record);
    }

    @Test
    public void playRecordsKeepOneRowPerMovieNewestFirst() throws Exception {
        PlayRecordDao dao = new PlayRecordDao(app);
        assertTrue(dao.getPlayRecord(7).isNewRecord());
        play(dao, 7, 0, 1000);
        play(dao, 8, 2, 2000);
        // The third save reuses movie 7's row instead of adding one, and makes it the newest.
        play(dao, 7, 3, 600000); // same movie, later episode, played to its end

        List<PlayRecord> all = dao.findAllOrderByUpdatedAt();
        assertEquals(2, all.size());
        assertEquals(7, all.get(0).movieId);
        assertEquals(8, all.get(1).movieId);
        assertEquals(3, all.get(0).index);
        assertTrue(all.get(0).isFinished());
        assertEquals("http://pubnet.media.example/7.mp4", all.get(0).url);

        // restorePlayRecord looks the record up by episode and part
        assertFalse(dao.getPlayRecord(8, 2, 0).isNewRecord());
        PlayRecord other = dao.getPlayRecord(8, 1, 0);
        assertTrue(other.isNewRecord());
        assertEquals(8, other.movieId);

        // deleteByMovieId returns the number of rows removed.
        assertEquals(1, dao.deleteByMovieId(8));
        assertNull(dao.findByMovieId(8));
        assertEquals(1, dao.findAllOrderByUpdatedAt().size());
    }

    private static List<String> history(SearchHistory h) {
        List<String> keys = new ArrayList<String>();
        Cursor c = h.queryHistory();
        while (c.moveToNext()) {
            keys.add(c.getString(c.getColumnIndex("record")));
        }
        c.close();
        return keys;
    }

    @Test
    public void searchHistoryListsEachKeyOnceLastUsedFirst() throws Exception {
        SearchHistory h = new SearchHistory(app);
        // Saving the same key again moves it to the front instead of adding a second row. The
        // sleeps give each save a distinct time.
        h.saveRecord("功夫");
        Thread.sleep(3);
        h.saveRecord("大话西游");
        Thread.sleep(3);
        h.saveRecord("功夫");
        List<String> keys = history(h);
        assertEquals(2, keys.size());
        assertEquals("功夫", keys.get(0));
        assertEquals("大话西游", keys.get(1));

        h.clearHistory();
        assertEquals(0, history(h).size());
    }

    @Test
    public void localVideoAndCrashRowsAreStored() {
        LocalVideoDao videos = new LocalVideoDao(app);
        LocalVideo v = new LocalVideo();
        v.name = "clip.mp4";
        v.path = "/sdcard/clip.mp4";
        v.size = 2.5f;
        // insert returns the new row id, which update then uses to find the row.
        v.id = videos.insert(v);
        assertTrue(v.id > 0);
        v.size = 3.25f;
        videos.update(v);
        LocalVideo found = videos.findByPath("/sdcard/clip.mp4");
        assertEquals(v.id, found.id);
        // Floats are compared within a small delta.
        assertEquals(3.25f, found.size, 0.0001f);
        assertEquals("clip.mp4", found.name);

        CrashInfoDao crashes = new CrashInfoDao(app);
        assertTrue(crashes.insert(new CrashInfo()) > 0);
        // All-null arguments return every row; a CrashInfo with default fields is accepted.
        assertEquals(1, crashes.find(null, null, null, null, null).size());
    }

    /** PlayerActivity.saveLocalRecordFrom keeps no path: the NOT NULL column refuses the row. */
    @Test
    public void localRecordWithoutPathIsRefusedAndStaysNew() {
        LocalPlayRecordDao dao = new LocalPlayRecordDao(app);
        LocalPlayRecord record = dao.getLocalPlayRecordByMovieId(5);
        record.name = "movie 5";
        record.position = 100;
        // Save fails without throwing, and the record stays new.
        dao.save(record);
        assertTrue(record.isNewRecord());
        assertTrue(dao.find(null, null, null, null, null).isEmpty());

        // With a path set, the same record inserts, and it can then be looked up by that path.
        record.path = "/.movies/1/5_0_movie";
        dao.save(record);
        assertFalse(record.isNewRecord());
        assertEquals(100, dao.getLocalPlayRecord("/.movies/1/5_0_movie").position);
    }

    /** Version 16 play records are carried over, with the movie types of version 19. */
    @Test
    public void upgradeFrom16MigratesPlayRecords() {
        // The helper is closed first, so no open handle holds the file that is then deleted.
        KankanDatabaseHelper.fini();
        app.deleteDatabase("kankan.db");
        SQLiteDatabase old = app.openOrCreateDatabase("kankan.db", 0, null);
        old.execSQL("CREATE TABLE play_records (_id INTEGER PRIMARY KEY, name TEXT, type INTEGER,"
                + " movie_id INTEGER, `index` INTEGER, position INTEGER, duration INTEGER)");
        old.execSQL("INSERT INTO play_records (name, type, movie_id, `index`, position, duration)"
                + " VALUES ('a', 0, 11, 2, 30, 60), ('b', 4, 12, 0, 0, 0), ('c', 6, 13, 1, 5, 9)");
        // Version 16 makes the next init run the upgrade path from 16.
        old.setVersion(16);
        old.close();

        KankanDatabaseHelper.init(app);
        PlayRecordDao dao = new PlayRecordDao(app);
        // Of three rows, two survive: the type 4 row for movie 12 is dropped, type 0 becomes 1,
        // and type 6 is kept.
        assertEquals(2, dao.findAllOrderByUpdatedAt().size());
        PlayRecord a = dao.findByMovieId(11);
        assertEquals(1, a.type);
        assertEquals(2, a.index);
        assertEquals(30, a.position);
        assertNull(dao.findByMovieId(12));
        assertEquals(6, dao.findByMovieId(13).type);
    }
}
