/*
 * Robolectric tests of the play-record screen: play() writes records straight through
 * PlayRecordDao, then PlayRecordActivity or OpenPlayRecordActivity is built and the main looper
 * idled so the list loads them. The tests check newest-first order, deleting a checked row in edit
 * mode, that a reused row view follows the list's cleared choices, a quiet teardown with no
 * records, and that tapping a record on a screen opened by an outside VIEW intent starts the
 * player with PlaybackState filled in. Every test starts from an initialised application, and
 * idleUntil waits on work that finishes off the main thread.
 */
package com.alnolia.phone.playrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.KankanTestRunner;
import com.alnolia.app.BaseApplication;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.phone.player.PlaybackState;
import com.xunlei.kankan.vivo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(KankanTestRunner.class)
public class PlayRecordScreenTest {

    /** A series of the replacement server's catalogue (6 episodes). */
    private static final int MOVIE_ID = 2001;
    private static final int MOVIE_TYPE = 2;

    /**
     * Runs before each test, so the application is initialised before any activity or DAO is
     * built.
     */
    @Before
    public void setUp() {
        // what StartupActivity does first
        ((BaseApplication) RuntimeEnvironment.getApplication()).init();
    }

    /**
     * Calls done up to 200 times, each round advancing the main looper's clock by 50 ms and also
     * sleeping 50 ms of real time so background threads can post their results, about 10 s at
     * most; done is called once more by the final assertion, so it must tolerate repeated calls.
     */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }

    /** What the player stores when it leaves an episode (PlayerActivity.savePlayRecord). */
    static void play(int movieId, int type, int index, String name) throws Exception {
        // Keeps back-to-back calls a few milliseconds apart;
        // listsNewestFirstAndDeletesTheCheckedRecord expects the later of two calls to be listed
        // first.
        Thread.sleep(3);
        PlayRecordDao dao = new PlayRecordDao(RuntimeEnvironment.getApplication());
        // The result is written to without a null check, so for a movie with no stored record yet,
        // as in every call here, this must return a usable record for movieId.
        PlayRecord record = dao.getPlayRecord(movieId);
        record.index = index;
        record.name = name;
        record.type = type;
        // A fixed resume point, 5 s into a 60 s episode.
        record.position = 5000;
        record.duration = 60000;
        // The URL carries the movie id, e.g. movieId 2001 gives ".../2001.mp4".
        record.url = "http://pubnet.media.example/" + movieId + ".mp4";
        dao.save(record);
    }

    private static ListView list(PlayRecordActivity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    /**
     * Builds a fresh row for position with no view to reuse, so the title can be read whether or
     * not the ListView has laid that row out.
     */
    private static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title))
                .getText().toString();
    }

    @Test
    public void listsNewestFirstAndDeletesTheCheckedRecord() throws Exception {
        play(101, 1, 0, "first");
        play(102, 1, 0, "second");
        // setup() runs create, start and resume; the 300 ms idle that follows lets the stored
        // records reach the list.
        final PlayRecordActivity activity = Robolectric.buildActivity(PlayRecordActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        ListView list = list(activity);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("second", title(list, 0));
        assertEquals("first", title(list, 1));

        // The edit button puts the screen into edit mode, where an item click checks a row instead
        // of opening it.
        activity.getCustomActionBar().findViewById(R.id.download_video_edit).performClick();
        // Position 1 is "first", the older record.
        list.performItemClick(null, 1, 1);
        activity.findViewById(R.id.button_delete).performClick();
        // Delete asks for confirmation; only the positive button removes the checked record.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("second", title(list, 0));
        // Checks the database as well as the adapter: only movie 102 may remain.
        List<PlayRecord> left = new PlayRecordDao(activity).findAllOrderByUpdatedAt();
        assertEquals(1, left.size());
        assertEquals(102, left.get(0).movieId);
    }

    @Test
    public void reusedRowFollowsClearedChoices() throws Exception {
        play(101, 1, 0, "first");
        PlayRecordActivity activity = Robolectric.buildActivity(PlayRecordActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        ListView list = list(activity);
        activity.getCustomActionBar().findViewById(R.id.download_video_edit).performClick();
        // A row built outside the list's own layout; the same row and its CheckBox are passed back
        // as the view to reuse further down.
        View row = list.getAdapter().getView(0, null, list);
        CheckBox box = (CheckBox) row.findViewById(R.id.record_check_select);
        box.performClick();
        assertTrue(list.isItemChecked(0));
        // After clearChoices, rebinding that same row for position 0 must untick its box, so a
        // recycled view cannot keep a stale tick.
        list.clearChoices();
        list.getAdapter().getView(0, row, list);
        assertFalse(box.isChecked());
    }

    @Test
    public void leavingAtOnceWithNoRecordsIsQuiet() {
        // Opens with no records and tears down at once; the test passes if the work still queued
        // after destroy runs without throwing.
        ActivityController<PlayRecordActivity> controller = Robolectric.buildActivity(PlayRecordActivity.class).setup();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    @Test
    public void outsideIntentOpensTheTappedRecordInThePlayer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network as the active one before the screen opens.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // A VIEW intent addressed by class name, the way another app would open the screen.
        Intent outside = new Intent(Intent.ACTION_VIEW).setClassName(app, OpenPlayRecordActivity.class.getName());
        ActivityController<OpenPlayRecordActivity> controller =
                Robolectric.buildActivity(OpenPlayRecordActivity.class, outside).setup();
        final OpenPlayRecordActivity activity = controller.get();
        // no record yet: the screen leaves edit mode and shows its empty view
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        ListView list = list(activity);
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());

        // Records are stored after the screen opened; pause().resume() makes it show them, and
        // with the newest first "other" is at 0 and "tapped" at 1.
        play(MOVIE_ID, MOVIE_TYPE, 1, "tapped");
        play(3001, 3, 0, "other");
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tapped", title(list, 1));
        list.performItemClick(null, 1, 1);

        // An array so the anonymous Callable can keep the intent; getNextStartedActivity is read
        // only until it has returned one.
        final Intent[] started = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                if (started[0] == null) {
                    started[0] = shadowOf(activity).getNextStartedActivity();
                }
                return started[0] != null;
            }
        });
        assertTrue(started[0].getComponent().getClassName().startsWith("com.alnolia.phone.player."));
        // The default of -1 makes a missing PLAY_MODE extra fail; the episode index checked below
        // is the 1 that play() stored for MOVIE_ID.
        assertEquals(0, started[0].getIntExtra("PLAY_MODE", -1));
        assertNotNull(PlaybackState.getInstance().getEpisodeList());
        assertEquals(MOVIE_ID, PlaybackState.getInstance().getEpisodeList().id);
        assertEquals(1, PlaybackState.getInstance().getEpisodeIndex());
    }
}
