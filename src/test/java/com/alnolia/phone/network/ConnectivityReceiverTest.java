package com.alnolia.phone.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alnolia.KankanTestRunner;
import com.alnolia.app.BaseApplication;
import com.alnolia.event.EventBus;
import com.alnolia.event.EventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** The receiver the application registers at start, telling the player and download list. */
@RunWith(KankanTestRunner.class)
public class ConnectivityReceiverTest {

    private final List<String> events = new ArrayList<String>();

    private void connect(Application app, NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        if (info != null) {
            shadowOf(cm).setNetworkInfo(info.getType(), info);
        }
        Intent changed = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        changed.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, info == null);
        app.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectionChangesReachEventListeners() {
        Application app = RuntimeEnvironment.getApplication();
        ((BaseApplication) app).init();
        EventListener listener = new EventListener() {
            @Override
            public void fireEvent(Object source, String event) {
                events.add(event);
            }
        };
        EventBus.getInstance().addListener(listener, "NETWORK_CONNECTION_ON");
        EventBus.getInstance().addListener(listener, "NETWORK_CONNECTION_OFF");

        connect(app, null);
        connect(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("[NETWORK_CONNECTION_OFF, NETWORK_CONNECTION_ON]", events.toString());
    }
}
