/*
 * Runs the player screen's on-screen controls: it binds the controller views, routes button
 * clicks, turns touch gestures into volume, brightness or seek changes, and reacts to player
 * events. Clicks go through onClick into helpers for episode navigation, quality switching,
 * casting, downloading and audio effects. Gestures pass through GestureController to
 * gestureListener. The listeners registered in setMediaPlayer drive the buffering display and the
 * watch statistics that onVideoEnd reports. The shared fields currentItem, dlnaDevice (non-null
 * while casting), locked and uiHidden steer most branches. setMediaPlayer has to run before any
 * method that touches mediaPlayer.
 */
package com.alnolia.phone.player.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.audio.VolumeController;
import com.alnolia.log.Logger;
import com.alnolia.media.MediaPlayerBase;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Episode.Part.URL;
import com.alnolia.phone.detail.VideoDownloader;
import com.alnolia.phone.dlna.DeviceSelector;
import com.alnolia.phone.remote.playback.BaseRemotePlayer;
import com.alnolia.phone.download.DownloadUtils;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.player.EpisodePlayable;
import com.alnolia.phone.player.PlayerActivity;
import com.alnolia.phone.player.PlaySource;
import com.alnolia.phone.player.PlaySourceProvider;
import com.alnolia.phone.player.ProfileSelector;
import com.alnolia.phone.statistics.ReportSender;
import com.alnolia.phone.statistics.VvStatistics;
import com.alnolia.phone.user.AccountManager;
import com.alnolia.phone.util.DeviceUtils;
import com.alnolia.phone.util.PreferenceStore;
import com.alnolia.phone.util.ScreenMetrics;
import com.alnolia.widget.GLSurfaceVideoView;
import com.alnolia.widget.MediaControllerView;
import com.alnolia.widget.SeekBarWidget;
import com.alnolia.widget.VideoView;
import com.xunlei.kankan.vivo.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.fourthline.cling.model.meta.Device;

/**
 * Serves as the click listener for the buttons that bindViews wires with this, and as the callback
 * that VideoDownloader reports to through onResult.
 */
