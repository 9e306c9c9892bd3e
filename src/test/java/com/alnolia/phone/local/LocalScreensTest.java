/*
 * Robolectric tests for the local video screens: the list of scanned files with its play and
 * delete actions, and the downloaded-video list with its polling timer and its delete. setUp
 * mounts external storage, registers a real MediaServer binder for the app's bind intent, and
 * starts a BaseActivity. Each test adds its fragment to that activity through show(). Work that
 * runs on other threads is awaited with idleUntil, which keeps advancing the paused main looper
 * while real time passes. Assertions read the ListView's adapter and build row views from it
 * directly.
 */
package com.alnolia.phone.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.alnolia.KankanTestRunner;
import com.alnolia.data.local.DownLoadRecordDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.data.local.LocalVideoDao;
import com.alnolia.event.EventBus;
import com.alnolia.mediaserver.MediaServer;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.BaseActivity;
import com.alnolia.phone.download.DownloadUtils;
import com.alnolia.phone.player.PlayerActivity;
import com.alnolia.phone.task.DownloadTaskManager;
import com.xunlei.kankan.vivo.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(KankanTestRunner.class)
public class LocalScreensTest {
    /** A media file of the replacement server. */
    private static final String MEDIA_URL = "http://pubnet.media.example/movies/1001/1.mp4";

    /**
     * Host for every fragment under test; setUp builds a fresh one before each test.
     */
    private BaseActivity activity;

