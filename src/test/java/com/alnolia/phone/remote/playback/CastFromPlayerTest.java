/*
 * Opens a local episode in PlayerActivity, casts it to the first renderer in the device picker,
 * and reads the StandInRenderer singleton's transport URI and state before and after the player
 * exits. Robolectric's media player, connectivity and surface shadows are primed first, so the
 * player reaches playback without a real decoder or display. Each UI step is followed by idling
 * the main looper, so that posted work has run before the next assertion.
 */
package com.alnolia.phone.remote.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.alnolia.KankanTestRunner;
import com.alnolia.phone.dlna.DeviceSelectorTest;
import com.alnolia.phone.local.LocalVideoTabFragment;
import com.alnolia.phone.player.PlayerActivity;
import com.alnolia.phone.util.PreferenceStore;
import com.xunlei.kankan.vivo.R;

import java.io.File;
import java.util.ArrayList;

import org.fourthline.cling.standin.StandInRenderer;
import org.fourthline.cling.support.model.TransportState;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(KankanTestRunner.class)
public class CastFromPlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theCastButtonPlaysTheEpisodeOnThePickedRendererUntilThePlayerExits() throws Exception {
        // Every data source gets a 600000 ms (ten-minute) duration and no preparation delay, so
        // ShadowMediaPlayer can prepare even the empty episode file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        StandInRenderer renderer = StandInRenderer.getInstance();
        // The cast code and the asserts below share this instance, so it is reset before the
        // player starts.
        renderer.reset();
        // The UPnP service is bound the way DeviceSelectorTest does it, before the player starts
        // and the picker opens.
        DeviceSelectorTest.bindUpnpService();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // An empty file is enough, because the shadow player takes its media info from the
        // provider above. Its absolute path is what the renderer must receive as transport URI.
        File file = tmp.newFile("episode.mp4");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceStore.getInstance(host).setGestureGuide("readed");
        // startPlayer only starts an intent from host. Robolectric records that intent, and the
        // next line replays it into a PlayerActivity built by hand.
        LocalVideoTabFragment.startPlayer(host, 0, "第1集", file.getAbsolutePath(), "104", "1001", "1");
        Intent intent = shadowOf(host).getNextStartedActivity();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        SurfaceView view = player.getVideoView();
        ShadowSurfaceView surface = Shadow.extract(view);
        // Robolectric never creates the surface itself, so surfaceCreated is fired by hand on each
        // registered callback. The loop runs over a copy so that a callback which adds or removes
        // holder callbacks cannot disturb the iteration.
        for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(surface.getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(view.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The media controller is a private field; it is read by reflection to reach the cast
        // button.
        View controller = ReflectionHelpers.getField(player, "mediaController");
        controller.findViewById(R.id.mediacontroller_ibtn_dlna_video).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = picker.getListView();
        // Row 0 is clicked using a freshly built row view, which picks the first renderer listed.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // getMediaPlayerImpl returns a class, so identity with BaseRemotePlayer shows that
        // playback moved off the local player.
        assertTrue(player.getVideoView().getMediaPlayerImpl() == BaseRemotePlayer.class);
        assertEquals(file.getAbsolutePath(), renderer.getTransportURI());
        assertEquals(TransportState.PLAYING, renderer.getTransportState());

        // Leaving the player (after the disconnect dialog) stops the renderer.
        player.exitPlayer();
        // Drains the exit path so that the renderer's stop has run before its state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TransportState.STOPPED, renderer.getTransportState());
    }
}
