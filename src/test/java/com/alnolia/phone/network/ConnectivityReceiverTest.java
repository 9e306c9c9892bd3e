/*
 * Drives connectivity changes by setting the shadow ConnectivityManager's network and broadcasting
 * CONNECTIVITY_ACTION. It then checks what follows: listeners get NETWORK_CONNECTION_ON and OFF
 * events in order, a download held on mobile data runs again on Wi-Fi after the network was lost,
 * and the download list shows the task paused when the network goes. Downloads point at a loopback
 * ServerSocket that is never accepted from, so connecting succeeds but no data ever arrives and
 * the task keeps running. Each download test stops its task and closes the socket at the end.
 */
package com.alnolia.phone.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.KankanTestRunner;
import com.alnolia.app.BaseApplication;
import com.alnolia.event.EventBus;
import com.alnolia.event.EventListener;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.DownloadManager2;
import com.alnolia.phone.BaseActivity;
import com.alnolia.phone.local.DownloadedVideoFragment;
import com.xunlei.kankan.vivo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The receiver the application registers at start, telling the player and download list. */
@RunWith(KankanTestRunner.class)
public class ConnectivityReceiverTest {

    /**
     * Event names in the order the listener received them.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * A null info means no network. When it is not null, the per-type info is set too, so lookups
     * by type agree with the active network. EXTRA_NO_CONNECTIVITY is true only for null, and the
     * idle delivers the broadcast before this method returns.
     */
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
        // One listener takes both events, so events records their relative order.
        EventBus.getInstance().addListener(listener, "NETWORK_CONNECTION_ON");
        EventBus.getInstance().addListener(listener, "NETWORK_CONNECTION_OFF");

        // Losing the network and then joining Wi-Fi must give OFF before ON, one event each.
        connect(app, null);
        connect(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("[NETWORK_CONNECTION_OFF, NETWORK_CONNECTION_ON]", events.toString());
    }

    @Test
    public void downloadHeldOnMobileDataResumesOnWifiAfterTheNetworkWasLost() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        ((BaseApplication) app).init();
        shadowOf(Looper.getMainLooper()).idle();
        // a source that never answers keeps the download running
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        DownloadManager2 downloads = MediaServerManager.getInstance().getDownloadManager();
        String url = "http://localhost:" + silent.getLocalPort() + "/a.mp4";
        // The result 0 is asserted; the id is looked up by URL afterwards.
        assertEquals(0, downloads.addTask(url, "a", true));
        long id = downloads.getTaskId(url);

        // On mobile data the task is expected in state 2. After the loss and then Wi-Fi it must
        // have left state 2, so losing the network in between must not keep it held.
        connect(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, downloads.getTask(id).state);
        connect(app, null);
        connect(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertNotEquals(2, downloads.getTask(id).state);
        // Stopped before the socket closes so neither the task nor the socket outlives the test.
        downloads.stopTask(id);
        silent.close();
    }

    /**
     * Returns null while the adapter is missing or empty, so the poll below can start before the
     * list fills; otherwise it builds row 0 and reads its state text.
     */
    private static String firstRowState(ListView list) {
        if (list.getAdapter() == null || list.getAdapter().getCount() == 0) {
            return null;
        }
        TextView state = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_downloaded_state);
        return state.getText().toString();
    }

    @Test
    public void downloadListShowsTheTaskPausedWhenTheNetworkIsLost() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        ((BaseApplication) app).init();
        // Wi-Fi is up before the task is added, so the task starts running.
        connect(app, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        DownloadManager2 downloads = MediaServerManager.getInstance().getDownloadManager();
        String url = "http://localhost:" + silent.getLocalPort() + "/a.mp4";
        assertEquals(0, downloads.addTask(url, "a", true));

        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        DownloadedVideoFragment fragment = new DownloadedVideoFragment();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) fragment.getView().findViewById(R.id.local_list_view);
        // Polls up to 100 times with 50 ms sleeps, about 5 s, until row 0 reads 下载中.
        for (int i = 0; i < 100 && !"下载中".equals(firstRowState(list)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("下载中", firstRowState(list));

        // The row must read 已暂停 right after the broadcast. Five more seconds of looper time then
        // show that a later refresh does not write the state back.
        connect(app, null);
        assertEquals("已暂停", firstRowState(list));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("已暂停", firstRowState(list));
        downloads.stopTask(downloads.getTaskId(url));
        silent.close();
    }
}
