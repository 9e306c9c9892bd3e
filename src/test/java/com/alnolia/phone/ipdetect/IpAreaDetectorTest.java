/*
 * Checks IpAreaDetector's two-step area lookup against BackendServer. A domestic answer from the
 * first URL ends detection, while a foreign country makes it ask the second URL and flag the
 * device as outside China, after which MobileDataTipManager refuses playback with a toast. The
 * detector and the tip manager are singletons, so tearDown releases and clears them, and setUp
 * resets the server's request log and country.
 */
package com.alnolia.phone.ipdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.Waiting;
import com.alnolia.phone.network.MobileDataTipManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

@RunWith(KankanTestRunner.class)
@Config(application = android.app.Application.class)
public class IpAreaDetectorTest {

    /**
     * Matched with contains on the request list, so each must equal a recorded request exactly.
     */
    private static final String STEP1 = "geo.media-host.example/country/ip.js";
    private static final String STEP2 = "ip.media-host.example/tbl/get_status_xml.php";

    @Before
    public void setUp() {
        BackendServer.reset();
    }

    @After
    public void tearDown() {
        IpAreaDetector.getInstance().release();
        MobileDataTipManager.clearInstance();
    }

    @Test
    public void domesticAnswerStopsAfterTheFirstUrl() throws Exception {
        IpAreaDetector.getInstance().startDetection();
        Waiting.until("ip.js", () -> BackendServer.requests().contains(STEP1));
        // The fixed sleeps give the detector's background work time, with a main-looper idle
        // between them, so a second request would be recorded by now had the first answer not
        // ended detection.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        Thread.sleep(200);
        assertFalse(BackendServer.requests().contains(STEP2));
        assertFalse(IpAreaDetector.getInstance().isOutsideChina());
    }

    @Test
    public void foreignAreaIsDetectedAndPlaybackRefused() throws Exception {
        BackendServer.country = "us";
        IpAreaDetector.getInstance().startDetection();
        // Detection runs off the test thread, so the flag is polled before the second request is
        // checked.
        Waiting.until("outside China", () -> IpAreaDetector.getInstance().isOutsideChina());
        assertTrue(BackendServer.requests().contains(STEP2));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobileDataTipManager.initInstance(activity.getApplicationContext());
        // result[0] records the first callback and result[1] the second; outside China only the
        // second may run.
        final boolean[] result = new boolean[2];
        MobileDataTipManager.getInstance().checkMobileNetwork(activity,
                () -> result[0] = true, () -> result[1] = true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(result[0]);
        assertTrue(result[1]);
        assertEquals("尚未在您所在的国家或地区提供点播服务！", ShadowToast.getTextOfLatestToast());
        // No dialog asks about mobile data; the refusal is the toast alone.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
