/*
 * Two static steps for tests whose results come from background work. useWifi puts the shadow
 * connectivity manager on a connected Wi-Fi network, and until polls a condition while advancing
 * the main looper. Tests call useWifi before starting screens that read the network state, then
 * call until for any result posted back from the server or AsyncTasks.
 */
package com.alnolia.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** For tests whose results arrive from background tasks (the replacement server, AsyncTasks). */
public final class Waiting {

    /**
     * Private so the class is used only through its static methods.
     */
    private Waiting() {
    }

    /** Wi-Fi instead of Robolectric's mobile data, on which MainActivity opens the offline list. */
    public static void useWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is connected, of Wi-Fi type, and available.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper (its clock 50 ms further each turn) until the condition holds. */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        // The 20-second limit runs on wall-clock time, apart from the looper's simulated clock.
        long deadline = System.currentTimeMillis() + 20000;
        // Boolean.TRUE.equals counts a null result as false, so polling continues.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // A short real sleep gives background threads time to post their results between
            // looper turns.
            Thread.sleep(5);
        }
    }
}
