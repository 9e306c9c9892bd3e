/*
 * Checks the handling of finished downloads. Two downloads are enqueued with the platform
 * DownloadManager, each with a small file already at its destination, and a completion broadcast
 * is sent for each. Only the download whose file carries the app store apk's name may start an
 * activity. That activity is a view intent with the apk's file uri and the package-archive type,
 * and no second activity follows.
 */
package com.alnolia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.alnolia.KankanTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(KankanTestRunner.class)
public class DownloadCompleteReceiverTest {

	/**
	 * Writes three bytes first so the destination file exists when the broadcast is handled. It
	 * returns the id DownloadManager assigns, which the completion broadcast carries.
	 */
	private static long enqueue(DownloadManager downloads, File file) throws Exception {
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		return downloads.enqueue(new DownloadManager.Request(
				Uri.parse("http://app11.media.example/" + file.getName()))
				.setDestinationUri(Uri.fromFile(file)));
	}

	@Test
	public void completedAppStoreApkIsOpenedForInstall() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DownloadManager downloads = app.getSystemService(DownloadManager.class);
		File dir = app.getExternalFilesDir(null);
		File apk = new File(dir, "360_appstore_2.apk");
		long apkId = enqueue(downloads, apk);
		long otherId = enqueue(downloads, new File(dir, "movie.apk"));

		// The other download's broadcast is sent first, so a receiver that opened any finished
		// download would start its activity before the apk's.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, otherId));
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, apkId));
		// Idling delivers both broadcasts before the started activities are read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
