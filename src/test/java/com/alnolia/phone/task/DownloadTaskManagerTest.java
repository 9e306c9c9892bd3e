/*
 * Runs real downloads through DownloadTaskManager and the MediaServer download engine, writing
 * files under Robolectric's external storage. Complete files come from the backend's media URL.
 * Downloads that must be caught mid-way use a StallingServer, which sends the first 64 KiB and
 * holds the rest until released, so a task can be paused, deleted or reloaded while running. Task
 * states are plain ints here: 0 waiting, 1 running, 2 paused, 3 complete. The helpers poll task
 * fields instead of waiting on events, and tearDown closes the server, which releases any stalled
 * connection.
 */
package com.alnolia.phone.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.alnolia.KankanTestRunner;
import com.alnolia.app.BaseApplication;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.DownloadManager2;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.mediaserver.download.TaskManager;
import com.alnolia.phone.download.DownloadNotificationService;
import com.alnolia.phone.download.DownloadUtils;
import com.xunlei.kankan.vivo.R;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

@RunWith(KankanTestRunner.class)
public class DownloadTaskManagerTest {
	/** A media file of the replacement server. */
	static final String MEDIA_URL = "http://pubnet.media.example/movies/1001/1.mp4";

	private Application app;
	private DownloadTaskManager manager;
	/**
	 * A new server is made for each test, so its Range list and release latch start fresh.
	 */
	private StallingServer slow;

	@Before
	public void setUp() throws Exception {
		// Storage must read as mounted before tasks are added; refusesWithoutStorage shows that
		// adding and starting return 1 once it is removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// the app's start binds MediaServer; with robolectric.bindRealServices (pom) idling creates
		// the service and connects it
		((BaseApplication) app).init();
		shadowOf(Looper.getMainLooper()).idle();
		manager = DownloadTaskManager.getInstance();
		slow = new StallingServer();
	}

	@After
	public void tearDown() throws Exception {
		slow.close();
	}

	/**
	 * Reads the whole response; the result is used as the expected bytes of a completed download.
	 */
	static byte[] fetch(String url) throws Exception {
		return IOUtils.toByteArray(new URL(url));
	}

	/**
	 * Polls every 20 ms for up to 10 s. On timeout the assertion fails with the task's toString as
	 * its message. If the task no longer exists, getTask gives null and the loop throws.
	 */
	private TaskInfo await(long id, int state) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		TaskInfo t;
		while ((t = manager.getTask(id)).state != state && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(t.toString(), state, t.state);
		return t;
	}

	/**
	 * Waits until the task holds the 65536 bytes the server sends before stalling. It does not
	 * fail on timeout, so callers assert the state themselves.
	 */
	private TaskInfo awaitStall(long id) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (manager.getTask(id).downloadedSize < slow.stallAt && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return manager.getTask(id);
	}

	/**
	 * getLocalPath is relative to the external storage root, in the form "/.movies/<id>/<name>".
	 */
	private File fileOf(TaskInfo task) {
		return new File(Environment.getExternalStorageDirectory(), manager.getLocalPath(task));
	}

	/**
	 * addDownloadTask returns only a code, 0 when the task is added, so the id is then found by
	 * URL.
	 */
	private long add(String url, String name) throws Exception {
		assertEquals(0, DownloadUtils.addDownloadTask(app, name, url, 0));
		return MediaServerManager.getInstance().getDownloadManager().findTaskByUrl(url).id;
	}

	@Test
	public void downloadRunsToCompleteFile() throws Exception {
		long id = add(MEDIA_URL, "1001_1_Movie");
		assertEquals(app.getString(R.string.tips_add_to_my_video), ShadowToast.getTextOfLatestToast());

		// State 3 means complete; the file on disk must equal what the backend serves, byte for
		// byte.
		TaskInfo done = await(id, 3);
		byte[] expected = fetch(MEDIA_URL);
		assertArrayEquals(expected, Files.readAllBytes(fileOf(done).toPath()));
		assertEquals("/.movies/" + id + "/1001_1_Movie", manager.getLocalPath(done));
		assertEquals(expected.length, done.totalSize);
		assertEquals(expected.length, done.downloadedSize);
		assertEquals(1, manager.getAllTasks().length);
		// the same url again is refused
		assertEquals(3, DownloadUtils.addDownloadTask(app, "again", MEDIA_URL, 0));
	}

