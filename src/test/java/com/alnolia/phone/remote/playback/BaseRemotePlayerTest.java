/*
 * Robolectric tests of BaseRemotePlayer casting to the StandInRenderer device. Before each test,
 * setUp resets the renderer, binds the UPnP service, picks the first device in DeviceSelector's
 * picker dialog, and creates the player with listeners that record each callback into events as a
 * string. cast() keeps the order setDataSource, prepareAsync, idle, seekTo, start, idle; idle()
 * runs queued main-looper messages, and poll() waits for the player's status poll, which comes
 * from another thread. The tests check what reaches the renderer and what the player reports back.
 */
package com.alnolia.phone.remote.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.alnolia.KankanTestRunner;
import com.alnolia.audio.VolumeController;
import com.alnolia.media.MediaPlayerBase;
import com.alnolia.phone.dlna.DeviceSelector;
import com.alnolia.phone.dlna.DeviceSelectorTest;
import com.alnolia.phone.player.widget.VolumeControllerFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.standin.StandInRenderer;
import org.fourthline.cling.support.model.TransportState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The remote player as the player's VideoView drives it after a renderer was picked: create,
 * listeners, data source, prepareAsync, then seek and start once prepared.
 */
@RunWith(KankanTestRunner.class)
public class BaseRemotePlayerTest {

    private static final String EPISODE_URL = "http://127.0.0.1:8080/.movies/7/12_1_episode.mp4";

    /**
     * A single shared instance, so each test resets it first in setUp.
     */
    private final StandInRenderer renderer = StandInRenderer.getInstance();
    /**
     * Callback log: "prepared", "error <what>", "info <extra>" and "completed"; assertions match
     * these exact strings.
     */
    private final List<String> events = new ArrayList<String>();
    private BaseRemotePlayer player;

    @Before
    public void setUp() {
        renderer.reset();
        DeviceSelectorTest.bindUpnpService();
        AlertDialog picker = DeviceSelectorTest.showPicker(Robolectric.setupActivity(Activity.class),
                new DeviceSelector.DeviceSelectedListener() {
                    @Override
                    public void onDeviceSelected(Device device) {
                    }
                });
        ListView list = picker.getListView();
        // Picks the first listed device; the listener keeps nothing, so the renderer checks rely
        // on the selection the click itself makes.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        player = new BaseRemotePlayer();
        player.createPlayer(RuntimeEnvironment.getApplication());
        player.setOnPreparedListener(new MediaPlayerBase.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayerBase mp) {
                events.add("prepared");
            }
        });
        player.setOnErrorListener(new MediaPlayerBase.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayerBase mp, int what, int extra) {
                events.add("error " + what);
                // The error listener reports the error as handled; the info listener below returns
                // false.
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayerBase.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayerBase mp, int what, int extra) {
                events.add("info " + extra);
                return false;
            }
        });
        player.setOnCompletionListener(new MediaPlayerBase.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayerBase mp) {
                events.add("completed");
            }
        });
    }

    /**
     * Idling after prepareAsync lets "prepared" arrive before seekTo and start, so playback begins
     * at resumeAt milliseconds.
     */
    private void cast(int resumeAt) throws Exception {
        player.setDataSource(RuntimeEnvironment.getApplication(), Uri.parse(EPISODE_URL), null);
        player.prepareAsync();
        idle();
        player.seekTo(resumeAt);
        player.start();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the player's one-second status poll (a timer thread's message) run. */
    private static void poll() throws InterruptedException {
        // Sleeps past the one-second poll, then waits up to 40 × 50 ms = 2 s for its message to
        // reach the main looper before running it.
        Thread.sleep(1100);
        for (int i = 0; i < 40 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        idle();
    }

    @Test
    public void castingResumesWhereLocalPlaybackWas() throws Exception {
        cast(90000);

        assertEquals(EPISODE_URL, renderer.getTransportURI());
        assertEquals(TransportState.PLAYING, renderer.getTransportState());
        assertEquals("prepared", events.get(0));

        poll();
        assertTrue(player.isPlaying());
        // After a poll, a playing renderer shows up as "info 1"; the pause and stop tests expect
        // "info 0" and "info -1".
        assertTrue(events.contains("info 1"));
        // The 90000 ms resume point reaches the renderer as 90 s and comes back from the player as
        // 90000 ms.
        assertEquals(90, renderer.getPositionSeconds());
        assertEquals(90000, player.getCurrentPosition());
    }

    @Test
    public void seekVolumeAndStopReachTheRendererAndItsPositionComesBack() throws Exception {
        cast(0);
        poll();

        player.seekTo(600000);
        idle();
        assertEquals(600, renderer.getPositionSeconds());

        // The poll must reflect the 5 s of clock advance: 600 s + 5 s gives 605000 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        poll();
        assertEquals(605000, player.getCurrentPosition());

        // Volume set through the controller the factory builds for this player must reach the
        // renderer as 70.
        VolumeController volume = VolumeControllerFactory.create(player, RuntimeEnvironment.getApplication());
        volume.setStreamVolume(AudioManager.STREAM_MUSIC, 70, 0);
        idle();
        assertEquals(70, renderer.getVolume());

        player.stop();
        idle();
        assertEquals(TransportState.STOPPED, renderer.getTransportState());
        poll();
        assertFalse(player.isPlaying());
        assertTrue(events.contains("info -1"));
    }

    @Test
    public void pauseReachesTheRendererAndPollReportsIt() throws Exception {
        cast(0);
        poll();

        player.pause();
        idle();
        assertEquals(TransportState.PAUSED_PLAYBACK, renderer.getTransportState());
        poll();
        assertFalse(player.isPlaying());
        assertTrue(events.contains("info 0"));
    }

    @Test
    public void playingToTheEndOfTheTrackCompletesOnce() throws Exception {
        // A 100 s track started at 95 s; the 6 s advance takes it past the end, and the two polls
        // after that must still report "completed" only once.
        renderer.setTrackDuration(100);
        cast(95000);
        poll();

        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        poll();
        poll();
        assertEquals(TransportState.STOPPED, renderer.getTransportState());
        assertEquals(1, Collections.frequency(events, "completed"));
    }

    @Test
    public void anUnreachableRendererFailsAsAConnectionError() throws Exception {
        // With the renderer offline, prepareAsync gives only "error -110", no "prepared", and no
        // transport URI is set.
        renderer.setOnline(false);
        player.setDataSource(RuntimeEnvironment.getApplication(), Uri.parse(EPISODE_URL), null);
        player.prepareAsync();
        idle();

        assertEquals(Arrays.asList("error -110"), events);
        assertEquals(null, renderer.getTransportURI());
    }

    @Test
    public void releaseStopsTheRendererAndUnbindsOnceTheQueueHasRun() throws Exception {
        cast(0);
        Application app = RuntimeEnvironment.getApplication();
        // Counts unbound connections first: release must not unbind at once, only after idle has
        // run the queued stop, adding exactly one.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();

        player.release();
        assertEquals(unbound, shadowOf(app).getUnboundServiceConnections().size());
        idle();
        assertEquals(TransportState.STOPPED, renderer.getTransportState());
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
