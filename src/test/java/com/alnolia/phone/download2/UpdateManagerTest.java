/*
 * Runs UpdateManager's check against BackendServer's latest version, using a plain Activity. A
 * newer version is offered and, once accepted, its APK is downloaded to external storage and an
 * install intent is started; the same version gives a latest-version message. The check answers
 * asynchronously, so waitForDialog polls for the result dialog and skips the progress spinner.
 * setUp resets the server, so a latestAppVersion set by one test does not reach the next.
 */
package com.alnolia.phone.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.Waiting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import server.BackendServer;

/** The update check against the server's version answer; the app is version 1.0. */
@RunWith(KankanTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateManagerTest {

    private Activity activity;
    /** Held as MainActivity holds its own: the manager's handler reaches it only weakly. */
    private UpdateManager manager;

    @Before
    public void setUp() {
        BackendServer.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String message(AlertDialog dialog) {
        // The shadow gives the message text set on the dialog.
        return shadowOf(dialog).getMessage().toString();
    }

    private static AlertDialog waitForDialog() throws Exception {
        // the "getting update info" spinner is an AlertDialog too
        Waiting.until("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionIsOfferedAndItsApkDownloaded() throws Exception {
        BackendServer.latestAppVersion = "1.1";
        // External storage is mounted so the download can write its file there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // silent, as MainActivity checks at start: a recommended update is still offered
        (manager = new UpdateManager(activity)).checkUpdate(true);

        AlertDialog offer = waitForDialog();
        assertTrue(message(offer), message(offer).startsWith("发现新版本：1.1\n1."));
        // Clicking the neutral button starts the download the rest of the test waits on.
        offer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        final File apk = new File(Environment.getExternalStorageDirectory(), "kankan.apk");
        // peek leaves the intent queued for getNextStartedActivity to take below.
        Waiting.until("apk installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // The whole served file, 64 KiB, must be written before the installer starts.
        assertEquals(64 * 1024, apk.length());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Starting the installer also finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameVersionSaysItIsTheLatest() throws Exception {
        // asked from the menu (item 100)
        (manager = new UpdateManager(activity)).checkUpdate(false);
        AlertDialog dialog = waitForDialog();
        // Compared whole: the latest-version text followed by the current version 1.0.
        assertEquals("已是最新版.\n当前版本：1.0", message(dialog));
    }
}
