/*
 * Tests the DLNA cast picker: DeviceSelector shows a list of renderers found through a UPnP
 * service or, when none is found, a DlnaTipDialog whose refresh searches again. bindUpnpService
 * and showPicker are public and static so other tests can reuse them, and the service must be
 * bound before the picker is shown, since the picker lists what the service found. Picks reach
 * listener, which appends to chosen; a cancel or a back press appends null. setUp resets the
 * shared StandInRenderer, so a test that takes it offline does not carry that into the next.
 */
package com.alnolia.phone.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.KankanTestRunner;
import com.alnolia.app.BaseApplication;
import com.xunlei.kankan.vivo.R;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.standin.StandInRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(KankanTestRunner.class)
public class DeviceSelectorTest {

    /**
     * Every callback appends, so its size counts the calls and a null entry means no device was
     * picked.
     */
    private final List<Device> chosen = new ArrayList<Device>();
    private final DeviceSelector.DeviceSelectedListener listener = new DeviceSelector.DeviceSelectedListener() {
        @Override
        public void onDeviceSelected(Device device) {
            chosen.add(device);
        }
    };

    /**
     * Robolectric creates no bound service: UPnP clients bound from now on get the binder of a
     * stand-in service made here. Then the application starts its components, as its first
     * screen does, and the device selector finds the renderer.
     */
    public static void bindUpnpService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AndroidUpnpServiceImpl.class);
        // onBind on a service Robolectric built gives the binder that bindService calls for this
        // intent then receive.
        IBinder binder = Robolectric.setupService(AndroidUpnpServiceImpl.class).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AndroidUpnpServiceImpl.class), binder);
        ((BaseApplication) app).init();
        // Idling the main looper delivers the connection and lets the device search add the
        // renderer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the first renderer the cast picker lists, as the player's cast button does. */
    public static AlertDialog showPicker(Activity activity, DeviceSelector.DeviceSelectedListener listener) {
        DeviceSelector.getInstance().show(activity, listener);
        // The cast holds only when a renderer is found; with none, the latest dialog is a
        // DlnaTipDialog, which is why the refresh test calls show directly.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Before
    public void setUp() {
        StandInRenderer.getInstance().reset();
    }

    @Test
    public void listsTheRendererFoundOnTheNetworkAndReportsThePick() {
        bindUpnpService();
        AlertDialog dialog = showPicker(Robolectric.setupActivity(Activity.class), listener);
        ListView list = dialog.getListView();

        assertEquals(1, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("Stand-in TV", row.getText().toString());

        list.performItemClick(row, 0, 0);
        // Runs the work the click posted before the pick is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, chosen.size());
        assertEquals(StandInRenderer.getInstance().getDevice(), chosen.get(0));
        // The selector keeps the picked device and closes its dialog.
        assertEquals(chosen.get(0), DeviceSelector.getInstance().getSelectedDevice());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancellingThePickerReportsNoDevice() {
        bindUpnpService();
        AlertDialog dialog = showPicker(Robolectric.setupActivity(Activity.class), listener);
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, chosen.size());
        // Cancelling gives exactly one callback, with null.
        assertNull(chosen.get(0));
    }

    @Test
    public void withNothingFoundTheTipSearchesAgainOnRefresh() {
        // Taken offline before binding, so the first search finds nothing and show puts up the
        // tip.
        StandInRenderer.getInstance().setOnline(false);
        bindUpnpService();
        Activity activity = Robolectric.setupActivity(Activity.class);
        DeviceSelector.getInstance().show(activity, listener);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof DlnaTipDialog);

        StandInRenderer.getInstance().setOnline(true);
        // The first refresh searches; the renderer answers while the tip shows again.
        for (int i = 0; i < 2; i++) {
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_refresh).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the second refresh the latest dialog is the picker, listing the one renderer.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, picker.getListView().getAdapter().getCount());
    }

    @Test
    public void backClosesTheTipAndTellsItsListener() {
        // Built directly with a null third argument and no selector involved; setListener alone
        // gives it the callback.
        DlnaTipDialog tip = new DlnaTipDialog(Robolectric.setupActivity(Activity.class), R.style.Theme_KankanDialog, null);
        tip.setListener(listener);
        tip.show();
        // Only the key-down of back is dispatched; that alone must close the tip.
        tip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(tip.isShowing());
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));
    }
}
