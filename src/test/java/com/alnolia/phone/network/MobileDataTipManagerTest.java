/*
 * Tests MobileDataTipManager.checkMobileNetwork, which takes an activity and two Runnables. On
 * mobile data it shows a dialog first, and the dialog's answer picks which Runnable runs. On Wi-Fi
 * it runs the first at once, and with no network it only shows a toast. Each Runnable adds its
 * name to ran, so both which one ran and how often are asserted. setUp makes the singleton from
 * the application context; tearDown clears it and releases IpAreaDetector so nothing carries over
 * to the next test.
 */
package com.alnolia.phone.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.ipdetect.IpAreaDetector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(KankanTestRunner.class)
@Config(application = android.app.Application.class)
public class MobileDataTipManagerTest {

    private Activity activity;
    /**
     * Names of the Runnables that ran, in order.
     */
    private final List<String> ran = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobileDataTipManager.initInstance(activity.getApplicationContext());
    }

    @After
    public void tearDown() {
        MobileDataTipManager.clearInstance();
        IpAreaDetector.getInstance().release();
    }

    /**
     * A negative type means no active network. No broadcast is sent, so the manager has to read
     * the active network at call time.
     */
    private void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private Runnable record(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                ran.add(name);
            }
        };
    }

    /**
     * "ok" goes in as the first Runnable and "cancel" as the second.
     */
    private void check() {
        MobileDataTipManager.getInstance().checkMobileNetwork(activity, record("ok"), record("cancel"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mobileConnectionAsksFirstAndContinueRunsTheAction() {
        connect(ConnectivityManager.TYPE_MOBILE);
        check();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(com.xunlei.kankan.vivo.R.string.tips_mobile_network),
                shadowOf(dialog).getMessage().toString());
        assertTrue(ran.isEmpty());

        // "继续" sits on the negative button
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one run, of the first Runnable.
        assertEquals("[ok]", ran.toString());
    }

    @Test
    public void overlappingChecksShareOneAnswer() {
        connect(ConnectivityManager.TYPE_MOBILE);
        check();
        // A second check while the first dialog is open, with its own first Runnable and a null
        // second one. One positive press must run only the first check's "cancel"; "second" never
        // runs, so both checks share the one answer.
        MobileDataTipManager.getInstance().checkMobileNetwork(activity, record("second"), null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[cancel]", ran.toString());
    }

    @Test
    public void wifiRunsTheActionWithoutAsking() {
        connect(ConnectivityManager.TYPE_WIFI);
        check();
        // Robolectric resets shadow state per test, so a null latest dialog means none was made in
        // this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[ok]", ran.toString());
    }

    @Test
    public void noNetworkOnlyTellsSo() {
        connect(-1);
        check();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ran.isEmpty());
        // No dialog and no Runnable; the toast text is the only outcome.
        assertEquals("无网络", ShadowToast.getTextOfLatestToast());
    }
}