	@Test
	public void pausedTaskResumesWithRange() throws Exception {
		long id = add(slow.url("a.mp4"), "1_1_A");
		// While stalled at 65536 bytes the task still counts as running (1).
		assertEquals(1, awaitStall(id).state);

		manager.pauseTask(id);
		TaskInfo paused = manager.getTask(id);
		assertEquals(2, paused.state);
		// Pausing keeps the bytes already written and the total taken from Content-Length, 262144.
		assertEquals(slow.stallAt, paused.downloadedSize);
		assertEquals(slow.body.length, paused.totalSize);

		assertEquals(0, manager.startTask(id));
		TaskInfo done = await(id, 3);
		assertArrayEquals(slow.body, Files.readAllBytes(fileOf(done).toPath()));
		// The first request had no Range header and is recorded as "". The resume asked for
		// bytes=65536-, so the list prints as "[, bytes=65536-]".
		assertEquals("[, bytes=" + slow.stallAt + "-]", slow.ranges.toString());
	}

	@Test
	public void deleteRemovesTaskAndOptionallyFile() throws Exception {
		long id = add(MEDIA_URL, "1001_1_Movie");
		File file = fileOf(await(id, 3));
		// Passing true deletes the file and its per-task folder as well.
		manager.deleteTask(id, true);
		assertNull(manager.getTask(id));
		assertFalse(file.exists());
		assertFalse(file.getParentFile().exists());

		// a running task is stopped; its file stays when asked
		long kept = add(slow.url("b.mp4"), "1_1_B");
		File partial = fileOf(awaitStall(kept));
		// Passing false drops the task but leaves the partial file at its 65536 bytes.
		manager.deleteTask(kept, false);
		assertEquals(0, manager.getAllTasks().length);
		assertEquals(slow.stallAt, partial.length());
	}

	@Test
	public void oneTaskRunsAndStatesSurviveRestart() throws Exception {
		long first = add(slow.url("a.mp4"), "1_1_A");
		long second = add(slow.url("b.mp4"), "1_1_B");
		// Only one task runs at a time: the second stays waiting (0) while the server holds the
		// first.
		awaitStall(first);
		assertEquals(1, manager.getTask(first).state);
		assertEquals(0, manager.getTask(second).state);

		// a new engine (next app start) reads the saved tasks, paused, with the bytes on disk
		TaskManager restarted = new TaskManager();
		// Both saved tasks come back paused (2), the waiting one included, in the order they were
		// added.
		TaskInfo[] tasks = restarted.getAllTasks();
		assertEquals(2, tasks.length);
		assertEquals(first, tasks[0].id);
		assertEquals(2, tasks[0].state);
		assertEquals(slow.stallAt, tasks[0].downloadedSize);
		assertEquals("1_1_B", tasks[1].fileName);
		assertEquals(2, tasks[1].state);
		assertEquals(0, restarted.addTask(slow.url("c.mp4"), "c", false));
		// Ids continue after the highest saved one, so the third task gets second + 1.
		assertEquals(second + 1, restarted.getTaskId(slow.url("c.mp4")));

		// pausing the running task lets the waiting one start
		manager.pauseTask(first);
		assertEquals(1, manager.getTask(second).state);
		// The second task is paused as well, so that it is not left running when the test ends.
		manager.pauseTask(second);
	}

	@Test
	public void refusesWithoutStorage() throws Exception {
		DownloadManager2 service = MediaServerManager.getInstance().getDownloadManager();
		assertEquals(0, service.addTask(slow.url("a.mp4"), "a", false));
		long id = service.getTaskId(slow.url("a.mp4"));
		// An id that belongs to no task makes startTask return 2.
		assertEquals(2, manager.startTask(id + 100));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, adding and starting are both refused with 1, and the refused URL
		// gets no task id.
		assertEquals(1, DownloadUtils.addDownloadTask(app, "b", slow.url("b.mp4"), 0));
		assertEquals(1, manager.startTask(id));
		assertEquals(TaskInfo.INVALID_ID, service.getTaskId(slow.url("b.mp4")));
	}

	@Test
	public void notificationFollowsRunningTask() throws Exception {
		// on mobile data the service would pause a download below 512 KB instead
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		long id = add(slow.url("a.mp4"), "1_1_A");
		awaitStall(id);
		ServiceController<DownloadNotificationService> controller = Robolectric.buildService(
				DownloadNotificationService.class, new Intent().setAction("startdownload"));
		DownloadNotificationService service = controller.create().startCommand(0, 1).get();
		// The foreground notification may appear after startCommand returns, so it is polled for
		// up to 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (shadowOf(service).getLastForegroundNotification() == null
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		// The id passed with the foreground notification is the layout resource id.
		assertEquals(R.layout.download_notification, shadowOf(service).getLastForegroundNotificationId());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The content intent carries fragment=local_fragment.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("local_fragment", open.getStringExtra("fragment"));
		// The task is paused before the service is destroyed, so that nothing keeps downloading
		// after the test.
		manager.pauseTask(id);
		controller.destroy();
	}
}
