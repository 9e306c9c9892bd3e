/*
 * Robolectric tests for the video player. They cover launching from episode data or a local file,
 * playback through ShadowMediaPlayer, controller buttons, keys and drags, quality change, play
 * records, error and mobile-data dialogs, the MP4 player and authority merging. setUp makes every
 * fake media report DURATION, records each player created so player() returns the newest, marks
 * the gesture guide as seen and sets Wi-Fi. startPlayer builds PlayerActivity from a launch intent
 * and fires surfaceCreated on its video view. Playback time moves only when play() advances the
 * main looper clock.
 */
package com.alnolia.phone.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.alnolia.KankanTestRunner;
import com.alnolia.app.BaseApplication;
import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.phone.data.AuthorityInfo;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.Waiting;
import com.alnolia.phone.app.TestPhoneKankanApplication;
import com.alnolia.phone.local.LocalVideoTabFragment;
import com.alnolia.phone.player.widget.MediaControllerWidget;
import com.alnolia.phone.player.widget.VerticalSeekBarWidget;
import com.alnolia.phone.util.PreferenceStore;
import com.alnolia.phone.util.ScreenMetrics;
import com.alnolia.widget.MediaControllerView;
import com.alnolia.widget.VideoView;
import com.google.gson.Gson;
import com.xunlei.kankan.vivo.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import server.BackendServer;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

@RunWith(KankanTestRunner.class)
public class PlayerActivityTest {

	/**
	 * 600000 ms, the length every media source reports, so saved records are compared with it.
	 */
	private static final int DURATION = 600000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every ShadowMediaPlayer in creation order; player() reads the last one.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private Activity host;