@SuppressLint("ViewConstructor")
public class MediaControllerWidget extends MediaControllerView implements
        View.OnClickListener, VideoDownloader.DownloadListener {

    private ImageButton backButton;
    private ImageButton downloadButton;
    private ImageButton prevButton;
    private ImageButton pauseButton;
    private ImageButton nextButton;
    private ImageButton qualityButton;
    private ImageButton muteButton;
    private ImageButton dlnaButton;
    private TextView titleView;
    private DLNAVoiceWidget dlnaVoiceWidget;
    /**
     * Source of the episodes; playNextEpisode and playPreviousEpisode replace currentItem with
     * what it returns when they move between episodes.
     */
    private PlaySourceProvider playlist;
    private ViewGroup topPanel;
    private ViewGroup controlBar;
    private ViewGroup bufferingView;
    private TextView progressTips;
    private View layerView;
    /**
     * Overlay that shows seek progress during a horizontal drag; attachGestureViews moves it into
     * the activity's root container.
     */
    private VideoGestureSeekWidget seekGestureWidget;
    private SeekBarWidget seekBarWidget;
    /**
     * Row of per-profile quality buttons built by updateQualityButtons; bindViews hides it and
     * showDlnaButton shows it, so it is only seen in cast mode.
     */
    private LinearLayout qualityContainer;

    private ImageButton lockButton;

    private TimePowerWidget timePowerWidget;

    private final Logger logger = Logger.getLogger(MediaControllerWidget.class);

    /**
     * Built on the first showQualityDialog call and reused after that, so its choices come from
     * the item that was current when it was first built.
     */
    private Dialog qualityDialog = null;
    /**
     * Records whether playback was running when the quality dialog was opened; the dialog's
     * dismiss listener restarts playback only when this is true.
     */
    private boolean resumeAfterDialog = false;
    /**
     * Item being played; the constructor takes it from the playlist, and episode navigation
     * replaces it.
     */
    private PlaySource currentItem;
    private PlayerActivity activity;
    /**
     * Set by setMediaPlayer; most methods here dereference it without a null check, so that call
     * must come first.
     */
    private VideoPlayerControl mediaPlayer;
    /**
     * True while the screen lock is on; taps and scrolls then only bring back the lock button, and
     * the top panel and control bar stay hidden.
     */
    private boolean locked = false;

    /**
     * Current gesture: 0 none, 1 volume, 2 brightness, 3 seek. onScroll keeps a drag in its first
     * mode, and onTouchEvent resets the value to 0 on release.
     */
    private int gestureMode = 0;

    private ProgressDialog progressDialog;

    /**
     * Non-null while casting; set in startDlnaCast and cleared on completion. Hiding, buffering
     * display, volume keys and download visibility all branch on it.
     */
    private Device dlnaDevice;

    /**
     * Duration taken from the local player just before casting starts; setMediaListener hands it
     * to a BaseRemotePlayer.
     */
    private int mediaDuration;

    private PreferenceStore preferences;

    /**
     * Set by playUrl so that the first buffering update after a new URL is dropped;
     * bufferingUpdateListener clears it.
     */
    private boolean skipBufferingUpdate;

    private static final int CONTROL_BAR_HIDE_DELAY = 800;

    /**
     * Delay in ms before the system bars are hidden after hideControls fades the panels out.
     */
    private final int controlsHideDelay = CONTROL_BAR_HIDE_DELAY;

    /**
     * Longer delay in ms, used when system UI visibility changes in web play mode.
     */
    private final int longHideDelay = 4000;

    /**
     * True only on API 14+ devices where hasNavigationBar found a navigation bar;
     * enterImmersiveMode and scheduleUiHide do nothing without it.
     */
    private boolean navigationHideSupported  = false;

    /**
     * Hand-off flag between enterImmersiveMode, which sets it, and scheduleUiHide, which clears it
     * and posts the full hide. The result is one hide per show.
     */
    private boolean uiHidden = false;

    private ImageButton hifiButton;
    private ImageButton dtsButton;
    private ImageButton srsButton;
    private ImageButton lefteyeButton;

    private GestureController gestureHandler;
    private VoiceLightWidget voiceLightWidget ;

    private View gestureGuideView;
    private ImageButton gestureStartButton;

    /**
     * Last "screen locked" toast; it is cancelled before a new one is shown or the lock changes,
     * so toasts do not pile up.
     */
    private Toast lockToast;

    /**
     * Outside listener that receives buffering updates instead of this view while in web play
     * mode.
     */
    private MediaPlayerBase.OnPlaybackBufferingUpdateListener bufferingListener;

    /**
     * Captures the item and preferences, restores the saved brightness and sets up gesture
     * handling. When a navigation bar is present, it also fixes the layout width and starts
     * listening for system UI changes.
     */
    @SuppressLint("NewApi")
    public MediaControllerWidget(PlayerActivity activity,
            PlaySourceProvider playlist, View hotspot) {
        super(activity, R.layout.extended_media_controller_layout, hotspot);
        screenWidth = ScreenMetrics.getScreenWidth(activity);

        this.activity = activity;
        this.playlist = playlist;
        this.currentItem = playlist.getCurrent();
        preferences = PreferenceStore.getInstance(activity);
        float brightness = preferences.getScreenBrightness();
        // A stored brightness of 0 counts as "never set", so the window keeps its default
        // brightness.
        if (brightness != 0) {
            voiceLightWidget.adjustBrightness(brightness, activity.getWindow());
        }

        gestureHandler = new GestureController(activity, gestureListener);

        // The system UI visibility flags and listener used by createPopupWindow need API 14, so
        // older devices never enter the navigation-hide path.
        if (Build.VERSION.SDK_INT >= 14) {
            if (hasNavigationBar(activity)) {
                navigationHideSupported = true;
                createPopupWindow();
            }
        }

    }

    /**
     * Flips the effect by broadcasting the opposite of the activity's current HPX state, then
     * refreshes the DTS button icon from that state.
     */
    @TargetApi(9)
    private void toggleHpxEffect() {
        Intent intent = new Intent("com.vivo.audiofx.hpx.enable");
        intent.putExtra("android.media.extra.PACKAGE_NAME", activity.getPackageName());
        intent.putExtra("state", !activity.isHpxEnabled());
        activity.sendBroadcast(intent);
        updateDtsIcon();
    }

    /**
     * Broadcasts a command tied to this app's package and audio session. The key is "NONE" when
     * SRS is on and "SRS" when it is off, so each press toggles it.
     */
    private void toggleSrsMode() {
        Intent intent = new Intent("com.vivo.audiofx.cmd.set");
        intent.putExtra("android.media.extra.PACKAGE_NAME", activity.getPackageName());
        intent.putExtra("android.media.extra.AUDIO_SESSION",
                activity.getAudioSession());
        boolean enabled = activity.isSrsEnabled();
        intent.putExtra("key", enabled ? "NONE" : "SRS");
        activity.sendBroadcast(intent);
        updateSrsIcon();
    }

    /**
     * Switches the activity between its normal and GL video views, then refreshes the icon from
     * the new isGlMode value.
     */
    private void switchLeftEyeMode() {
        activity.toggleGlView();
        updateLeftEyeIcon();
    }

    /**
     * Shared by the buttons that updateQualityButtons creates. Each button's tag holds its profile
     * number as a string, which is parsed back here. A tag that does not parse is ignored.
     */
    private final OnClickListener qualityClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                int profile = Integer.parseInt((String) v.getTag());
                switchQuality(profile);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Rebuilds the cast-mode quality row from scratch. URLs are sorted by ascending profile, and
     * one button is made for each URL with a profile from 1 to 5. Items that are not episodes get
     * no row at all.
     */
    private void updateQualityButtons() {
        if (currentItem instanceof EpisodePlayable) {
            qualityContainer.removeAllViews();
            List<URL> urls = ((EpisodePlayable) currentItem).getUrls();
            if (urls.size() > 1) {
                // Sorts the episode's own URL list in place, so later callers of getUrls see it in
                // profile order. For example, profiles 4, 1, 3 come out as 1, 3, 4.
                Collections.sort(urls, new Comparator<URL>() {
                    private int compareProfiles(URL o1, URL o2) {
                        if (o1.profile == o2.profile) {
                            return 0;
                        } else if (o1.profile < o2.profile) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }

                    @Override
                    public int compare(URL o1, URL o2) {
                        return compareProfiles(o1, o2);
                    }
                });
            }
            int size = urls.size();
            URL url;
            for (int i = 0; i < size; i++) {

                // Every button gets a 33 px right margin except the one built from the final list
                // entry, which leaves no gap after the row.
                boolean isLastItem = i == size - 1;

                url = urls.get(i);
                if (url != null) {
                    // Profiles outside 1..5 have no drawable and are skipped; their list slot
                    // still counts toward the last-item test.
                    if (url.profile > 5 || url.profile < 1) {
                        continue;
                    }
                    switch (url.profile) {
                        case 1:
                            ImageButton smooth = new ImageButton(activity);
                            smooth.setTag(String.valueOf(1));
                            smooth.setOnClickListener(qualityClickListener);
                            smooth.setBackgroundResource(R.drawable.media_player_quality_smooth_selector);

                            if (!isLastItem) {
                                LinearLayout.LayoutParams smoothLayout = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                smoothLayout.setMargins(0, 0, 33, 0);
                                smooth.setLayoutParams(smoothLayout);
                            }
                            qualityContainer.addView(smooth);
                            break;
                        case 2:
                            ImageButton base = new ImageButton(activity);
                            base.setTag(String.valueOf(2));
                            base.setOnClickListener(qualityClickListener);
                            base.setBackgroundResource(R.drawable.media_player_quality_base_selector);

                            if (!isLastItem) {
                                LinearLayout.LayoutParams baseLayout = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                baseLayout.setMargins(0, 0, 33, 0);
                                base.setLayoutParams(baseLayout);
                            }
                            qualityContainer.addView(base);
                            break;
                        case 3:
                            ImageButton high = new ImageButton(activity);
                            high.setTag(String.valueOf(3));
                            high.setOnClickListener(qualityClickListener);
                            high.setBackgroundResource(R.drawable.media_player_quality_high_selector);

                            if (!isLastItem) {
                                LinearLayout.LayoutParams highLayout = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                highLayout.setMargins(0, 0, 33, 0);
                                high.setLayoutParams(highLayout);
                            }
                            qualityContainer.addView(high);
                            break;
                        case 4:
                            ImageButton fhd = new ImageButton(activity);
                            fhd.setTag(String.valueOf(4));
                            fhd.setOnClickListener(qualityClickListener);
                            fhd.setBackgroundResource(R.drawable.media_player_quality_fhd_selector);

                            if (!isLastItem) {
                                LinearLayout.LayoutParams fhdLayout = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                fhdLayout.setMargins(0, 0, 33, 0);
                                fhd.setLayoutParams(fhdLayout);
                            }
                            qualityContainer.addView(fhd);
                            break;
                        case 5:
                            ImageButton bluelight = new ImageButton(activity);
                            bluelight.setTag(String.valueOf(5));
                            bluelight.setOnClickListener(qualityClickListener);
                            bluelight.setBackgroundResource(R.drawable.media_player_quality_blue_selector);

                            if (!isLastItem) {
                                LinearLayout.LayoutParams blueLayout = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                blueLayout.setMargins(0, 0, 33, 0);
                                bluelight.setLayoutParams(blueLayout);
                            }

                            qualityContainer.addView(bluelight);
                            break;
                    }
                }
            }
        } else {
            // Non-episode items cannot switch quality, so the row stays hidden.
            qualityContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Starts casting. Without Wi-Fi it only shows a toast. Otherwise it pauses local playback and
     * opens the device picker. Choosing a device moves the current stream and position to it, and
     * cancelling resumes local playback.
     */
    private void startDlnaCast() {
        if (DeviceUtils.isWifiConnected(activity)) {
            // Captured before the pause, so a cancelled selection resumes only what was playing
            // before.
            final boolean wasPlaying = mediaPlayer.isPlaying();
            if (wasPlaying) {
                mediaPlayer.pause();
                // Re-showing the controller keeps it on screen while paused instead of letting it
                // time out behind the picker.
                if (isShowing()) {
                    showDefault();
                }
            }
            DeviceSelector.getInstance().show(activity, new DeviceSelector.DeviceSelectedListener() {

                @Override
                public void onDeviceSelected(Device device) {
                    if (device != null) {
                        // Read while the local player still has the stream, because the remote
                        // player may not know the duration. setMediaListener passes this value on.
                        mediaDuration = mediaPlayer.getDuration();
                        dlnaDevice = device;
                        activity.showLoadingAndPending();
                        hide();
                        // Switches the layout to cast mode before the quality row is rebuilt and
                        // the remote session starts.
                        showDlnaButton();
                        updateQualityButtons();
                        activity.startDlna(device);
                        String movieUrl = null;
                        // Items with several profiles cast the URL of the selected profile; other
                        // items use their single URL.
                        if (currentItem.hasSeveralProfiles()) {
                            int profile = currentItem.getProfile();
                            movieUrl = currentItem.getUrlByProfile(profile);
                        } else {
                            movieUrl = currentItem.getUrl();
                        }
                        // URLs containing this host are rewritten through MediaServerManager, and
                        // the resulting URI is what gets played. switchQuality and playUrl apply
                        // the same rewrite.
                        if (movieUrl.contains("pubnet.media.example")) {
                            movieUrl = MediaServerManager.getInstance().getUriForPath(movieUrl)
                                    .toString();
                        }
                        // The local position is read before the new path is set, then seeked to
                        // after start, so the cast resumes where local playback stopped.
                        int progress = mediaPlayer.getCurrentPosition();
                        if (!activity.isGlMode()) {
                            activity.getVideoView().setVideoPath(movieUrl);
                            activity.getVideoView().start();
                            activity.getVideoView().seekTo(progress);
                        } else {
                            activity.getGlVideoView().setVideoPath(movieUrl);
                            activity.getGlVideoView().start();
                            activity.getGlVideoView().seekTo(progress);
                        }
                    } else {
                        // A null device means the picker was dismissed; playback and the
                        // controller are restored only if they were playing before.
                        if (wasPlaying) {
                            mediaPlayer.start();
                            if (isShowing()) {
                                showDefault();
                            }
                        }
                    }
                }
            });
        } else {
            Toast.makeText(activity, "请先开启WLAN", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the single-choice quality dialog. Opening it records whether to resume playback, and
     * closing it resumes when needed. Picking an entry switches quality through switchQuality. For
     * items that are not episodes no dialog is built, so nothing appears.
     */
    @TargetApi(11)
    private void showQualityDialog() {
        // Refreshed on every call, including when the cached dialog is reused.
        resumeAfterDialog = mediaPlayer.isPlaying();

        // The dialog is built only once. Later calls just show it again unless it is already
        // showing.
        if (qualityDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    R.style.Theme_KankanDialog);

            if (currentItem instanceof EpisodePlayable) {
                final EpisodePlayable epi = (EpisodePlayable) currentItem;
                final ProfileSelector selector = new ProfileSelector(getContext(),
                        epi.getUrls());

                qualityDialog = builder
                        .setTitle(R.string.please_select_quality)
                        .setSingleChoiceItems(selector.getProfileNamesWithoutBlue(),
                                selector.indexOfPlaySource(epi),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Dismissing first fires the dismiss listener, which may
                                        // restart the player before switchQuality pauses and
                                        // reloads it.
                                        dialog.dismiss();
                                        URL url = selector.getUrlAt(which);
                                        switchQuality(url.profile);
                                    }
                                }).create();
                qualityDialog.setCanceledOnTouchOutside(true);
                // Runs on every close, whether by selection, back or outside touch, so playback
                // resumes whichever way the dialog goes away.
                qualityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (resumeAfterDialog) {
                            mediaPlayer.start();
                        }
                    }
                });
                qualityDialog.show();
                // Window attributes are copied and changed after show(), because the dialog window
                // only has its final attributes once shown. The size is set in pixels: 1200 wide,
                // and 980 tall when there are more than three profile names.
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(qualityDialog.getWindow().getAttributes());
                params.width = 1200;
                if (selector.getProfileNames().length > 3) {
                    params.height = 980;
                }
                qualityDialog.getWindow().setAttributes(params);
            }
        } else {
            if (!qualityDialog.isShowing()) {
                qualityDialog.show();
            }
        }
    }

    /**
     * Called after each new URL starts, so the first buffering report of the new stream does not
     * flash the buffering view.
     */
    private void markSkipBufferingUpdate() {
        skipBufferingUpdate = true;
    }

    /**
     * Profile 5 is played through the profile 4 URL; the stored profile is not changed. An item
     * with a next part plays that part. Otherwise the playlist's next episode is loaded when
     * hasNextEpisode() is true. updateButtons enables the next button on the same two
     * conditions.
     */
    private void playNextEpisode() {
        int profile = currentItem.getProfile();

        if (profile == 5) {
            profile = 4;
        }

        if (currentItem.hasNextPart()) {
            currentItem.moveToNextPart();
            playUrl(currentItem.getUrlByProfile(profile));
        } else if (playlist != null && playlist.hasNextEpisode()) {
            currentItem = playlist.moveToNextEpisode();
            String url = currentItem.getUrlByProfile(profile);
            // Only one fallback is tried: profile 3 with no URL tries 2, and profile 5, already
            // mapped to 4, tries 3. A profile of 0 tries 1. If the fallback is also null, playUrl
            // exits the player.
            if (url == null) {
                if (profile > 0) {
                    url = currentItem.getUrlByProfile(--profile);
                } else {
                    url = currentItem.getUrlByProfile(++profile);
                }
            }
            playUrl(url);

        } else {
            Toast.makeText(getContext(), "没有下一集了", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An item with a previous part plays that part; otherwise moveToPreviousEpisode() is used when
     * hasPreviousEpisode() is true. No fallback profile is tried, so a null URL exits the player through playUrl.
     * updateButtons uses the same two conditions for the previous button.
     */
    private void playPreviousEpisode() {
        int profile = currentItem.getProfile();

        if (profile == 5) {
            profile = 4;
        }

        if (currentItem.hasPreviousPart()) {
            currentItem.moveToPreviousPart();
            playUrl(currentItem.getUrlByProfile(profile));
        } else if (playlist != null && playlist.hasPreviousEpisode()) {
            currentItem = playlist.moveToPreviousEpisode();
            playUrl(currentItem.getUrlByProfile(profile));

        } else {
            Toast.makeText(getContext(), "没有上一集了", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Syncs button state with the current item and playlist; showDefault calls it each time the
     * unlocked controller is shown.
     */
    public void updateButtons() {
        if (prevButton != null) {
            if (playlist.hasPreviousEpisode() || currentItem.hasPreviousPart()) {
                prevButton.setEnabled(true);
            } else {
                prevButton.setEnabled(false);
            }
        }

        if (nextButton != null) {
            if (playlist.hasNextEpisode() || currentItem.hasNextPart()) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
        }

        if (qualityButton != null) {
            // Quality switching is offered only when the item has more than one profile.
            if (currentItem == null || !currentItem.hasSeveralProfiles()) {
                qualityButton.setEnabled(false);
            } else {
                qualityButton.setEnabled(true);
            }
        }

        if (downloadButton != null) {
            // Download is hidden while casting or with no item, and shown only for isDownloadable() items.
            // This method only ever disables it; startDownload and onResult decide when it is
            // enabled again.
            if (currentItem == null || dlnaDevice != null) {
                downloadButton.setVisibility(View.GONE);
            } else {
                if (currentItem.isDownloadable()) {
                    downloadButton.setVisibility(View.VISIBLE);
                    // A cached item gets its download button disabled; hasDownloadTask checks the
                    // cache state.
                    if (currentItem != null && hasDownloadTask(currentItem)) {
                        downloadButton.setEnabled(false);
                    }
                } else {
                    downloadButton.setVisibility(View.GONE);
                }
            }
        }

        // The DTS button is shown only while the activity reports DTS as available.
        if (dtsButton != null) {
            if (activity.isDtsEnabled()) {
                dtsButton.setVisibility(View.VISIBLE);
            } else {
                dtsButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only isDownloadable() items can be downloaded, and an already cached item gets a toast instead. The
     * work runs after the mobile network check. When profile 5 exists and external storage is
     * mounted, the download is authorised through VideoDownloader and finished in onResult.
     * Otherwise a task is added directly for the current play URL.
     */
    private void startDownload() {
        if (currentItem.isDownloadable()) {
            if (!hasDownloadTask(currentItem)) {
                MobileDataTipManager.getInstance().checkMobileNetwork(activity, new Runnable() {
                    @Override
                    public void run() {
                        PreferenceStore.getInstance(activity).setDownloadGoOn(true);
                        EpisodePlayable item = (EpisodePlayable) currentItem;
                        String playbackUrl = DownloadUtils.getDownloadFileName(item);
                        String videoUrl = item.getPlayUrl();
                        List<URL> urls = item.getUrls();
                        ProfileSelector selector = new ProfileSelector(activity, urls);
                        if (selector.hasProfile(5)) {
                            if (DeviceUtils.isExternalStorageMounted()) {
                                try {
                                    showAuthProgress();
                                    // The video id of the profile 5 URL is passed to DataProxy to
                                    // build the charge URL that VideoDownloader authorises
                                    // against.
                                    int vid = item.getPart().getURLByProfile(5).videoid;
                                    VideoDownloader vDownloader = new VideoDownloader(
                                            activity.getApplicationContext());
                                    vDownloader.setListener(MediaControllerWidget.this);
                                    vDownloader.startDownload(
                                            playbackUrl,
                                            DataProxy.getInstance().getBlueMovieChargeUrl(
                                                    activity.getApplicationContext(),
                                                    AccountManager.getInstance().getCurrentUser(),
                                                    vid));

                                } catch (Exception e) {
                                }
                            }
                        } else {
                            int status = DownloadUtils.addDownloadTask(
                                    activity.getApplicationContext(),
                                    playbackUrl,
                                    videoUrl,
                                    activity.getIntent().getIntExtra(
                                            "movie_is_dts", 0));
                            // A status of 0 disables the button so the same task cannot be added
                            // twice; any other status leaves it enabled for a retry.
                            if (status == 0) {
                                downloadButton.setEnabled(false);
                            } else {
                                downloadButton.setEnabled(true);
                            }
                        }

                    }
                });
            } else {
                DeviceUtils.showToast(activity, "任务已存在", Toast.LENGTH_SHORT);
            }
        } else {
            DeviceUtils.showToast(activity,
                    getContext().getString(R.string.tips_unsupport_download),
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Builds the title from the current item and appends a fixed suffix when the playlist is
     * single. The text is parsed as HTML, so markup in titles is rendered. An empty title leaves
     * the old text in place.
     */
    private void updateTitle() {
        String title = currentItem.getTitle();
        if (playlist.isSingle()) {
            title = title + " 试看";
        }
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(Html.fromHtml(title));
        }
    }

    /**
     * In cast mode every profile button is first reset to its normal selector, then the current
     * profile's button gets its pressed image. Outside cast mode only the single quality button's
     * image changes.
     */
    private void updateQualityIcons() {
        if (dlnaDevice != null) {

            ImageButton smooth = (ImageButton) qualityContainer.findViewWithTag(String
                    .valueOf(1));
            if (smooth != null) {
                smooth.setBackgroundResource(R.drawable.media_player_quality_smooth_selector);
            }

            ImageButton base = (ImageButton) qualityContainer.findViewWithTag(String
                    .valueOf(2));
            if (base != null) {
                base.setBackgroundResource(R.drawable.media_player_quality_base_selector);
            }

            ImageButton high = (ImageButton) qualityContainer.findViewWithTag(String
                    .valueOf(3));
            if (high != null) {
                high.setBackgroundResource(R.drawable.media_player_quality_high_selector);
            }

            ImageButton fhd = (ImageButton) qualityContainer.findViewWithTag(String
                    .valueOf(4));
            if (fhd != null) {
                fhd.setBackgroundResource(R.drawable.media_player_quality_fhd_selector);
            }

            ImageButton bluelight = (ImageButton) qualityContainer.findViewWithTag(String
                    .valueOf(5));
            if (bluelight != null) {
                bluelight.setBackgroundResource(R.drawable.media_player_quality_blue_selector);
            }
        }
        // The same switch picks the highlight both for cast mode and for the local quality button.
        switch (currentItem.getProfile()) {
            case 1:
                if (dlnaDevice != null) {
                    ImageButton smooth = (ImageButton) qualityContainer.findViewWithTag(String
                            .valueOf(1));
                    if (smooth != null) {
                        smooth.setBackgroundResource(R.drawable.media_player_smooth_press);
                    }
                } else {
                    qualityButton
                            .setImageResource(R.drawable.media_player_quality_smooth_selector);
                }

                break;
            case 2:
                if (dlnaDevice != null) {
                    ImageButton base = (ImageButton) qualityContainer.findViewWithTag(String
                            .valueOf(2));
                    if (base != null) {
                        base.setBackgroundResource(R.drawable.media_player_base_press);
                    }
                } else {
                    qualityButton.setImageResource(R.drawable.media_player_quality_base_selector);
                }
                break;
            case 3:
                if (dlnaDevice != null) {
                    ImageButton high = (ImageButton) qualityContainer.findViewWithTag(String
                            .valueOf(3));
                    if (high != null) {
                        high.setBackgroundResource(R.drawable.media_player_high_press);
                    }
                } else {
                    qualityButton.setImageResource(R.drawable.media_player_quality_high_selector);
                }
                break;
            // Profile 5 shares profile 4's highlight, matching playback, which plays profile 5
            // through the profile 4 URL.
            case 4:
            case 5:
                if (dlnaDevice != null) {
                    ImageButton fhd = (ImageButton) qualityContainer.findViewWithTag(String
                            .valueOf(4));
                    if (fhd != null) {
                        fhd.setBackgroundResource(R.drawable.media_player_fhd_press);
                    }
                } else {
                    qualityButton.setImageResource(R.drawable.media_player_quality_fhd_selector);
                }
                break;
            // Any other profile leaves the icons alone; for items of type 1 it also hides the
            // quality button.
            default:
                if (currentItem.getType() == 1) {
                    qualityButton.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Fades the top panel, control bar and (unless locked) lock button out over 200 ms, then makes
     * them INVISIBLE so areControlsHidden can detect the state. When locked, the lock button is
     * neither animated nor hidden. Afterwards the system bars are scheduled to hide.
     */
    private void hideControls() {
        if (dlnaDevice == null || activity.isWebPlayMode()) {
            AlphaAnimation ani = new AlphaAnimation(1.0f, 0.0f);
            ani.setDuration(200L);
            ani.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    topPanel.setVisibility(View.INVISIBLE);
                    controlBar.setVisibility(View.INVISIBLE);
                    if (!locked) {
                        lockButton.setVisibility(View.INVISIBLE);
                    }
                }
            });
            topPanel.startAnimation(ani);
            controlBar.startAnimation(ani);
            if (!locked) {
                lockButton.startAnimation(ani);
            }
            // Has an effect only if enterImmersiveMode set uiHidden earlier; the bars then hide
            // 800 ms after the fade starts.
            scheduleUiHide(controlsHideDelay);
        }
    }

    /**
     * Fades the controls back in over 200 ms. While locked, only the lock button is animated and
     * made visible, so the other panels stay hidden. The layout then goes into immersive mode.
     */
    private void showControls() {
        if (dlnaDevice == null || !activity.isWebPlayMode()) {
            AlphaAnimation ani = new AlphaAnimation(0f, 1f);
            ani.setDuration(200L);
            ani.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!locked) {
                        topPanel.setVisibility(View.VISIBLE);
                        controlBar.setVisibility(View.VISIBLE);
                    }
                    lockButton.setVisibility(View.VISIBLE);
                }
            });
            if (!locked) {
                topPanel.startAnimation(ani);
                controlBar.startAnimation(ani);
            }
            lockButton.startAnimation(ani);
            enterImmersiveMode();
        }
    }

    /**
     * True only when all three views are INVISIBLE. Views set to GONE elsewhere, such as the lock
     * button in cast mode, do not count as hidden here.
     */
    private boolean areControlsHidden() {
        return topPanel.getVisibility() == View.INVISIBLE
                && controlBar.getVisibility() == View.INVISIBLE
                && lockButton.getVisibility() == View.INVISIBLE;
    }

    /**
     * Used on a tap while locked and showing: the pending lock toast is dropped, the lock button
     * hidden and the controller hidden too.
     */
    private void hideLockButton() {
        if (lockToast != null) {
            lockToast.cancel();
        }
        lockButton.setVisibility(View.INVISIBLE);
        hide();
    }

    private void resetSeekPosition() {
        seekPosition = 0;
    }

    /**
     * Per-play watch statistics, reset by onVideoStart and reported by onVideoEnd.
     */
    private long videoStartTime;
    private long bufferingDuration;
    private int bufferCount;

    /**
     * Marks the start of a watch period with uptime, which ignores wall-clock changes, and clears
     * the buffering counters.
     */
    private void onVideoStart() {
        logger.debug("video start. position={}", mediaPlayer.getCurrentPosition());
        videoStartTime = SystemClock.uptimeMillis();
        bufferingDuration = 0;
        bufferCount = 0;
    }

    /**
     * Reports watch statistics for the period since onVideoStart, but only when the launching
     * intent carried a non-empty "referer" extra. switchQuality, playUrl and surface destruction
     * all call it, so each of those ends a period.
     */
    private void onVideoEnd() {
        logger.debug("video end.");

        String referer = activity.getIntent().getStringExtra("referer");

        if (!TextUtils.isEmpty(referer)) {
            long watchStart = videoStartTime;
            long watchEnd = SystemClock.uptimeMillis();
            long duration = watchEnd - watchStart;
            // Milliseconds to whole seconds, truncated: 95,400 ms gives 95. A non-positive
            // difference reports 0.
            long watchDuration = duration > 0 ? duration / 1000 : 0;

            int refererCode;

            // Base code from the playlist shape: single gives 1, non-empty gives 0, empty gives 2.
            // The referer values "104" and "105" then override it with 3 and 4.
            if (playlist.isSingle()) {
                refererCode = 1;
            } else if (!playlist.isEmpty()) {
                refererCode = 0;
            } else {
                refererCode = 2;
            }

            if (referer.equals("104")) {
                refererCode = 3;
            } else if (referer.equals("105")) {
                refererCode = 4;
            }
            int demandId = 0;
            if (currentItem instanceof EpisodePlayable) {
                demandId = ((EpisodePlayable) currentItem).getListId();
            }
            VvStatistics vvStatistics = new VvStatistics(activity, referer, refererCode,
                    watchDuration, bufferingDuration / 1000, bufferCount, demandId);
            ReportSender.getInstance().report(vvStatistics);
        }
    }

    /**
     * One listener is shared by this view and both video views, since any of them may receive
     * system UI changes. It needs API 14 or higher.
     */
    @SuppressLint("NewApi")
    private void registerSystemUiListener() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            OnSystemUiVisibilityChangeListener listener = new OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // In web play mode, any change re-arms the bar hide with the long delay and
                    // never shows the controls.
                    if (activity.isWebPlayMode()) {
                        uiHidden = true;
                        scheduleUiHide(longHideDelay);
                        return;
                    }
                    // A value of 0 means the system bars came back; the controls are brought back
                    // too unless they are already fully shown.
                    if (visibility == 0) {
                        if (!isShowing() || topPanel.getVisibility() != View.VISIBLE) {
                            showControls();
                            showDefault();
                        }
                    }
                }
            };
            setOnSystemUiVisibilityChangeListener(listener);
            activity.getVideoView().setOnSystemUiVisibilityChangeListener(listener);
            activity.getGlVideoView().setOnSystemUiVisibilityChangeListener(listener);
        }
    }

    /**
     * Marks the UI as ready to hide and asks for a layout that stays stable when the navigation
     * bar hides. scheduleUiHide later does the actual hiding. The early return makes repeated
     * calls harmless until scheduleUiHide clears the flag.
     */
    @SuppressLint("NewApi")
    private void enterImmersiveMode() {
        if (!navigationHideSupported || uiHidden) {
            return;
        }
        uiHidden = true;
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 14) {
            activity.getVideoView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            activity.getGlVideoView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Shows a modal, non-cancellable wait dialog while the profile 5 download is authorised;
     * onResult dismisses it. The dialog is created once and reused.
     */
    private void showAuthProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity, R.style.Theme_KankanDialog);
        }
        progressDialog.setProgressDrawable(this.getResources().getDrawable(
                R.drawable.media_player_waiting_bg));
        progressDialog.setMessage("正在认证下载， 请稍候...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * App-visible width from ScreenMetrics, used to turn horizontal drag pixels into milliseconds
     * in seekByGesture.
     */
    private int screenWidth;

    /**
     * Width of the app's display area in pixels, which leaves out space taken by a navigation bar.
     */
    @SuppressLint("NewApi")
    public static int getScreenWidth(Activity context) {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    // An unknown real width counts as having a navigation bar.
    public static boolean hasNavigationBar(Activity context) {
        int realwidth = getRealScreenWidth(context);
        // A real width of 1920 against an app width of 1794 means a bar takes space, so the result
        // is true. A reflection failure gives 0, which also yields true.
        return (realwidth <= 0 || realwidth > getScreenWidth(context));
    }

    /**
     * Calls Display.getRealMetrics through reflection and returns the full physical width. Any
     * failure is logged and 0 is returned.
     */
    public static int getRealScreenWidth(Activity context) {
        int width = 0;
        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        try {
            Class.forName("android.view.Display").getMethod("getRealMetrics", DisplayMetrics.class)
                    .invoke(display, realDisplayMetrics);
            width = realDisplayMetrics.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return width;
    }

    /**
     * Shows "(42%)"-style progress. Below 100 the buffering view is shown and bufferReady is
     * false; 100 hides the view and sets bufferReady.
     */
    private void updateBufferingProgress(int percent) {
        progressTips.setText("缓冲中... (" + percent + "%)");
        if (percent < 100) {
            bufferReady = false;
            bufferingView.setVisibility(View.VISIBLE);
        } else {
            bufferReady = true;
            bufferingView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the target is already the current profile. Otherwise it saves the choice,
     * reloads the stream at the new profile from the same position and restarts the watch
     * statistics.
     */
    private void switchQuality(int target) {
        if (target != currentItem.getProfile()) {
            preferences.setPlayProfile(target);
            currentItem.setProfile(target);
            bufferingView.setVisibility(View.GONE);
            updateQualityIcons();
            mediaPlayer.pause();
            // The position is read after the pause and before release, since release discards the
            // player state the position comes from.
            int pos = mediaPlayer.getCurrentPosition();
            mediaPlayer.release();
            // The old stream's statistics are reported before the reload, so buffering counts do
            // not mix across qualities.
            onVideoEnd();
            // The stored profile stays 5 for icons and preferences, but playback uses the profile
            // 4 URL.
            if (target == 5) {
                target = 4;
            }
            String videoUrl = currentItem.getUrlByProfile(target);
            if (videoUrl.contains("pubnet.media.example")) {
                videoUrl = MediaServerManager.getInstance().getUriForPath(videoUrl).toString();
            }
            mediaPlayer.setVideoPath(videoUrl);
            mediaPlayer.start();
            mediaPlayer.seekTo(pos);
            onVideoStart();
            if (dlnaDevice != null) {
                activity.showLoadingAndPending();
            }
            hide();
            activity.showQualityChange();
        }
    }

    /**
     * Moves the buffering view from wherever it sits into the activity's root container. A view
     * can have only one parent, so it is removed first; adding it while still attached would
     * throw.
     */
    private void attachBufferingView() {
        ViewGroup rootView = activity.getRootContainer();
        ViewGroup currentParent = (ViewGroup) bufferingView.getParent();
        if (currentParent != null) {
            currentParent.removeView(bufferingView);
        }
        if (rootView != null) {
            rootView.addView(bufferingView);
        }
    }

    /**
     * Moves the layer view and the seek overlay into the root container in that order, so the seek
     * overlay is drawn above the layer. Each is detached from its old parent first.
     */
    private void attachGestureViews() {
        ViewGroup rootView = activity.getRootContainer();
        ViewGroup currentParent = (ViewGroup) layerView.getParent();
        if (currentParent != null) {
            currentParent.removeView(layerView);
        }
        if (rootView != null) {
            rootView.addView(layerView);
        }

        ViewGroup seekParent = (ViewGroup) seekGestureWidget.getParent();
        if (seekParent != null) {
            seekParent.removeView(seekGestureWidget);
        }
        if (rootView != null) {
            rootView.addView(seekGestureWidget);
        }
    }

    /**
     * The seek bar anchors itself to the root container; the attach helpers run after the base
     * class has taken the anchor.
     */
    private void attachSeekBar() {
        ViewGroup rootView = activity.getRootContainer();
        seekBarWidget.setAnchorView(rootView);
    }

    /**
     * Saves the guide as read and resumes the playback that showGestureGuide paused.
     */
    private void dismissGestureGuide() {
        preferences.setGestureGuide("readed");
        mediaPlayer.start();
        gestureGuideView.setVisibility(View.GONE);
        showDefault();
    }

    /**
     * Toggles the system HiFi setting for video and broadcasts the change. Turning it on is
     * refused with a toast when the battery is low. Without a headset it is still turned on, with
     * a toast asking for one.
     */
    private void toggleHifi() {
        boolean enabled = Settings.System.getInt(activity.getContentResolver(),
                "hifi_settings_video", 0) == 1;
        if (enabled) {
            Settings.System.putInt(activity.getContentResolver(),
                    "hifi_settings_video", 0);
            updateHifiIcon(true);
            Intent intent = new Intent("com.vivo.action.HIFI_APP_STATE_CHANGED");
            activity.sendBroadcast(intent);
        } else {
            if (activity.isBatteryLow()) {
                DeviceUtils.showToast(activity, R.string.media_player_hifi_low_power,
                        Toast.LENGTH_SHORT);
            } else {
                if (!activity.isHeadsetPlugged()) {
                    Settings.System.putInt(activity.getContentResolver(),
                            "hifi_settings_video", 1);
                    updateHifiIcon(true);
                    Intent intent = new Intent("com.vivo.action.HIFI_APP_STATE_CHANGED");
                    activity.sendBroadcast(intent);
                    DeviceUtils.showToast(activity, R.string.media_player_need_headset_plugin,
                            Toast.LENGTH_SHORT);
                } else {
                    Settings.System.putInt(activity.getContentResolver(),
                            "hifi_settings_video", 1);
                    updateHifiIcon(true);
                    Intent intent = new Intent("com.vivo.action.HIFI_APP_STATE_CHANGED");
                    activity.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Sets this view's width to the app-visible screen width so the controls avoid the navigation
     * bar, then registers the system UI listener. The layout params must already be FrameLayout
     * params.
     */
    public void createPopupWindow() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
        layoutParams.width = getScreenWidth(activity);
        setLayoutParams(layoutParams);
        registerSystemUiListener();
    }

    /**
     * Runs only when enterImmersiveMode has set uiHidden, then clears it and posts the bar hide
     * after the delay. On API 16+ the navigation bar is hidden on this view and both video views;
     * on API 14-15 the video views are dimmed to low profile instead.
     */
    @SuppressLint("NewApi")
    private void scheduleUiHide(long delayMillis) {
        if (!navigationHideSupported || !uiHidden) {
            return;
        }
        uiHidden = false;
        postDelayed(new Runnable() {

            @Override
            public void run() {
                // Re-checked when the runnable fires, because casting may have started during the
                // delay.
                if (dlnaDevice == null || activity.isWebPlayMode()) {
                    if (android.os.Build.VERSION.SDK_INT >= 16) {
                        setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        activity.getVideoView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        activity.getGlVideoView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    } else if (Build.VERSION.SDK_INT >= 14) {
                        activity.getVideoView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        activity.getGlVideoView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }
            }
        }, delayMillis);
    }

    /**
     * Loads a new URL on the existing player. A null URL exits the player. While casting, the
     * player is not released first. On mobile data, the load waits for the user to confirm, and
     * declining runs stopRunnable, which exits.
     */
    private void playUrl(String url) {
        bufferingView.setVisibility(View.GONE);
        if (url != null) {
            // The previous stream's statistics are reported before it is replaced.
            onVideoEnd();
            if (dlnaDevice == null) {
                mediaPlayer.release();
            }
            if (url.contains("pubnet.media.example")) {
                url = MediaServerManager.getInstance().getUriForPath(url).toString();
            }
            final MobileDataTipManager mobileTipManager = MobileDataTipManager.getInstance();
            if (mobileTipManager.isMobileConnected() ) {
                final String targetUrl = url;
                mobileTipManager.checkMobileNetwork(activity, new Runnable() {

                    @Override
                    public void run() {
                        mediaPlayer.setVideoPath(targetUrl);
                        mediaPlayer.start();
                        // The skip flag is set after start, so the first buffering update of this
                        // stream is ignored.
                        markSkipBufferingUpdate();
                        activity.showLoadingAndPending();
                        activity.clearPending();
                        onVideoStart();
                    }
                }, stopRunnable);

            } else {
                mediaPlayer.setVideoPath(url);
                mediaPlayer.start();
                markSkipBufferingUpdate();
                activity.showLoadingAndPending();
                activity.clearPending();
                onVideoStart();
            }
        } else {
            // No URL for the requested profile ends playback.
            activity.exitPlayer();
        }
    }

    /**
     * Passed as the decline action of the mobile data prompt in playUrl.
     */
    private final Runnable stopRunnable = new Runnable() {

        @Override
        public void run() {
            activity.exitPlayer();
        }
    };

    /**
     * Only episodes can be cached; any other item counts as having no download task.
     */
    private boolean hasDownloadTask(PlaySource item) {
        if (item instanceof EpisodePlayable) {
            return ((EpisodePlayable) item).isCached();
        }
        return false;
    }

    /**
     * Receives the authorisation result for a profile 5 download. The wait dialog is dismissed
     * first, whatever the outcome.
     */
    @Override
    public void onResult(int status) {

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // Only this status adds the task, using the URL from getBlueUrl. The button is disabled
        // when the add returns 0 and enabled otherwise.
        if (status == 777777) {
            EpisodePlayable item = (EpisodePlayable) currentItem;
            String playbackUrl = DownloadUtils.getDownloadFileName(item);
            List<URL> urls = item.getUrls();
            String videoUrl = new ProfileSelector(activity, urls).getBlueUrl();
            int statusCode = DownloadUtils.addDownloadTask(
                    activity.getApplicationContext(),
                    playbackUrl,
                    videoUrl,
                    activity.getIntent().getIntExtra(
                            "movie_is_dts", 0));
            if (statusCode == 0) {
                downloadButton.setEnabled(false);
            } else {
                downloadButton.setEnabled(true);
            }
        } else {
            // Any other status disables the button and shows VideoDownloader's error toast for
            // that status.
            downloadButton.setEnabled(false);
            VideoDownloader.showErrorToast(activity, status);
        }
    }

    /**
     * Looks up and wires every controller view after the base class has bound its own. Voice,
     * light, seek and quality widgets are found here, and the cast-only widgets start hidden.
     */
    @Override
    protected void bindViews(View hotspot) {
        super.bindViews(hotspot);

        backButton = (ImageButton) hotspot.findViewById(R.id.mediacontroller_btn_goback);
        backButton.setOnClickListener(this);
        downloadButton = (ImageButton) hotspot.findViewById(R.id.mediacontroller_ib_download);
        downloadButton.setOnClickListener(this);

        prevButton = (ImageButton) hotspot.findViewById(R.id.mediacontroller_ibtn_prev_video);
        prevButton.setOnClickListener(this);

        pauseButton = (ImageButton) hotspot.findViewById(R.id.mediacontroller_pause);

        nextButton = (ImageButton) hotspot.findViewById(R.id.mediacontroller_ibtn_next_video);
        nextButton.setOnClickListener(this);

        qualityButton = (ImageButton) hotspot
                .findViewById(R.id.mediacontroller_ibtn_change_quality);
        qualityButton.setOnClickListener(this);

        titleView = (TextView) hotspot.findViewById(R.id.mediacontroller_tv_title);

        muteButton = (ImageButton) hotspot.findViewById(R.id.mediacontroller_ibtn_mute_video);
        muteButton.setOnClickListener(this);

        dlnaButton = (ImageButton) hotspot.findViewById(R.id.mediacontroller_ibtn_dlna_video);
        dlnaButton.setOnClickListener(this);

        topPanel = (ViewGroup) hotspot.findViewById(R.id.mediacontroller_rl_top_pannel);
        // The top panel and control bar consume their touches, so taps on them refresh the
        // controller's timeout and never reach the gesture handler behind them.
        topPanel.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!locked) {
                    showDefault();
                }
                return true;
            }
        });

        lockButton = (ImageButton) hotspot.findViewById(R.id.lock_controller_btn);
        // The lock always starts off when the views are bound.
        locked = false;
        lockButton.setImageResource(R.drawable.media_player_lock_before_selector);
        lockButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press flips the lock. Locking adds a window flag, swaps the icon and fades
                // the controls out; unlocking clears the flag and fades them back in.
                locked = !locked;
                if (lockToast != null) {
                    lockToast.cancel();
                }
                if (locked) {
                    activity.getWindow().addFlags(Integer.MIN_VALUE);
                    lockButton.setImageResource(R.drawable.media_player_lock_after_selector);
                    hideControls();
                } else {
                    activity.getWindow().clearFlags(Integer.MIN_VALUE);
                    lockButton.setImageResource(R.drawable.media_player_lock_before_selector);
                    showControls();
                }

            }
        });

        bufferingView = (ViewGroup) hotspot.findViewById(R.id.mediacontroller_fl_playback_buffering);
        progressTips = (TextView) hotspot.findViewById(R.id.mediacontroller_tv_progress_tips);

        controlBar = (ViewGroup) hotspot.findViewById(R.id.mediacontroller_rl_control_bar);
        controlBar.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (!locked) {
                    showDefault();
                }
                return true;
            }
        });

        voiceLightWidget = (VoiceLightWidget) hotspot.findViewById(R.id.voice_controller);

        seekGestureWidget = (VideoGestureSeekWidget) hotspot.findViewById(R.id.video_seekWidget);
        seekBarWidget = (SeekBarWidget) hotspot.findViewById(R.id.mediacontroller_progress);
        // Starts in local mode; showDlnaButton switches the seek bar into cast mode.
        seekBarWidget.setIsDLNA(false);
        layerView = hotspot.findViewById(R.id.layer);

        timePowerWidget = (TimePowerWidget) hotspot
                .findViewById(R.id.mediacontroller_battery_time_widget);

        hifiButton = (ImageButton) hotspot.findViewById(R.id.mediacontroller_ibtn_hifi);
        dtsButton = (ImageButton) hotspot.findViewById(R.id.mediacontroller_ibtn_dts);
        srsButton = (ImageButton) hotspot.findViewById(R.id.mediacontroller_ibtn_srs);
        lefteyeButton = (ImageButton) hotspot.findViewById(R.id.mediacontroller_ibtn_change_lefteye);

        hifiButton.setOnClickListener(this);
        dtsButton.setOnClickListener(this);
        srsButton.setOnClickListener(this);
        lefteyeButton.setOnClickListener(this);

        dlnaVoiceWidget = (DLNAVoiceWidget) hotspot
                .findViewById(R.id.dlna_voice_controller);

        qualityContainer = (LinearLayout) hotspot
                .findViewById(R.id.dlna_media_player_quality_container);

        // Both widgets are cast-only; showDlnaButton makes them visible.
        dlnaVoiceWidget.setVisibility(View.GONE);
        qualityContainer.setVisibility(View.GONE);

        gestureGuideView = hotspot.findViewById(R.id.media_player_gesture_guide);
        gestureStartButton = (ImageButton) hotspot
                .findViewById(R.id.media_player_gesture_start);
        gestureStartButton.setOnClickListener(this);

    }

    /**
     * Builds one volume controller for the given player and shares it between the local and cast
     * volume widgets. A remote player also gets the duration recorded before casting.
     */
    @Override
    public void setMediaListener(MediaPlayerBase player) {
        VolumeController volumeControl = VolumeControllerFactory.create(player,
                getContext());
        voiceLightWidget.setVolumeController(volumeControl);
        dlnaVoiceWidget.setVolumeController(volumeControl);
        if (player instanceof BaseRemotePlayer) {
            ((BaseRemotePlayer) player).setDuration(mediaDuration);
        }
    }

    /**
     * Picks the HiFi icon from the system setting. When on, the full "pressed" icon needs a
     * headset and enough battery; otherwise the half icon stays. The toast argument decides
     * whether the on state or the low-battery state is announced.
     */
    public void updateHifiIcon(boolean showtoast) {
        boolean hifiOff = Settings.System.getInt(activity.getContentResolver(),
                "hifi_settings_video", 0) != 1;
        if (hifiOff) {
            hifiButton.setImageResource(R.drawable.media_player_hifi_selector);
        } else {
            hifiButton.setImageResource(R.drawable.media_player_hifi_half);
            if (activity.isHeadsetPlugged() && !activity.isBatteryLow()) {
                hifiButton.setImageResource(R.drawable.media_player_hifi_press);
                if (showtoast) {
                    DeviceUtils.showToast(activity, R.string.media_player_hifi_opened,
                            Toast.LENGTH_SHORT);
                }
            } else {
                if (activity.isHeadsetPlugged() && activity.isBatteryLow() && showtoast) {
                    DeviceUtils.showToast(activity, R.string.media_player_hifi_low_power,
                            Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Returns true when not casting. While casting it returns false and, on key release, asks to
     * disconnect. When locked, a release shows the lock button and toast through onHomeKey.
     */
    @Override
    protected boolean handleBackKey(KeyEvent event) {
        boolean handled = dlnaDevice == null;
        if (!handled) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                activity.showDlnaDisconnectDialog();
            }
        } else {
            if (isHomeKeyHandled() && event.getAction() == KeyEvent.ACTION_UP) {
                onHomeKey();
            }
        }
        return handled;
    }

    /**
     * Lets the time and battery widget listen for updates; pair with unregisterReceivers.
     */
    public void registerReceivers() {
        timePowerWidget.registerReceiver();
    }

    /**
     * Set by updateBufferingProgress: true once buffering reports 100 percent, false below that.
     */
    private boolean bufferReady;

    public boolean isBufferReady() {
        return bufferReady;
    }

    /**
     * While paused, a non-zero timeout is replaced by 0, so a request of 3000 becomes 0 and the
     * controller is not timed away over a stopped video.
     */
    @Override
    public void showWithTimeout(int timeout) {
        if (timeout != 0 && !mediaPlayer.isPlaying()) {
            timeout = 0;
        }
        super.showWithTimeout(timeout);
    }

    /**
     * Both volume keys are consumed. While casting they go to the cast volume widget, otherwise to
     * the local one; true means down, false means up.
     */
    @Override
    protected boolean handleVolumeKey(KeyEvent event) {
        boolean processed = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (dlnaDevice != null) {
                dlnaVoiceWidget.adjustVolume(true);
            } else {
                voiceLightWidget.changeVolume(true);
            }
            processed = true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            if (dlnaDevice != null) {
                dlnaVoiceWidget.adjustVolume(false);
            } else {
                voiceLightWidget.changeVolume(false);
            }
            processed = true;
        }
        return processed;
    }

    public void unregisterReceivers() {
        timePowerWidget.unregisterReceiver();
    }

    /**
     * Shows the guide, pauses playback and shows the controller; dismissGestureGuide undoes the
     * pause.
     */
    public void showGestureGuide() {
        if (gestureGuideView != null) {
            gestureGuideView.setVisibility(View.VISIBLE);
            mediaPlayer.pause();
            showDefault();
        }

    }

    /**
     * Icon follows the activity's HPX state.
     */
    public void updateDtsIcon() {
        if (activity.isHpxEnabled()) {
            dtsButton.setImageResource(R.drawable.media_player_dts_press);
        } else {
            dtsButton.setImageResource(R.drawable.media_player_dts_selector);
        }
    }

    /**
     * Icon follows the activity's SRS state.
     */
    public void updateSrsIcon() {
        if (activity.isSrsEnabled()) {
            srsButton.setImageResource(R.drawable.media_player_srs_press);
        } else {
            srsButton.setImageResource(R.drawable.media_player_srs_selector);
        }
    }

    /**
     * Icon follows whether the GL video view is active.
     */
    public void updateLeftEyeIcon() {
        if (activity.isGlMode()) {
            lefteyeButton.setImageResource(R.drawable.media_player_quality_before_lefteye_press);
        } else {
            lefteyeButton.setImageResource(R.drawable.media_player_quality_before_lefteye_selector);
        }
    }

    public PlaySource getCurrentVideoItem() {
        return this.currentItem;
    }

    /**
     * Switches the layout to cast mode: local controls, buffering, download, cast and lock buttons
     * are hidden. The time panel is centred vertically, and the cast volume widget and quality row
     * are shown. RelativeLayout.removeRule needs API 17.
     */
    @Override
    @SuppressLint("NewApi")
    protected void showDlnaButton() {
        super.showDlnaButton();
        findViewById(R.id.rl_controller).setVisibility(View.GONE);
        bufferingView.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        dlnaButton.setVisibility(View.GONE);
        seekBarWidget.setIsDLNA(true);
        RelativeLayout timeControll = (RelativeLayout) findViewById(R.id.rl_time_controll_panel);
        RelativeLayout.LayoutParams res = (RelativeLayout.LayoutParams) timeControll
                .getLayoutParams();
        // The rule change takes effect on the next layout pass; the params object is the panel's
        // own, so no setLayoutParams call is made here.
        res.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        res.addRule(RelativeLayout.CENTER_VERTICAL);
        dlnaVoiceWidget.setVisibility(View.VISIBLE);
        qualityContainer.setVisibility(View.VISIBLE);
        lockButton.setVisibility(View.GONE);
        // Cast mode hides the lock button, so the lock is released to keep touches working.
        locked = false;
    }

    /**
     * While casting, outside web play mode, the controller never hides. Otherwise it hides, and
     * the bars follow at once if immersive mode was armed.
     */
    @Override
    public void hide() {
        if (dlnaDevice == null || activity.isWebPlayMode()) {
            super.hide();
            scheduleUiHide(0);
        }
    }

    /**
     * While playing, the base default timeout is used; while paused, the controller is shown with
     * timeout 0. When unlocked, it also arms immersive mode and refreshes icons and button states.
     */
    @Override
    public void showDefault() {
        if (dlnaDevice == null || !activity.isWebPlayMode()) {
            if (mediaPlayer.isPlaying()) {
                super.showDefault();
            } else {
                super.showWithTimeout(0);
            }
            // Locked screens keep their hidden panels, so nothing is refreshed.
            if (!locked) {
                enterImmersiveMode();
                refreshControls();
                updateButtons();
            }
        }
    }

    /**
     * Refreshes title and icons from the current item and audio state; each is read fresh, so it
     * can be called after any state change.
     */
    public void refreshControls() {
        updateTitle();
        updateQualityIcons();
        updateLeftEyeIcon();
        updateHifiIcon(false);
        updateDtsIcon();
    }

    /**
     * Icon shows the action a press would take: pause while playing, play while paused.
     */
    public void updatePlayPauseIcon() {
        if (mediaPlayer.isPlaying()) {
            pauseButton.setImageResource(R.drawable.ic_media_pause);
        } else {
            pauseButton.setImageResource(R.drawable.ic_media_play);
        }
    }

    /**
     * The base controller asks this to decide whether home and back presses are swallowed; that
     * happens only while locked.
     */
    @Override
    public boolean isHomeKeyHandled() {
        return locked;
    }

    /**
     * Does what the lock button does when pressed while locked.
     */
    public void unlock() {
        if (locked) {
            lockButton.performClick();
        }
    }

    /**
     * While locked, reminds the user: the lock button is shown, the controller is shown as in
     * showDefault, and a short "screen locked" toast appears. An earlier toast is cancelled first.
     */
    @Override
    public void onHomeKey() {
        if (lockToast != null) {
            lockToast.cancel();
        }
        if (lockButton != null) {
            lockButton.setVisibility(View.VISIBLE);
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                showDefault();
            } else {
                showWithTimeout(0);
            }
            lockToast = Toast.makeText(activity, "屏幕已锁定", Toast.LENGTH_SHORT);
            lockToast.setDuration(500);
            lockToast.show();
        }
    }

    /**
     * Hides the volume and brightness overlay only if it is currently showing.
     */
    public void hideVoiceWidget() {
        if (voiceLightWidget.isShowing()) {
            voiceLightWidget.setVisibility(View.GONE);
        }
    }

    /**
     * DTS and SRS buttons are exclusive: when DTS is available its button shows and SRS hides, and
     * the other way round.
     */
    public void updateAudioIcons() {
        if (activity.isDtsEnabled()) {
            dtsButton.setVisibility(View.VISIBLE);
            srsButton.setVisibility(View.GONE);
        } else {
            dtsButton.setVisibility(View.GONE);
            srsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes button clicks by view id. Episode navigation also hides the controller afterwards.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mediacontroller_btn_goback:
                activity.handleBack();
                break;
            case R.id.mediacontroller_ibtn_prev_video:
                playPreviousEpisode();
                hide();
                break;
            case R.id.mediacontroller_ibtn_next_video:
                playNextEpisode();
                hide();
                break;
            case R.id.mediacontroller_ibtn_change_quality:
                showQualityDialog();
                break;
            case R.id.mediacontroller_ibtn_dlna_video:
                startDlnaCast();
                break;
            case R.id.mediacontroller_ib_download:
                startDownload();
                break;
            case R.id.mediacontroller_ibtn_hifi:
                toggleHifi();
                break;
            case R.id.mediacontroller_ibtn_dts:
                toggleHpxEffect();
                break;
            case R.id.mediacontroller_ibtn_srs:
                toggleSrsMode();
                break;
            case R.id.mediacontroller_ibtn_change_lefteye:
                switchLeftEyeMode();
                break;
            case R.id.media_player_gesture_start:
                dismissGestureGuide();
                break;
        }
    }

    /**
     * Seek gesture state. seekPosition is the target in ms, with 0 meaning no seek has started.
     * seekScale is ms per pixel, and scaleStale asks for it to be recomputed. seekDelta holds the
     * pixels moved since the last applied step.
     */
    private float seekPosition;
    private float seekScale;
    private boolean scaleStale;
    private float seekDelta;

    /**
     * Feeds touches to the gesture handler, after finishing any seek on release.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Touches at or above y=80 px are declined and left to other views.
        if (ev.getY() <= 80) {
            return false;
        }
        // A finished drag applies the accumulated seek in one seekTo call. The mode is reset
        // before the handler sees the event, so the next drag picks its mode afresh.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (gestureMode == 3) {
                mediaPlayer.seekTo((int) seekPosition);
                resetSeekPosition();
            }

            gestureMode = 0;
        }

        gestureHandler.handleTouch(ev);

        return true;
    }

    /**
     * Volume gestures are ignored while casting; the seek overlay is hidden so the two overlays
     * never show together.
     */
    private void adjustVolumeByGesture(float distanceY, double distance) {
        if (dlnaDevice == null) {
            seekGestureWidget.setVisibility(View.GONE);
            voiceLightWidget.adjustVolume(distanceY, (int) distance);
        }
    }

    /**
     * Brightness is changed on the window and saved only when the widget returns a non-zero value,
     * matching the constructor's rule that 0 means unset.
     */
    private void adjustBrightnessByGesture(float distanceY, double distance) {
        if (dlnaDevice == null) {
            seekGestureWidget.setVisibility(View.GONE);
            final float brightness = voiceLightWidget.adjustBrightnessDelta(distanceY,
                    (int) distance, activity.getWindow());
            if (brightness != 0) {
                preferences.setScreenBrightness(brightness);
            }
        }
    }

    /**
     * Turns a horizontal drag into a seek target. The first call of a drag starts from the current
     * position. Pixels are added up and applied in steps of at least 1000 ms. The target is
     * clamped to [0, duration], and the overlay and seek bar preview it until release.
     */
    private void seekByGesture(float distanceX, double distance) {
        if (scaleStale) {
            // Integer division: a 3,600,000 ms video on a 1080 px screen gives 3333 ms per pixel,
            // truncated. Recomputed only after setMediaPlayer marks it stale.
            seekScale = mediaPlayer.getDuration() / screenWidth;
            scaleStale = false;
        }
        voiceLightWidget.setVisibility(View.GONE);
        // The seek starts from the player's position once per drag; later calls in mode 3 keep
        // building on the target.
        if (seekPosition == 0 && gestureMode != 3) {
            seekPosition = mediaPlayer.getCurrentPosition();
        }
        gestureMode = 3;
        seekDelta += distanceX;
        // With a scale of 2000, a move of 0.4 px gives 800 and waits; a further 0.3 px makes 0.7
        // px, or 1400 ms. Subtracting means a positive distanceX moves the target back.
        if (Math.abs(seekDelta * seekScale) >= 1000) {
            float delta = seekDelta * seekScale;
            seekPosition -= delta;
            if (seekPosition > mediaPlayer.getDuration()) {
                seekPosition = mediaPlayer.getDuration();
            }
            if (seekPosition < 0) {
                seekPosition = 0;
            }
            seekDelta = 0;
        }
        seekGestureWidget.showProgress((int) seekPosition, mediaPlayer.getDuration());
        setPlaybackPosition((int) seekPosition);
    }

    /**
     * Handles player info codes: buffering start and end toggle the buffering view and count
     * stalls. One code records the time to first frame, and in cast mode state codes show a status
     * message. It returns false in every case.
     */
    private final MediaPlayerBase.OnInfoListener infoListener = new MediaPlayerBase.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayerBase mp, int what, int extra) {
            switch (what) {
                // Shows the buffering view with no percentage; only extra 2 adds to the stall
                // count reported by onVideoEnd.
                case 701:
                    if (extra == 2) {
                        bufferCount++;
                    }
                    bufferingView.setVisibility(View.VISIBLE);
                    progressTips.setText("缓冲中... ");
                    break;
                case 702:
                    bufferingView.setVisibility(View.GONE);
                    break;
                // Extra 0 stores the time from onVideoStart to this event as the buffering
                // duration.
                case 1002:
                    switch (extra) {
                        case 0:
                            bufferingDuration = SystemClock.uptimeMillis() - videoStartTime;
                            break;
                    }
                    break;
                // Remote state changes are shown as text only while casting outside web play mode;
                // unknown extras still refresh the controller.
                case 1:
                    if (dlnaDevice != null && !activity.isWebPlayMode()) {
                        switch (extra) {
                            case 0:
                                activity.showDlnaLoading("播放暂停");
                                break;
                            case 1:
                                activity.showDlnaLoading("正在播放");
                                break;
                            case -1:
                                activity.showDlnaLoading("播放停止");
                                break;
                        }
                        showDefault();
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * In web play mode updates go only to the listener from setOnBufferingListener. Otherwise the
     * first update after playUrl is dropped and clears the skip flag. While casting the buffering
     * view is hidden, and in other cases the percentage is shown.
     */
    private final MediaPlayerBase.OnPlaybackBufferingUpdateListener bufferingUpdateListener = new MediaPlayerBase.OnPlaybackBufferingUpdateListener() {
        @Override
        public void onPlaybackBufferingUpdate(MediaPlayerBase mp, int percent) {
            logger.info("percent={}", percent);
            if (!activity.isWebPlayMode()) {
                if (skipBufferingUpdate) {
                    skipBufferingUpdate = false;
                } else if (dlnaDevice != null) {
                    bufferingView.setVisibility(View.GONE);
                } else {
                    updateBufferingProgress(percent);
                }
            } else {
                if (bufferingListener != null) {
                    bufferingListener.onPlaybackBufferingUpdate(mp, percent);
                }
            }
        }
    };

    /**
     * With hasNextEpisode() the next item plays through playNextEpisode. Otherwise the cast device is
     * cleared, the end is marked and the player exits.
     */
    private final MediaPlayerBase.OnCompletionListener completionListener = new MediaPlayerBase.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayerBase player) {
            logger.debug("onCompletion");
            if (dlnaDevice != null) {
                copyDurationText();
            }
            if (playlist.hasNextEpisode()) {
                playNextEpisode();
            } else {
                // Cast state is cleared before exit so that later hide and show calls act in local
                // mode.
                dlnaDevice = null;
                activity.setReachedEnd(true);
                activity.exitPlayer();
            }
        }
    };

    /**
     * Creating the surface starts a watch period and destroying it ends and reports that period.
     */
    private final VisibilityListener surfaceCallback = new VisibilityListener() {

        @Override
        public void onShow() {
            logger.debug("surface created.");
            onVideoStart();
        }

        @Override
        public void onHide() {
            logger.debug("surface destroyed.");
            bufferingView.setVisibility(View.GONE);
            onVideoEnd();
        }
    };

    /**
     * Receives gestures from GestureController: double tap cycles the display mode, scroll adjusts
     * volume, brightness or position, and single tap toggles the controls.
     */
    private GestureController.GestureListener gestureListener = new GestureController.GestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // While casting, double taps do nothing; while locked, they only show the lock
            // reminder.
            if (dlnaDevice == null) {
                if (isHomeKeyHandled()) {
                    onHomeKey();
                } else {
                    if (!activity.isGlMode()) {
                        VideoView videoView = activity.getVideoView();
                        // Display modes cycle 1 to 2 to 3 and back to 1. The preference is saved
                        // only when the view accepts the new mode, so a refused mode is not
                        // stored.
                        switch (videoView.getDisplayMode()) {
                            case 1:
                                if (videoView.updateDisplayMode(2)) {
                                    preferences.setVideoDisplayMode(2);
                                }
                                break;
                            case 2:
                                if (videoView.updateDisplayMode(3)) {
                                    preferences.setVideoDisplayMode(3);
                                }
                                break;
                            case 3:
                                if (videoView.updateDisplayMode(1)) {
                                    preferences.setVideoDisplayMode(1);
                                }
                                break;
                        }
                    } else {
                        GLSurfaceVideoView videoView = activity.getGlVideoView();
                        switch (videoView.getDisplayMode()) {
                            case 1:
                                if (videoView.updateDisplayMode(2)) {
                                    preferences.setVideoDisplayMode(2);
                                }
                                break;
                            case 2:
                                if (videoView.updateDisplayMode(3)) {
                                    preferences.setVideoDisplayMode(3);
                                }
                                break;
                            case 3:
                                if (videoView.updateDisplayMode(1)) {
                                    preferences.setVideoDisplayMode(1);
                                }
                                break;
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean processed = true;
            if (isHomeKeyHandled()) {
                onHomeKey();
            } else {
                if (e1 != null && e2 != null) {
                    float x = e1.getX();
                    // Length of this scroll step; for example distanceX 3 and distanceY 4 give 5.
                    double move = Math.sqrt(Math.pow(distanceX, 2) + Math.pow(distanceY, 2));
                    int fullWidth = ScreenMetrics.getScreenWidth(activity);

                    // Mostly vertical: volume on the right half, brightness on the left; otherwise seek.
                    if (Math.abs(distanceY / move) > 0.6544984694978736d) {
                        // With 4/5 = 0.8 the step counts as vertical, while distanceX 4 and
                        // distanceY 3 give 0.6, which is a seek. Vertical steps are ignored once a
                        // seek has begun or its overlay is showing. The side is chosen from where
                        // the drag started: right of centre is volume, left is brightness.
                        if (gestureMode != 3
                                && !seekGestureWidget.isShowing()) {
                            if (x > fullWidth / 2) {
                                gestureMode = 1;
                                adjustVolumeByGesture(distanceY, move);
                            } else {
                                gestureMode = 2;
                                adjustBrightnessByGesture(distanceY, move);
                            }
                        }
                    } else {
                        // Horizontal steps are ignored once a volume or brightness drag has begun,
                        // or while that overlay is showing.
                        if (gestureMode != 1
                                && gestureMode != 2
                                && !voiceLightWidget.isShowing()) {
                            seekByGesture(distanceX, move);
                        }
                    }

                    // Steps with a missing start or end event report false and change nothing.
                    processed = super.onScroll(e1, e2, distanceX, distanceY);
                } else {
                    processed = false;
                }
            }
            return processed;
        }

        // While casting, taps do nothing. When the controls are not fully shown, a tap shows them,
        // or only the lock reminder when locked. When they are fully shown, a tap hides them, or
        // only the lock button when locked.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (dlnaDevice == null) {
                // Controls count as fully shown only when the controller is showing and the three
                // panels are not all INVISIBLE.
                if (!(isShowing() && !areControlsHidden())) {
                    if (isHomeKeyHandled()) {
                        onHomeKey();
                    } else {
                        showControls();
                        if (mediaPlayer.isPlaying()) {
                            showDefault();
                        } else {
                            showWithTimeout(0);
                        }
                    }
                } else {
                    if (isHomeKeyHandled()) {
                        hideLockButton();
                    } else {
                        hideControls();
                        hide();
                    }
                }
            }
            return true;
        }
    };

    /**
     * Stores the player and registers this view's buffering, completion, surface and info
     * listeners on it, replacing any listeners it had.
     */
    @Override
    public void setMediaPlayer(VideoPlayerControl player) {
        super.setMediaPlayer(player);
        this.mediaPlayer = player;

        // A new player may have a different duration, so the ms-per-pixel seek scale is recomputed
        // on the next seek.
        scaleStale = true;
        this.mediaPlayer.setOnPlaybackBufferingUpdateListener(bufferingUpdateListener);
        this.mediaPlayer.setOnCompletionListener(completionListener);
        this.mediaPlayer.setSurfaceListener(surfaceCallback);
        this.mediaPlayer.setOnInfoListener(infoListener);
    }

    /**
     * After the base class anchors, the buffering view, gesture layers and seek bar are attached
     * to the activity's root container.
     */
    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        attachBufferingView();
        attachGestureViews();
        attachSeekBar();
    }

    /**
     * Only used in web play mode; null means those updates are dropped.
     */
    public void setOnBufferingListener(MediaPlayerBase.OnPlaybackBufferingUpdateListener listener) {
        bufferingListener = listener;
    }
}
