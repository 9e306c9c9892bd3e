/*
 * Checks the app's local media server end to end. setUp starts the application on a Robolectric
 * device with mounted storage, and each test then fetches content over real HTTP connections from
 * addresses the manager hands out. The first test writes a known 1000-byte file where the manager
 * places a task's download. It reads the file back by the task's address and by its file path,
 * with and without Range headers. The second test checks that a media host address rewritten to
 * the loopback host returns the same bytes as a direct fetch.
 */
package com.alnolia.mediaserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.alnolia.KankanTestRunner;
import com.alnolia.app.BaseApplication;
import com.alnolia.mediaserver.download.TaskInfo;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

@RunWith(KankanTestRunner.class)
public class MediaServerTest {
	private MediaServerManager manager;

	@Before
	public void setUp() {
		// Storage is mounted before init because the test's file is placed under the external
		// storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the app's start binds MediaServer; with robolectric.bindRealServices (pom) idling creates
		// the service and connects it
		((BaseApplication) RuntimeEnvironment.getApplication()).init();
		// Idling runs the pending service creation and connection, so the manager taken next is
		// connected.
		shadowOf(Looper.getMainLooper()).idle();
		manager = MediaServerManager.getInstance();
	}

	/**
	 * The connection is opened only on the first response call, so a Range header set here is
	 * still sent; with a null range the request asks for the whole body.
	 */
	private static HttpURLConnection open(String url, String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		return c;
	}

	/**
	 * Reads the whole body and closes the stream. For error statuses getInputStream throws, so
	 * status checks below use getResponseCode instead.
	 */
	private static byte[] body(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			return IOUtils.toByteArray(in);
		}
	}

	@Test
	public void servesDownloadedFileWithRange() throws Exception {
		TaskInfo task = new TaskInfo();
		task.id = 7;
		task.fileName = "1001_1_星河 远航";
		// Byte i holds i mod 256, so any slice returned can be compared exactly against the
		// requested range.
		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		File file = new File(Environment.getExternalStorageDirectory(), manager.getPathForTask(task));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);

		// the task's address keeps ASCII digits whatever the device's language
		Locale.setDefault(new Locale("ar"));
		// The range bytes=100-199 is inclusive at both ends, so 100 bytes come back:
		// copyOfRange(100, 200), with the total 1000 in Content-Range.
		HttpURLConnection c = open(manager.getUriForTask(task).toString(), "bytes=100-199");
		assertEquals(206, c.getResponseCode());
		assertEquals("bytes 100-199/1000", c.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(data, 100, 200), body(c));

		// the same file by its absolute path, whole and from an offset to the end
		Uri byPath = manager.getUriForFile(file);
		assertArrayEquals(data, body(open(byPath.toString(), null)));
		// An open range from 990 runs to the last byte, 999, so ten bytes are expected.
		assertArrayEquals(Arrays.copyOfRange(data, 990, 1000), body(open(byPath.toString(), "bytes=990-")));
		// Offset 1000 is one past the last index, 999, so the range cannot be satisfied and the
		// status is 416.
		assertEquals(416, open(byPath.toString(), "bytes=1000-").getResponseCode());
		assertEquals(404, open(manager.getUriForPath("/.movies/8/none").toString(), null).getResponseCode());
	}

	@Test
	public void relaysMediaHostUrls() throws Exception {
		String media = "http://pubnet.media.example/movies/1001/1.mp4";
		// as the player rewrites media host urls
		Uri local = manager.getUriForPath(media);
		assertEquals("127.0.0.1", local.getHost());
		byte[] direct = body(open(media, null));
		assertArrayEquals(direct, body(open(local.toString(), null)));
		HttpURLConnection part = open(local.toString(), "bytes=10-");
		assertArrayEquals(Arrays.copyOfRange(direct, 10, direct.length), body(part));
	}
}