	@Before
	public void setUp() {
		// PreferenceStore keeps the first test's preferences in a static otherwise.
		ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
		((BaseApplication) RuntimeEnvironment.getApplication()).init();
		idle();
		// MediaInfo(duration, preparationDelay): a delay of 0 makes preparation finish without
		// moving the clock.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// "readed" marks the guide as seen so it does not hold playback back; the guide test sets
		// "" to bring it up.
		PreferenceStore.getInstance(host).setGestureGuide("readed");
		// Wi-Fi by default, so no launch stops at the mobile-data dialog.
		network(ConnectivityManager.TYPE_WIFI);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * ShadowMediaPlayer derives its position from the shadow clock, so play(30000) moves a started
	 * player 30 s ahead.
	 */
	private static void play(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Only the active network is set and no broadcast is sent; code that reads the network at
	 * launch sees the new type.
	 */
	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Throws IndexOutOfBoundsException when no player has been created yet.
	 */
	private ShadowMediaPlayer player() {
		return players.get(players.size() - 1);
	}

	/** Robolectric never makes surfaces; the view gets its surface as on a device. */
	private static void surfaceCreated(SurfaceView view) {
		ShadowSurfaceView shadow = Shadow.extract(view);
		// The callbacks are copied first, so a callback that adds or removes callbacks while it
		// runs cannot break the loop.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(shadow.getFakeSurfaceHolder().getCallbacks())) {
			cb.surfaceCreated(view.getHolder());
		}
	}

	/**
	 * The private mediaController field, read by reflection.
	 */
	private static MediaControllerWidget controller(PlayerActivity activity) {
		return ReflectionHelpers.getField(activity, "mediaController");
	}

	/** The episodes the detail page loads for a movie. */
	private static EpisodeList episodes(int type, int movieId) {
		EpisodeList list = DataProxy.getInstance().getMovieEpisodes(type, movieId, false, false);
		assertNotNull(list);
		return list;
	}

	/** As the detail page does: the episode goes to PlaybackState and PlayerLauncher starts the player. */
	private Intent launchFromDetail(EpisodeList list, int episodeIndex) {
		// Episode index and flags go to PlaybackState, then launch runs with "104" and 0. The
		// intent comes from the host's shadow and is null if nothing started.
		PlaybackState.start(list, episodeIndex, 0, false, false);
		PlayerLauncher.getInstance().launch(host, "104", 0);
		idle();
		return shadowOf(host).getNextStartedActivity();
	}

	/** NEON devices get PlayerActivity from the launcher. */
	private ActivityController<PlayerActivity> playFromDetail(EpisodeList list, int episodeIndex) throws Exception {
		((TestPhoneKankanApplication) RuntimeEnvironment.getApplication()).emulateNeonDevice();
		return startPlayer(launchFromDetail(list, episodeIndex));
	}

	private ActivityController<PlayerActivity> startPlayer(Intent intent) {
		// Only PlayerActivity is expected here; the MP4 test reads its intent through
		// launchFromDetail instead.
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		// The surface comes after setup, and the idle then lets the video view open and start the
		// media.
		surfaceCreated(c.get().getVideoView());
		idle();
		return c;
	}

	/**
	 * The local media server's URI for a remote URL; comparing the player's data source with it
	 * shows that playback is relayed.
	 */
	private static String viaMediaServer(String url) {
		return MediaServerManager.getInstance().getUriForPath(url).toString();
	}

	@Test
	public void episodeFromDetailPlaysThroughTheMediaServerAndIsRecorded() throws Exception {
		EpisodeList list = episodes(1, 1001);
		Episode episode = list.episodes[0];
		ActivityController<PlayerActivity> c = playFromDetail(list, episode.index);

		// No quality chosen yet: profile 3 plays, relayed by the local media server.
		String url = episode.getPartByIndex(0).getURLByProfile(3).url;
		// Reading one byte from the relayed URL shows that the server really serves content, not
		// just a rewritten address.
		assertTrue(url.startsWith("http://pubnet.media.example/3/"));
		assertEquals(DataSource.toDataSource(viaMediaServer(url)), player().getDataSource());
		assertTrue(new URL(viaMediaServer(url)).openStream().read() != -1);
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
		// The first-buffering overlay is hidden once the player has started.
		assertEquals(View.GONE, c.get().findViewById(R.id.player_video_rl_first_bufferring).getVisibility());

		// Pausing after 30 s writes the record, so its position is at least 30000 and its url is
		// the profile-3 url, not the relayed one.
		play(30000);
		c.pause();
		PlayRecord record = new PlayRecordDao(host).findByMovieId(1001);
		assertEquals(episode.index, record.index);
		assertEquals(DURATION, record.duration);
		assertTrue(record.position >= 30000);
		assertEquals(url, record.url);
	}

	@Test
	public void storedPositionResumesASecondEarlier() throws Exception {
		EpisodeList list = episodes(1, 1001);
		PlayRecordDao dao = new PlayRecordDao(host);
		// The record is stored through PlayRecordDao for the same movie and episode the player
		// reads, at 65000 ms, and the player should then start at 64000.
		PlayRecord record = dao.getPlayRecord(1001, list.episodes[0].index, 0);
		record.position = 65000;
		record.duration = DURATION;
		dao.save(record);

		playFromDetail(list, list.episodes[0].index);
		assertEquals(64000, player().getCurrentPositionRaw());
	}

	@Test
	public void controllerSeeksAndPauses() throws Exception {
		ActivityController<PlayerActivity> c = startPlayer(localFileIntent(tmp.newFile("clip.mp4")));
		MediaControllerWidget controller = controller(c.get());
		IntSupplier position = () -> c.get().getVideoView().getCurrentPosition();
		// From 20000: forward gives 20000 + 15000 = 35000, rewind 35000 − 5000 = 30000, and the
		// key press 30000 + 5000 = 35000. The key check allows 500 ms.
		play(20000);

		controller.findViewById(R.id.mediacontroller_ibtn_fwd_video).performClick();
		idle();
		assertEquals(35000, position.getAsInt(), 50);
		controller.findViewById(R.id.mediacontroller_ibtn_rew_video).performClick();
		idle();
		assertEquals(30000, position.getAsInt(), 50);
		// One press of the fast-forward media key, down and up, steps 5 s.
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
		idle();
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
		idle();
		assertEquals(35000, position.getAsInt(), 500);

		// A drag to the right seeks forward once the finger is lifted.
		View container = c.get().findViewById(R.id.video_container);
		int beforeDrag = position.getAsInt();
		// A 100 px drag to the right at y 200 makes five moves. While the finger is down the
		// position stays within 500 ms; after the lift it is more than 10 s ahead.
		drag(container, 100, 200, 200, 200, () -> assertEquals(beforeDrag, position.getAsInt(), 500));
		assertTrue(position.getAsInt() > beforeDrag + 10000);

		// The same button toggles: the first click pauses and the second starts again.
		controller.findViewById(R.id.mediacontroller_pause).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
		controller.findViewById(R.id.mediacontroller_pause).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
	}

	@Test
	public void controllerMadeFromAWindowTokenBindsItsLayoutWhenAnchored() throws Exception {
		ActivityController<PlayerActivity> c = startPlayer(localFileIntent(tmp.newFile("clip.mp4")));
		VideoView video = c.get().getVideoView();
		// A controller made only from the window token is attached with setMediaController; its
		// pause button must still reach the player.
		MediaControllerView plain = new MediaControllerView(c.get(), true, video.getWindowToken());
		video.setMediaController(plain);

		plain.findViewById(R.id.mediacontroller_pause).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
	}

	/** A finger moved in 20 px steps; beforeLift runs while it is still down. */
	private static void drag(View view, int x0, int y0, int x1, int y1, Runnable beforeLift) {
		// steps is the larger of |dx| and |dy| divided by 20. For example, 100 to 200 gives moves
		// at 120, 140, …, 200, each 20 ms apart, and the up comes 20 ms after the last one. A
		// distance under 20 px gives 0 steps and no moves. The idle after the up runs any seek
		// that was posted.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 20;
		for (int i = 1; i <= steps; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
		}
		beforeLift.run();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * steps + 20, MotionEvent.ACTION_UP, x1, y1, 0));
		idle();
	}

	@Test
	public void upwardDragsRaiseTheVolumeOnTheRightAndTheBrightnessOnTheLeft() throws Exception {
		ActivityController<PlayerActivity> c = startPlayer(localFileIntent(tmp.newFile("clip.mp4")));
		View container = c.get().findViewById(R.id.video_container);
		AudioManager audio = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
		// The volume starts at 2 so a rise can be seen. The drag runs 200 px up, 10 moves, at 20
		// px from the right edge.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		int width = ScreenMetrics.getScreenWidth(host);

		drag(container, width - 20, 400, width - 20, 200, () -> { });
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 2);
		assertEquals(View.VISIBLE, controller(c.get()).findViewById(R.id.voice_controller).getVisibility());

		// Brightness starts at 0.2; a drag up at the left edge must raise it and save the same
		// value in PreferenceStore, within 0.001.
		c.get().getWindow().getAttributes().screenBrightness = 0.2f;
		drag(container, 20, 400, 20, 200, () -> { });
		float brightness = c.get().getWindow().getAttributes().screenBrightness;
		assertTrue(brightness > 0.2f);
		assertEquals(brightness, PreferenceStore.getInstance(host).getScreenBrightness(), 0.001f);
	}

	@Test
	public void volumeBarInAScrollingContainerLeavesMovesWithinTheTouchSlopToIt() {
		LinearLayout parent = new LinearLayout(host);
		LayoutInflater.from(host).inflate(R.layout.dlna_voice_widget, parent);
		VerticalSeekBarWidget bar = (VerticalSeekBarWidget) parent.findViewById(R.id.voice_progress);
		bar.setInScrollingContainer(true);
		// A 40 × 200 bar; the touch goes down at (20, 100) and moves 2 px to (20, 98). Inside a
		// scrolling container such a small move must leave the bar unpressed.
		bar.layout(0, 0, 40, 200);

		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 20, 98, 0));
		assertFalse(bar.isPressed());
	}

	@Test
	public void lockedControllerTakesBackAsUnlock() throws Exception {
		ActivityController<PlayerActivity> c = startPlayer(localFileIntent(tmp.newFile("clip.mp4")));
		MediaControllerWidget controller = controller(c.get());
		// Lock makes the controller handle keys. A full back press, down and up, unlocks it
		// without finishing; after that a back ACTION_DOWN alone finishes the activity.
		controller.findViewById(R.id.lock_controller_btn).performClick();
		assertTrue(controller.isHomeKeyHandled());

		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(controller.isHomeKeyHandled());
		assertFalse(c.get().isFinishing());

		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void gestureGuideHoldsTheFirstPlaybackUntilDismissed() throws Exception {
		// "" clears the mark set in setUp; the video must wait until the guide's start button is
		// pressed, which stores "readed".
		PreferenceStore.getInstance(host).setGestureGuide("");
		ActivityController<PlayerActivity> c = startPlayer(localFileIntent(tmp.newFile("clip.mp4")));
		MediaControllerWidget controller = controller(c.get());
		assertEquals(View.VISIBLE, controller.findViewById(R.id.media_player_gesture_guide).getVisibility());
		assertFalse(c.get().getVideoView().isPlaying());

		controller.findViewById(R.id.media_player_gesture_start).performClick();
		assertTrue(c.get().getVideoView().isPlaying());
		assertEquals("readed", PreferenceStore.getInstance(host).getGestureGuide());
	}

	@Test
	public void qualityChoiceSwitchesTheUrlAndIsKept() throws Exception {
		EpisodeList list = episodes(1, 1001);
		Episode episode = list.episodes[0];
		ActivityController<PlayerActivity> c = playFromDetail(list, episode.index);
		play(10000);

		// The first item is R.string.profile_fhd; choosing it must switch to the profile-4 url at
		// the same position, within 100 ms, and save 4 as the play profile.
		controller(c.get()).findViewById(R.id.mediacontroller_ibtn_change_quality).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Highest first: 超清 is profile 4.
		assertEquals(host.getString(R.string.profile_fhd), shadowOf(dialog).getItems()[0].toString());
		shadowOf(dialog).clickOnItem(0);
		idle();

		String url4 = episode.getPartByIndex(0).getURLByProfile(4).url;
		assertEquals(DataSource.toDataSource(viaMediaServer(url4)), player().getDataSource());
		assertEquals(10000, player().getCurrentPositionRaw(), 100);
		assertEquals(4, PreferenceStore.getInstance(host).getPlayProfile());

		// The choice holds for later titles; one without it plays the nearest lower profile.
		c.get().exitPlayer();
		EpisodeList other = episodes(1, 1002);
		playFromDetail(other, other.episodes[0].index);
		String url3 = other.episodes[0].getPartByIndex(0).getURLByProfile(3).url;
		assertEquals(DataSource.toDataSource(viaMediaServer(url3)), player().getDataSource());
	}

	@Test
	public void nextButtonPlaysTheFollowingEpisode() throws Exception {
		EpisodeList list = episodes(2, 2001);
		ActivityController<PlayerActivity> c = playFromDetail(list, list.episodes[0].index);
		// The following episode is found by index + 1, and the next button must start its
		// profile-3 url.
		Episode next = list.getEpisodeByIndex(list.episodes[0].index + 1);

		controller(c.get()).findViewById(R.id.mediacontroller_ibtn_next_video).performClick();
		idle();
		String url = next.getPartByIndex(0).getURLByProfile(3).url;
		assertEquals(DataSource.toDataSource(viaMediaServer(url)), player().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
	}

	@Test
	public void downloadButtonQueuesThePlayingPart() throws Exception {
		// Storage is mounted so a task can be queued. The click must queue the playing part's
		// profile-3 url and disable the button.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EpisodeList list = episodes(1, 1001);
		ActivityController<PlayerActivity> c = playFromDetail(list, list.episodes[0].index);
		View download = controller(c.get()).findViewById(R.id.mediacontroller_ib_download);

		download.performClick();
		idle();
		String url = list.episodes[0].getPartByIndex(0).getURLByProfile(3).url;
		assertNotNull(MediaServerManager.getInstance().getDownloadManager().findTaskByUrl(url));
		assertFalse(download.isEnabled());
	}

	@Test
	public void leftEyeButtonMovesPlaybackToTheGlViewAtTheSamePosition() throws Exception {
		ActivityController<PlayerActivity> c = startPlayer(localFileIntent(tmp.newFile("clip.mp4")));
		// After 50 s, left-eye mode hides the VideoView. Its GL view needs a surface like any
		// other, and playback must go on at 50000 ± 100.
		play(50000);

		controller(c.get()).findViewById(R.id.mediacontroller_ibtn_change_lefteye).performClick();
		assertTrue(c.get().isGlMode());
		assertEquals(View.GONE, c.get().getVideoView().getVisibility());
		surfaceCreated(c.get().getGlVideoView());
		idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
		assertEquals(50000, player().getCurrentPositionRaw(), 100);
	}

	@Test
	public void mobileDataAsksBeforeThePlayerStarts() {
		// On mobile data, launch starts nothing until the dialog is answered. The negative button
		// continues, and the intent then carries PLAY_MODE 0, where the local-list launch in
		// LocalScreensTest expects 1.
		network(ConnectivityManager.TYPE_MOBILE);
		PlaybackState.start(episodes(1, 1001), 0, 0, false, false);
		PlayerLauncher.getInstance().launch(host, "104", 0);
		idle();
		assertNull(shadowOf(host).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.getString(R.string.tips_mobile_network), shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(0, started.getIntExtra("PLAY_MODE", -1));
	}

	private Intent localFileIntent(File file) {
		// The static starter is called with the host, 0, "本地", the path and "104", and the intent
		// it started is returned. The file may be empty, because the media info provider answers
		// for any data source.
		LocalVideoTabFragment.startPlayer(host, 0, "本地", file.getAbsolutePath(), "104");
		return shadowOf(host).getNextStartedActivity();
	}

	@Test
	public void localFilePlaysAndKeepsItsPosition() throws Exception {
		File file = tmp.newFile("movie.mp4");
		ActivityController<PlayerActivity> c = startPlayer(localFileIntent(file));
		// A local file is played from its path directly, not through the media server.
		assertEquals(DataSource.toDataSource(file.getAbsolutePath()), player().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

		play(40000);
		c.pause();
		LocalPlayRecord record = new LocalPlayRecordDao(host).findByPath(file.getAbsolutePath());
		// 40 s of play then a pause must store that position, within 100 ms, and the full
		// duration.
		assertEquals(40000, record.position, 100);
		assertEquals(DURATION, record.duration);
	}

	@Test
	public void missingLocalFileExitsWithAToast() {
		PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
				localFileIntent(new File(tmp.getRoot(), "gone.mp4"))).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals("无法播放此视频", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playerErrorShowsTheNetworkMessageAndExits() throws Exception {
		ActivityController<PlayerActivity> c = startPlayer(localFileIntent(tmp.newFile("clip.mp4")));
		// -1004 is MediaPlayer.MEDIA_ERROR_IO; the dialog must show the network message, and its
		// positive button finishes the activity.
		player().invokeErrorListener(-1004, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.getString(R.string.media_play_error_for_net_or_in), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void mp4PlayerPlaysTheCdnAddressOfTheEpisode() throws Exception {
		EpisodeList list = episodes(1, 1001);
		// The MP4 player looks its file up by the gcid of the part's profile-0 (mp4) URL.
		Episode.Part.URL mp4 = list.episodes[0].getPartByIndex(0).getURLByProfile(0);
		Intent intent = launchFromDetail(list, list.episodes[0].index);
		// This test does not call emulateNeonDevice, which playFromDetail does, and the same
		// launch yields MP4PlayerActivity here.
		assertEquals(MP4PlayerActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<MP4PlayerActivity> c = Robolectric.buildActivity(MP4PlayerActivity.class, intent).setup();
		ShadowVideoView video = Shadow.extract(c.get().findViewById(R.id.mp4player_videoview));
		// The path is set on another thread, so the test waits for it. It must keep the part's
		// host with port 80 written out and the part's path, followed by a query that starts with
		// "?key=".
		Waiting.until("the CDN address", () -> video.getVideoPath() != null);
		String path = mp4.url.substring("http://pubnet.media.example/".length());
		assertTrue(video.getVideoPath(), video.getVideoPath().startsWith("http://pubnet.media.example:80/" + path + "?key="));
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// ShadowVideoView never prepares on its own, so the duration is set and onPrepared is
		// called by hand with null.
		video.setDuration(DURATION);
		video.getOnPreparedListener().onPrepared(null);
		// An earlier test's failed send can leave the collector's name in the JVM's negative
		// lookup cache for a while.
		Waiting.until("the collector's address", () -> {
			try {
				return InetAddress.getByName("collector.example") != null;
			} catch (UnknownHostException e) {
				return false;
			}
		});
		assertEquals(View.GONE, c.get().findViewById(R.id.player_video_rl_first_bufferring).getVisibility());
		// Pausing writes a record with the full duration. The test then waits until BackendServer
		// has received a report with u "android_vv" and u3 "1001".
		c.pause();
		assertEquals(DURATION, new PlayRecordDao(host).findByMovieId(1001).duration);
		Waiting.until("the play statistic of the movie", () -> BackendServer.reports().stream().anyMatch(
				r -> "android_vv".equals(r.get("u")) && "1001".equals(r.get("u3"))));
	}

	@Test
	public void boughtEpisodesKeepTheirOwnBluRayAddress() {
		// Two episodes with full HD and blu-ray addresses; the bought authority lists full HD for both.
		EpisodeList list = new EpisodeList(2);
		// Each episode gets one part, id 11 or 12, with profile 4 and 5 urls named
		// "<id>_<profile>", e.g. "11_5", in slots 0 and 1.
		for (int i = 0; i < 2; i++) {
			Episode.Part part = new Episode.Part(2);
			part.id = 11 + i;
			for (int profile = 4; profile <= 5; profile++) {
				Episode.Part.URL url = new Episode.Part.URL();
				url.profile = profile;
				url.url = part.id + "_" + profile;
				part.addURL(url, profile - 4);
			}
			list.addEpisode(new Episode(1), i);
			list.episodes[i].addPart(part, 0);
		}
		// Gson parses leniently by default, so the unquoted keys and single quotes are accepted.
		// Both parts get a 1080 entry with urls 'a' and 'b'.
		AuthorityInfo authority = new Gson().fromJson("{data:[{subid:11,type:1080,url:'a'},{subid:12,type:1080,url:'b'}]}",
				AuthorityInfo.class);
		for (Episode episode : AuthorityMerger.mergeAuthority(list, authority).episodes) {
			Episode.Part part = episode.getPartByIndex(0);
			// After the merge each part's profile-5 url must still be its own, e.g. "11_5" and
			// "12_5".
			assertEquals(part.id + "_5", part.getURLByProfile(5).url);
		}
	}
}