    @Before
    public void setUp() {
        // The scan and download tests write files under Environment.getExternalStorageDirectory(),
        // so storage is reported mounted and its directory is created first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs(); // as on a device
        // the system's part: binding creates MediaServer and hands its binder to the app
        Application app = RuntimeEnvironment.getApplication();
        // The service is built through Robolectric so its onCreate runs. Its binder is then
        // registered for the exact Intent that targets MediaServer, before the activity exists, so
        // a bind made during the activity's setup already finds it.
        MediaServer server = Robolectric.buildService(MediaServer.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaServer.class),
                new ComponentName(app, MediaServer.class), server.onBind(null));
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Runs what setup posted to the main looper, such as service-connection callbacks, before
        // any test step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks done up to 200 times, each round moving the looper clock 50 ms and sleeping 50 ms of
     * real time so background threads progress, about 10 s in all. The condition is called once
     * more after the loop, and the assertion fails with "timed out" if it is still false.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * executePendingTransactions makes the add happen now, so getView() is not null on return; the
     * idle then runs what the fragment posted while it started.
     */
    private <T extends Fragment> T show(T fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /**
     * Both fragments use R.id.local_list_view; this only works after show(), because getView() is
     * null before the fragment's view exists.
     */
    private ListView list(Fragment f) {
        return (ListView) f.getView().findViewById(R.id.local_list_view);
    }

    @Test
    public void scannedVideoIsListedPlayedAndDeleted() throws Exception {
        // Three files go in: two video files of 4096 zero bytes, one with an upper-case extension,
        // and a text file; the list is later expected to hold exactly two entries.
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        dir.mkdirs();
        File clip = new File(dir, "Clip.MP4");
        FileOutputStream out = new FileOutputStream(clip);
        out.write(new byte[4096]);
        out.close();
        File other = new File(dir, "other.mp4");
        FileUtils.copyFile(clip, other);
        new File(dir, "notes.txt").createNewFile();

        final LocalVideoFragment fragment = show(new LocalVideoFragment());
        // The item is passed straight to onOptionsItemSelected with id 3 (group 3, order 0,
        // ordering 3); the wait that follows watches fragment.downloadManager.isScanning().
        fragment.onOptionsItemSelected(new ActionMenuItem(activity, 3, 3, 0, 3, "扫描"));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both halves are needed: scanning can end before the adapter is refreshed, so the
                // row count is checked as well.
                return !fragment.downloadManager.isScanning() && list(fragment).getAdapter().getCount() > 1;
            }
        });
        ListView list = list(fragment);
        assertEquals(2, list.getAdapter().getCount());
        // Row order is not assumed; row 0's path is read back and used as the expected title, URL
        // and deleted file.
        File first = new File(((LocalVideo) list.getItemAtPosition(0)).path);
        TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_local_video_title);
        assertEquals(first.getName(), title.getText().toString());

        // Clicking row 0 must start PlayerActivity with PLAY_MODE 1, the absolute path as URL and
        // the file name as TITLE.
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("PLAY_MODE", -1));
        assertEquals(first.getAbsolutePath(), started.getStringExtra("URL"));
        assertEquals(first.getName(), started.getStringExtra("TITLE"));

        // long press, delete: 取消 keeps the file, 确定 deletes the checked one only
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            // fragment.actionMode exists only after the long press above; its delete item is fired
            // through performIdentifierAction.
            fragment.actionMode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Deletion must reach all three places: the adapter, the file on disk and the
        // LocalVideoDao table, which keeps the one remaining record.
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(first.exists());
        assertTrue(new File(((LocalVideo) list.getItemAtPosition(0)).path).exists());
        assertEquals(1, new LocalVideoDao(activity).find().size());
    }

    /**
     * java.util.Timer names its thread "Timer-" plus a serial number, so this counts the live
     * timer threads in the whole JVM, including ones left by other tests.
     */
    private static int timerThreads() {
        int count = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            count += t.getName().startsWith("Timer-") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void downloadListPollsWithOneTimerThatStopsWhenLeft() throws Exception {
        // Baseline taken before the fragment exists, so only timers this test adds are counted.
        final int timers = timerThreads();
        // polls while a network is up; a reconnect must not leave a second timer behind
        DownloadedVideoFragment fragment = show(new DownloadedVideoFragment());
        // The fragment may already poll once it is shown; this event is the reconnect that must
        // not add a second timer.
        EventBus.getInstance().fireEvent(this, "NETWORK_CONNECTION_ON");
        shadowOf(Looper.getMainLooper()).idle();
        // A Timer thread ends only after the timer is cancelled, so the count returns to the
        // baseline only if removing the fragment cancels every timer it started.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return timerThreads() <= timers;
            }
        });
    }

    @Test
    public void finishedDownloadIsListedAndDeletedWithItsFile() throws Exception {
        // The same task id is used against both DownloadTaskManager and MediaServerManager's
        // download manager, which are expected to share ids.
        final DownloadTaskManager manager = DownloadTaskManager.getInstance();
        // A result of 0 is asserted; the id is then found by URL, because addDownloadTask does not
        // return it.
        assertEquals(0, DownloadUtils.addDownloadTask(activity, "1001_1_星河远航", MEDIA_URL, 0));
        final long id = MediaServerManager.getInstance().getDownloadManager().findTaskByUrl(MEDIA_URL).id;
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // State 3 is the state the row later shows as 完成.
                return manager.getTask(id).state == 3;
            }
        });
        TaskInfo done = manager.getTask(id);
        // getLocalPath gives a path relative to the external storage directory, so the two are
        // joined here.
        File file = new File(Environment.getExternalStorageDirectory(), manager.getLocalPath(done));
        assertTrue(file.exists());

        // The fragment is shown only after the download has ended, so the list loads a task that
        // is already finished.
        final DownloadedVideoFragment fragment = show(new DownloadedVideoFragment());
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list(fragment).getAdapter().getCount() == 1;
            }
        });
        ListView list = list(fragment);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("完成", ((TextView) row.findViewById(R.id.tv_downloaded_state)).getText().toString());

        // Menu item id 4 (group 0, ordering 4) is handed to the fragment; the row click then marks
        // row 0, and the delete button opens the confirmation that the positive button accepts.
        fragment.onOptionsItemSelected(new ActionMenuItem(activity, 0, 4, 0, 4, "编辑"));
        list.performItemClick(null, 0, 0);
        fragment.getView().findViewById(R.id.button_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Deleting must clear the list, the file on disk, every task in the manager and the
        // DownLoadRecordDao row for the URL.
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(file.exists());
        TaskInfo[] tasks = manager.getAllTasks();
        assertEquals(0, tasks.length);
        assertNull(new DownLoadRecordDao(activity).findByUrl(MEDIA_URL));

        // a file under 1 KB is sized in bytes
        String small = "http://images.movie.parentco.example/poster/1001.jpg";
        // The same fragment is still shown, so the wait also proves that a new download reaches a
        // list that is already open.
        assertEquals(0, DownloadUtils.addDownloadTask(activity, "1001_1_海报", small, 0));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list(fragment).getAdapter().getCount() == 1
                        && ((TaskInfo) list(fragment).getAdapter().getItem(0)).state == 3;
            }
        });
        // The row shows the raw byte count with one decimal, e.g. a 512-byte file gives
        // "大小：512.0B".
        long size = manager.getAllTasks()[0].totalSize;
        assertTrue(size < 1024);
        row = list.getAdapter().getView(0, null, list);
        assertEquals("大小：" + size + ".0B", ((TextView) row.findViewById(R.id.tv_download_speed)).getText().toString());
    }
}
