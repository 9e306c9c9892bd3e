/*
 * Runs one full-screen video session: it resolves the playable URL from the intent's play source,
 * drives two alternative video views (a normal one and a GL surface one) through a shared media
 * controller, and can hand playback to a DLNA renderer. Play progress is read back from saved
 * episode records or local-file records when the player becomes prepared, and written out on
 * pause, on each time-tick broadcast and on DLNA exit. onCreate must build the playlist and set
 * the DTS flag before views are found, because the controller and the player implementation are
 * chosen from them. Receivers registered in onCreate are released in onDestroy only when hasMedia
 * is set, while the time-tick and connectivity receivers are paired between onResume and onPause.
 */
package com.alnolia.phone.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tracking.analytics.AnalyticsTracker;
import com.alnolia.data.MovieType;
import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.event.EventBus;
import com.alnolia.event.EventListener;
import com.alnolia.playback.PlaybackUtils;
import com.alnolia.log.Logger;
import com.alnolia.media.AndroidMediaPlayer;
import com.alnolia.media.KankanMediaPlayer;
import com.alnolia.media.MediaPlayerBase;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.phone.app.ActivityLifecycleRegistry;
import com.alnolia.phone.dlna.DlnaUtils;
import com.alnolia.phone.remote.playback.BaseRemotePlayer;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.player.widget.MediaControllerWidget;
import com.alnolia.phone.util.DeviceUtils;
import com.alnolia.phone.util.PreferenceStore;
import com.alnolia.widget.GLSurfaceVideoView;
import com.alnolia.widget.VideoView;
import com.xunlei.kankan.vivo.R;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.fourthline.cling.model.meta.Device;

@SuppressLint("NewApi")
public class PlayerActivity extends Activity implements EventListener {

    private static final Logger LOG = Logger.getLogger(PlayerActivity.class);
    /**
     * Notification shown while a DLNA session runs in the background; it is cancelled on resume,
     * on remote errors and on exit.
     */
    private NotificationHelper dlnaNotification;
    private AlertDialog exitDialog;
    private AlertDialog mobileNetDialog;

    private AlertDialog netSlowDialog;
    private PreferenceStore preferences;

    /**
     * Last connectivity state seen by onNetworkChanged, used so that repeated broadcasts with the
     * same state are ignored.
     */
    private boolean networkConnected;
    /**
     * Set by exitPlayer so that the slow-network dialog is not created once the activity is
     * closing.
     */
    private boolean exiting;
    /**
     * Non-null only after startDlna; many handlers test it to switch from local UI and behaviour
     * to remote-renderer behaviour.
     */
    private Device dlnaDevice;
    /**
     * True only when onCreate built a playlist, inflated the views and registered receivers;
     * onDestroy unregisters only in that case.
     */
    private boolean hasMedia;
    /**
     * Tracks which of the two video views is active; toggleGlView flips it after moving the
     * playback position across.
     */
    private boolean glMode;
    private TextView titleView;
    private TextView tipsView;
    private RelativeLayout videoContainer;
    private VideoView videoView;
    private GLSurfaceVideoView glVideoView;
    private RelativeLayout bufferingLayout;
    private ViewGroup rootContainer;
    private View dlnaContainer;
    private TextView dlnaStatusView;
    private TextView dlnaDeviceView;
    private MediaControllerWidget mediaController;
    private PlaySourceProvider playlist;
    /**
     * True from showBuffering until the player is prepared or buffering reaches 100, and gates the
     * buffering progress listener.
     */
    private boolean loading;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Captured in onPause and consumed in onResume to decide whether playback restarts
     * automatically.
     */
    private boolean wasPlaying;
    /**
     * When true, onPrepared seeks to the saved record; showLoadingAndPending sets it and a quality
     * change clears it, so switching quality does not jump back to the saved position.
     */
    private boolean pendingRestore;
    /**
     * Remembers that display mode 3 was active at pause, so onResume can put it back after onPause
     * switched the view to other modes.
     */
    private boolean wasDisplayMode3;
    /**
     * Milliseconds subtracted from any saved position before seeking, so resumed playback repeats
     * a short stretch; onCreate raises it to 3000 for DTS sources.
     */
    private int seekOffset = 1000;
    /**
     * 加载动画显示持续指定次数后弹出提示框
     */
    private int waitCounter;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * activity; it runs the dialog messages and the timeout checks.
     */
    Handler handler;
    /**
     * Polls buffering once a second after playback starts; exitPlayer removes it and sets it to
     * null, which the error listener checks before removing callbacks.
     */
    Runnable timeoutRunnable;

    private static final int MSG_SHOW_NET_SLOW = 1001;

    private static final int MSG_SHOW_MOBILE_NET = 1002;

    /**
     * Set as the first step of exitPlayer, so onPause does not post a DLNA background notification
     * while the activity is finishing.
     */
    private boolean finishRequested;

    /**
     * 暂停时记录的播放位置
     */
    private int savedPosition = -1;

    /**
     * Taken from the intent in onCreate; it suppresses the first mobile-network prompt in
     * onNetworkChanged once and is then cleared.
     */
    private boolean mobileAlertRequested;

    private void abandonAudioFocus() {
        // Only a listener registered by requestAudioFocus is abandoned; clearing it afterwards
        // makes a second call a no-op.
        if (audioFocusListener != null) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int ret = audioManager.abandonAudioFocus(audioFocusListener);
            if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                LOG.debug("abandon audio focus success.");
            } else {
                LOG.debug("abandon audio focus failed.");
            }

            audioFocusListener = null;
        }
    }

    private void savePlayRecord() {
        // Callers can opt out with the add_to_play_record extra, which defaults to true.
        if (!shouldAddToPlayRecord()) {
            return;
        }
        // Multi-episode playlists write episode records keyed by list id; intent sources write
        // local-file records keyed by movie id or URL; any other provider type saves nothing.
        if (playlist instanceof EpisodePlaylist && !playlist.isSingle()) {
            EpisodePlayable episode = ((EpisodePlaylist) playlist).getCurrentEpisode();
            // Short videos never get a play record.
            if (episode == null || MovieType.isShortVideo(episode.getListType())) {
                return;
            }

            PlayRecordDao dao = new PlayRecordDao(this);
            PlayRecord record = dao.getPlayRecord(episode.getListId());
            // A record is rewritten when it is new, when the episode or part changed, or when the
            // player knows a duration; an existing record for the same episode with no duration
            // yet is left untouched.
            if (record.isNewRecord() || record.index != episode.getEpisodeIndex() || record.partIndex != episode.getPartIndex() || videoView.getDuration() > 0) {
                record.index = episode.getEpisodeIndex();
                record.partIndex = episode.getPartIndex();
                record.name = episode.getTitle();
                record.type = episode.getListType();
                record.position = videoView.getCurrentPosition();
                record.productId = episode.getProductId();
                record.duration = videoView.getDuration();
                // 如果是播放完成了，那么position也是最大值
                if (reachedEnd) {
                    record.position = record.duration;
                }
                record.url = episode.getUrl();

                record.dts = dtsEnabled ? 1 : 0;
                dao.save(record);
                // Every saved episode record is mirrored into a local record matched by movie id.
                saveLocalRecordFrom(record);
                LOG.debug("save play record. record={}", record);
            }
        } else if (playlist instanceof IntentPlaySourceProvider) {
            IntentPlaySource playSource = ((IntentPlaySourceProvider) playlist).getSource();
            if (playSource == null) {
                return;
            }

            LocalPlayRecordDao dao = new LocalPlayRecordDao(this);
            LocalPlayRecord record;
            // A positive MOVIE_ID extra selects the record by movie id; zero or absence falls back
            // to the record matching the source URL.
            int movieId = getIntent().getIntExtra("MOVIE_ID", 0);
            if (movieId > 0) {
                record = dao.getLocalPlayRecordByMovieId(movieId);
            } else {
                record = dao.getLocalPlayRecord(playSource.getUrl());
            }

            // Unlike the episode branch, a changed episode does not force a save here; only a new
            // record or a known duration does.
            if (record.isNewRecord() || videoView.getDuration() > 0) {
                record.movieId = movieId;
                record.name = playSource.getTitle();
                record.position = videoView.getCurrentPosition();
                record.duration = videoView.getDuration();
                record.path = playSource.getUrl();
                record.dts = dtsEnabled ? 1 : 0;
                // 如果是播放完成了，那么position也是最大值
                if (reachedEnd) {
                    record.position = record.duration;
                }
                dao.save(record);

                // 更新相同电影的播放记录
                if (movieId > 0) {
                    LocalPlayRecord sameRecord = dao.getLocalPlayRecord(playSource.getUrl());
                    if (record.path.equals(sameRecord.path)) {
                        // 拥有相同的视频文件的播放记录
                        sameRecord.name = record.name;
                        sameRecord.position = record.position;
                        sameRecord.duration = record.duration;
                        sameRecord.dts = record.dts;
                        dao.save(sameRecord);
                    }
                }

                // Also pushes the progress into the episode record linked to this movie id, if one
                // exists.
                saveWebPlayRecord(record, movieId);
                LOG.debug("save local play record. record={}", record);
            }

            // Runs even when nothing was saved above, and only acts for records without a movie
            // id.
            syncRecordsByPath(dao, record);
        }
    }

    /**
     * 已播放完成的记录重置播放位置
     */
    private void clearFinishedRecord() {
        // Only episode playlists with more than one item are handled, matching the records
        // savePlayRecord writes.
        if (shouldAddToPlayRecord() && playlist instanceof EpisodePlaylist) {
            if (playlist.isSingle()) {
                return;
            }
            EpisodePlayable episode = ((EpisodePlaylist) playlist).getCurrentEpisode();
            if (episode == null || MovieType.isShortVideo(episode.getListType())) {
                return;
            }
            PlayRecordDao dao = new PlayRecordDao(this);
            PlayRecord record = dao.getPlayRecord(episode.getListId());
            // A finished record is reset to position 0 so the next restore starts from the
            // beginning instead of seeking to the end.
            if (record.isFinished()) {
                record.position = 0;
                record.name = episode.getTitle();
                dao.save(record);
            }
        }
    }

    private void restorePlayRecord() {
        // Called from onPrepared when pendingRestore is set, so seekTo is only issued on a
        // prepared player.
        if (playlist instanceof EpisodePlaylist && !playlist.isSingle()) {
            EpisodePlayable episode = ((EpisodePlaylist) playlist).getCurrentEpisode();
            if (episode == null || MovieType.isShortVideo(episode.getListType())) {
                return;
            }

            PlayRecordDao dao = new PlayRecordDao(this);
            // Looks up the record for this exact episode and part, so a record saved for a
            // different episode of the list is not applied.
            PlayRecord record = dao.getPlayRecord(episode.getListId(), episode.getEpisodeIndex(), episode.getPartIndex());
            if (record.isNewRecord()) {
                return;
            }
            LOG.debug("restore play record. record={}", record);

            // Example: saved position 65000 with the default offset seeks to 64000; with DTS the
            // offset is 3000 and the seek goes to 62000; a saved 800 gives -200 and no seek
            // happens.
            int position = record.position - seekOffset;
            if (record.isFinished()) {
                position = 0;
            }
            if (position > 0) {
                videoView.seekTo(position);
            }
        } else if (playlist instanceof IntentPlaySourceProvider) {
            IntentPlaySource playSource = ((IntentPlaySourceProvider) playlist).getSource();
            if (playSource == null) {
                return;
            }

            LocalPlayRecordDao dao = new LocalPlayRecordDao(this);
            // Local sources are restored by URL only, even when the record was saved by movie id.
            LocalPlayRecord record = dao.getLocalPlayRecord(playSource.getUrl());
            if (record.isNewRecord()) {
                return;
            }

            LOG.debug("restore local play record. record={}", record);

            int position = record.position - seekOffset;
            if (record.isFinished()) {
                position = 0;
            }
            if (position > 0) {
                videoView.seekTo(position);
            }
        }
    }

    public boolean isWebPlayMode() {
        // Missing PLAY_MODE gives -1 and counts as non-web; onPause and onResume both use this
        // check so the connectivity receiver is registered and unregistered in pairs.
        int mode = getIntent().getIntExtra("PLAY_MODE", -1);
        return mode == 0;
    }

    private boolean shouldAddToPlayRecord() {
        return getIntent().getBooleanExtra("add_to_play_record", true);
    }

    private void refreshMediaController() {
        if (mediaController != null) {
            // Called when headset or battery state flips, so the controller can redraw its
            // audio-quality icon.
            mediaController.updateHifiIcon(true);
        }
    }

    @SuppressLint("NewApi")
    private void applyFullscreenFlags() {
        // Only devices with an on-screen navigation bar get these flags; API 16 and above hide the
        // bar, API 14 and 15 only dim it.
        if (MediaControllerWidget.hasNavigationBar(this)) {
            if (Build.VERSION.SDK_INT >= 16) {
                videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                glVideoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else if (Build.VERSION.SDK_INT >= 14) {
                videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                glVideoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    private void openAudioFxSession() {
        // Reset so that the SRS receiver skips its toast for the first audio-effect broadcast
        // after the session opens.
        audioFxOpened = false;
        Intent audioFx = new Intent("bbk.media.action.OPEN_AUDIOFX_CONTROL_SESSION");
        audioFx.putExtra("android.media.extra.PACKAGE_NAME", getPackageName());
        // The audio session id comes from the main video view, so the session broadcast targets
        // the current player's audio output.
        audioFx.putExtra("android.media.extra.AUDIO_SESSION", getAudioSession());
        sendBroadcast(audioFx);
    }

    private void closeAudioFxSession() {
        // Sent from onDestroy with the same package and session extras used when opening.
        Intent audioFx = new Intent("bbk.media.action.CLOSE_AUDIOFX_CONTROL_SESSION");
        audioFx.putExtra("android.media.extra.PACKAGE_NAME", getPackageName());
        audioFx.putExtra("android.media.extra.AUDIO_SESSION", getAudioSession());
        sendBroadcast(audioFx);
    }

    /**
     * 创建网速太慢提示对话框
     */
    private void showNetSlowTipDialog() {
        try {
            // Returns without a dialog once exitPlayer has run or the activity is finishing.
            if (exiting || isFinishing()) {
                return;
            }
            // A dialog already on screen is reused, so repeated timeout messages never stack
            // dialogs.
            if (netSlowDialog == null || !netSlowDialog.isShowing()) {
                netSlowDialog = new AlertDialog.Builder(this, R.style.Theme_KankanDialog).setTitle("提示")
                        .setMessage(R.string.media_play_error_for_net_or_in)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PlayerActivity.this.exitPlayer();
                            }
                        }).create();
                // Not cancelable, so the only way out is the button, which exits the player.
                netSlowDialog.setCancelable(false);
                netSlowDialog.show();
            }
        } catch (Exception e) {
            LOG.error("createNetSlowTipDialog={}", e);
        }
    }

    /**
     * 手机网络下弹出提示对话框
     */
    private void showMobileNetworkDialog() {
        try {
            // Same single-instance rule as the slow-network dialog: a visible dialog is not
            // replaced.
            if (mobileNetDialog == null || !mobileNetDialog.isShowing()) {
                mobileNetDialog = new AlertDialog.Builder(this, R.style.Theme_KankanDialog).setTitle("网络提醒").setMessage(R.string.tips_mobile_network)
                        .setNegativeButton("继续", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Continue resumes the view that was paused by the caller before
                                // this dialog was shown.
                                videoView.start();
                            }
                        }).setPositiveButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PlayerActivity.this.exitPlayer();
                            }
                        }).create();
                mobileNetDialog.setCanceledOnTouchOutside(false);
                mobileNetDialog.setCancelable(false);
                mobileNetDialog.show();
            }
        } catch (Exception e) {
            LOG.error("createNetWifiToGpsTipDialog={}", e);
        }
    }

    private String resolveVideoPath(PlaySource playSource) {
        // Returns null for a null source or an unusable local path, which makes startPlayback show
        // a toast and exit.
        String url = null;
        if (playSource != null) {
            if (playSource instanceof IntentPlaySource) {
                url = playSource.getUrl();
            } else {
                //从设置中读取看点清晰度
                final int profile = PreferenceStore.getInstance(getApplicationContext()).getPlayProfile();
                // A stored profile of 0 means none was chosen, so profile 3 is used; a stored 5 is
                // fetched with the URL for profile 4.
                if (0 != profile) {
                    //看点从设置中读取
                    playSource.setProfile(profile);
                } else {
                    //看点默认清晰度
                    playSource.setProfile(3);
                }
                int currentProfile = playSource.getProfile();
                url = playSource.getUrlByProfile(currentProfile == 5 ? 4 : currentProfile);
            }
            if (url != null) {
                // URLs containing this host are rewritten to a URI served by the local media
                // server.
                if (url.contains("pubnet.media.example")) {
                    url = MediaServerManager.getInstance().getUriForPath(url).toString();
                } else if (url.startsWith("/")) {
                    File file = new File(url);
                    if (file.exists()) {
                        if (url.toLowerCase(Locale.US).endsWith(".xv")) {
                            url = MediaServerManager.getInstance().getUriForFile(file).toString();
                        } else {
                            url = Uri.encode(url, "/");
                        }
                    } else {
                        // A missing file is still served through the media server when its path
                        // starts with /.movies/; any other missing file yields null.
                        if (url.startsWith("/.movies/")) {
                            url = MediaServerManager.getInstance().getUriForFile(file).toString();
                        } else {
                            url = null;
                        }
                    }
                }
            }
        }

        LOG.info("videoPath={}", url);
        return url;
    }

    private void onNetworkChanged(Context context, boolean connected) {
        // Duplicate broadcasts with an unchanged state return here before any UI work.
        if (connected == networkConnected) {
            return;
        }
        if (connected) {
            networkConnected = true;
        } else {
            networkConnected = false;
        }

        // Intent sources are not affected by network changes, so they get neither the mobile
        // prompt nor the exit on disconnect.
        if (mediaController.getCurrentVideoItem() instanceof IntentPlaySource) {
            return;
        }

        //网络变化时提醒
        if (networkConnected) {
            // 手机网络需要弹出提示，先暂停再弹出提示框
            MobileDataTipManager mobileDataTipManager = MobileDataTipManager.getInstance();
            if (mobileDataTipManager.isMobileConnected()) {
                // The flag set from the launching intent absorbs one mobile-network prompt and is
                // then cleared.
                if (mobileAlertRequested) {
                    // 已带有手机网络提醒标记，本次不再提示
                    mobileAlertRequested = false;
                } else {
                    // Playback is paused before the check; resumeRunnable restarts it and
                    // stopRunnable closes the player.
                    videoView.pause();
                    mobileDataTipManager.checkMobileNetwork(this, resumeRunnable, stopRunnable);
                }
            }
        } else {
            DeviceUtils.showToast(context, "无网络", Toast.LENGTH_SHORT);
            // Losing the network ends online playback immediately.
            exitPlayer();
        }
    }

    private void saveWebPlayRecord(LocalPlayRecord record, int movieId) {
        try {
            // The episode index comes from the launching intent, not from the local record.
            int episodeIndex = getIntent().getIntExtra("episode_index", 0);
            if (movieId > 0) {
                PlayRecordDao dao = new PlayRecordDao(this);
                PlayRecord playRecord = dao.findByMovieId(movieId);
                if (playRecord != null) {
                    playRecord.name = record.name;
                    playRecord.duration = record.duration;
                    playRecord.position = record.position;
                    playRecord.index = episodeIndex;
                    // Type is forced to 1 for records reached through a movie id.
                    playRecord.type = 1;
                    playRecord.dts = dtsEnabled ? 1 : 0;
                    dao.save(playRecord);
                }
            }
        } catch (Exception e) {
            LOG.warn("save web play record. record={}", record);
        }
    }

    private void syncRecordsByPath(LocalPlayRecordDao dao, LocalPlayRecord record) {
        // Only records without a movie id look for siblings sharing the same path.
        if (record.movieId == 0) {
            for (LocalPlayRecord localPlayRecord : dao.findRecordByPath(record.path)) {
                localPlayRecord.position = record.position;
                localPlayRecord.duration = record.duration;
                // The loop stops at the first sibling carrying a movie id, updating it and the
                // episode record linked to it.
                if (localPlayRecord.movieId > 0) {
                    dao.update(localPlayRecord);
                    saveWebPlayRecord(record, localPlayRecord.movieId);
                    break;
                }
            }
        }
    }

    private void saveLocalRecordFrom(PlayRecord record) {
        LocalPlayRecordDao dao = new LocalPlayRecordDao(this);
        // The local record is matched by the episode record's movie id; a null result creates a
        // fresh record.
        LocalPlayRecord localPlayRecord = dao.getLocalPlayRecordByMovieId(record.movieId);
        if (localPlayRecord == null) {
            localPlayRecord = new LocalPlayRecord();
        }
        localPlayRecord.name = record.name;
        localPlayRecord.position = record.position;
        localPlayRecord.duration = record.duration;
        localPlayRecord.movieId = record.movieId;
        localPlayRecord.dts = dtsEnabled ? 1 : 0;
        dao.save(localPlayRecord);
    }

    private void updateTitle(PlaySource playSource) {
        String title = playSource.getTitle();
        // Single-item playlists get a trial-viewing suffix appended to the title.
        if (playlist.isSingle()) {
            title += " 试看";
        }

        if (!TextUtils.isEmpty(title)) {
            // The title is parsed as HTML, so markup in source titles is rendered rather than
            // shown as text.
            titleView.setText(Html.fromHtml(title));
        }
    }

    private void showBuffering(String loadingTips) {
        // Nothing is shown and loading stays unchanged when there is no playlist or no current
        // source.
        if (playlist != null) {
            PlaySource playSource = playlist.getCurrent();
            if (playSource != null) {
                loading = true;
                // While casting, the DLNA status panel replaces the local buffering layout.
                if (dlnaDevice != null) {
                    showDlnaLoading(loadingTips);
                } else {
                    bufferingLayout.setVisibility(View.VISIBLE);
                }
                updateTitle(playSource);

                tipsView.setText(loadingTips);
            }
        }
    }

    private void reportVideoInfo(PlaySource playSource) {
        // Sends one analytics event per started video, carrying only its title.
        HashMap<String, String> attrs = new HashMap<String, String>();
        attrs.put("vv_name", playSource.getTitle());
        AnalyticsTracker.onEvent(this, "vv_info", attrs);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void openAudioFx() {
        Intent audioFx = new Intent("bbk.media.action.OPEN_AUDIOFX_CONTROL_SESSION");
        audioFx.putExtra("android.media.extra.PACKAGE_NAME", getPackageName());
        sendBroadcast(audioFx);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void closeAudioFx() {
        Intent audioFx = new Intent("bbk.media.action.CLOSE_AUDIOFX_CONTROL_SESSION");
        audioFx.putExtra("android.media.extra.PACKAGE_NAME", getPackageName());
        sendBroadcast(audioFx);
    }

    private void findViews() {
        tipsView = (TextView) findViewById(R.id.player_tips);
        titleView = (TextView) findViewById(R.id.player_video_tv_title);
        bufferingLayout = (RelativeLayout) findViewById(R.id.player_video_rl_first_bufferring);
        videoContainer = (RelativeLayout) findViewById(R.id.video_container);
        videoView = (VideoView) findViewById(R.id.player_video_view);
        glVideoView = (GLSurfaceVideoView) findViewById(R.id.player_video_view_gl);
        // Keeps the screen on while the GL surface exists.
        glVideoView.getHolder().setKeepScreenOn(true);
        // dtsEnabled must be set before this call, since it picks the player implementation for
        // both views.
        if (isDtsEnabled()) {
            videoView.setMediaPlayerImpl(AndroidMediaPlayer.class);
            glVideoView.setMediaPlayerImpl(AndroidMediaPlayer.class);
        } else {
            videoView.setMediaPlayerImpl(KankanMediaPlayer.class);
            glVideoView.setMediaPlayerImpl(KankanMediaPlayer.class);
        }

        // The controller is built with the playlist and the main video view, so both must exist
        // here.
        mediaController = new MediaControllerWidget(this, playlist, videoView);
        mediaController.setOnBufferingListener(bufferingListener);
        mediaController.updateAudioIcons();

        int screenMode = preferences.getVideoDisplayMode();
        // Only display modes 1 to 3 from preferences are applied; any other value keeps the view's
        // default.
        if (screenMode != 0 && screenMode >= 1 && screenMode <= 3) {
            videoView.setDisplayMode(screenMode);
        }
        // Both views share the same controller and error listener, so either view reports errors
        // and controls the same way.
        videoView.setMediaController(mediaController);
        videoView.setOnErrorListener(errorListener);

        glVideoView.setMediaController(mediaController);
        glVideoView.setOnErrorListener(errorListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            applyFullscreenFlags();
        }

        dlnaContainer = findViewById(R.id.dlna_container);
        dlnaStatusView = (TextView) findViewById(R.id.dlna_status);
        dlnaDeviceView = (TextView) findViewById(R.id.dlna_device);
    }

    private boolean isDlnaPlayer() {
        boolean ret = false;
        try {
            // Compares class simple names, so it becomes true once startDlna swaps in the remote
            // player implementation; any exception counts as not DLNA.
            ret = videoView.getMediaPlayerImpl().getSimpleName().equals(BaseRemotePlayer.class
                    .getSimpleName());
            LOG.debug("isDLNAPlayer={}", ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private void bindListeners() {
        // Both views share one prepared listener, so the restore and gesture-guide logic runs
        // whichever view is active.
        videoView.setOnPreparedListener(preparedListener);
        glVideoView.setOnPreparedListener(preparedListener);
        // Touches are taken on the container around the views rather than on each view.
        videoContainer.setOnTouchListener(touchListener);
    }

    private void startPlayback() {
        if (playlist != null) {
            PlaySource playSource = playlist.getCurrent();
            if (playSource != null) {
                updateTitle(playSource);
                reportVideoInfo(playSource);

                // Only a view in state 0 gets a new path; otherwise the call just refreshes the
                // title and analytics.
                if (videoView.getCurrentState() == 0) {
                    String videoPath = resolveVideoPath(playSource);
                    // Stores the resolved path, including null when resolution failed.
                    currentVideoPath = videoPath;
                    if (videoPath != null) {
                        // 开启一个计时器，提示连接网速是否太慢
                        handler.postDelayed(timeoutRunnable, 1000);
                        PlaybackUtils.start(this);
                        // Shows the loading UI and marks the saved position for restore once the
                        // player is prepared.
                        showLoadingAndPending();
                        videoView.setVideoPath(videoPath);
                        // Both views receive the path, but only the main view is started; the GL
                        // view starts when toggleGlView switches to it.
                        glVideoView.setVideoPath(videoPath);
                        videoView.start();
                    } else {
                        DeviceUtils.showToast(getApplicationContext(), "无法播放此视频", Toast.LENGTH_SHORT);
                        exitPlayer();
                    }
                }
            }
        }
    }

    /**
     * A new listener is made on every resume. abandonAudioFocus drops it on pause, so only one is
     * held at a time.
     */
    private void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                LOG.debug("audio focus changed. focus={}", focusChange);
            }
        };

        // Transient focus on the music stream is requested; a refusal is only logged and playback
        // continues.
        int ret = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            LOG.debug("request audio focus success.");
        } else {
            LOG.warn("request audio focus failed.");
        }
    }

    public ViewGroup getRootContainer() {
        return rootContainer;
    }

    @Override
    public void fireEvent(Object sender, String beanName) {
        // Only the connection-on event is acted on, even though onCreate also registers for
        // connection-off.
        if (beanName.equals("NETWORK_CONNECTION_ON")) {

            // The network type recorded in onCreate is null when neither Wi-Fi nor mobile data was
            // up at start.
            if (preferences.getPlayNetworkState() == null) {
                return;
            }

            // A session that started on Wi-Fi and is now on mobile data posts a message, which
            // pauses the video and shows the mobile dialog.
            if (preferences.getPlayNetworkState().equals("NETWORK_CONNECTION_TYPE_WIFI") && !MobileDataTipManager.getInstance().isWifiConnected(this) && MobileDataTipManager.getInstance().isMobileDataConnected()) {
                handler.sendEmptyMessage(MSG_SHOW_MOBILE_NET);
            }
        }
    }

    public void showDlnaLoading(String statusText) {
        // Local buffering is hidden because the DLNA panel takes its place.
        bufferingLayout.setVisibility(View.GONE);

        dlnaContainer.setVisibility(View.VISIBLE);
        // Both strings are formats filled with the device name and the given status text.
        String deviceText = String.format(getString(R.string.dlna_player_loading_device), DlnaUtils.getDeviceName(dlnaDevice));
        statusText = String.format(getString(R.string.dlna_player_loading_status), statusText);
        dlnaStatusView.setText(statusText);
        dlnaDeviceView.setText(deviceText);
    }

    public void startDlna(Device device) {
        dlnaDevice = device;
        // Only the main view switches to the remote player; isDlnaPlayer reads this view to detect
        // DLNA mode.
        videoView.setMediaPlayerImpl(BaseRemotePlayer.class);

        DeviceUtils.showToast(this, "正在连接" + DlnaUtils.getDeviceName(device), Toast.LENGTH_SHORT);
        showDlnaLoading(getString(R.string.player_onloading));
    }

    /**
     * Set by callers when playback finishes, making savePlayRecord store position equal to
     * duration.
     */
    private boolean reachedEnd = false;

    /**
     * 是否播放完成
     */
    public void setReachedEnd(boolean reachedEnd) {
        this.reachedEnd = reachedEnd;
    }

    /**
     * Overwritten in onCreate from the movie_is_dts extra before any player is created.
     */
    private boolean dtsEnabled = true;
    private boolean hpxEnabled = false;
    private boolean srsEnabled = false;
    public boolean enabled = false;

    public boolean isDtsEnabled() {
        return dtsEnabled;
    }

    public boolean isHpxEnabled() {
        return hpxEnabled;
    }

    public boolean isSrsEnabled() {
        return srsEnabled;
    }

    private BroadcastReceiver hpxReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // State changes update the icon only when the flag actually flips.
            if (intent.getAction().equals("com.vivo.audiofx.hpx.changed")) {
                boolean enabled = intent.getBooleanExtra("state", false);
                if (enabled != hpxEnabled) {
                    hpxEnabled = enabled;
                    mediaController.updateDtsIcon();
                }
            }
        }
    };
    private boolean audioFxOpened;

    private BroadcastReceiver srsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.vivo.audiofx.changed")) {
                String action = intent.getStringExtra("key");
                // The key extra equal to SRS means SRS is on; any other value means it is off.
                boolean enabled = action.equals("SRS");
                if (enabled != srsEnabled) {
                    srsEnabled = enabled;
                    mediaController.updateSrsIcon();
                    // The toast appears only once a previous audio-effect broadcast has been seen
                    // since the session opened, so the first broadcast never shows it.
                    if (enabled && audioFxOpened) {
                        DeviceUtils.showToast(PlayerActivity.this, R.string.media_player_srs_opened, Toast.LENGTH_SHORT);
                    }
                }
                audioFxOpened = true;
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touch events reach the controller only when either view is playable, but are always
            // consumed.
            if ((videoView.isPlayable() || glVideoView.isPlayable()) && mediaController
                    != null) {
                mediaController.onTouchEvent(event);
            }
            return true;
        }
    };

    // handle media player

    private MediaPlayerBase.OnPreparedListener preparedListener = new MediaPlayerBase.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayerBase mp) {
            LOG.debug("onPrepared");
            loading = false;
            bufferingLayout.setVisibility(View.GONE);
            // The saved position is applied only for a fresh load, not after a quality change.
            if (pendingRestore) {
                restorePlayRecord();
            }
            if (dlnaDevice != null) {
                showDlnaLoading("准备就绪");
                mediaController.updateButtons();
            } else {
                // The gesture guide is shown until it has been marked as read.
                if (TextUtils.isEmpty(preferences.getGestureGuide())) {
                    mediaController.showGestureGuide();
                }
            }

        }
    };

    private MediaPlayerBase.OnPlaybackBufferingUpdateListener bufferingListener = new MediaPlayerBase.OnPlaybackBufferingUpdateListener() {

        @Override
        public void onPlaybackBufferingUpdate(MediaPlayerBase mp, int progress) {
            // Progress updates are ignored once loading has ended, so later buffering does not
            // bring the loading UI back.
            if (loading) {
                if (dlnaDevice == null) {
                    // The percent sign is passed as a format argument instead of being written
                    // into the format itself.
                    String loadingText = String.format(
                            getString(R.string.player_onloading_percentage), progress, "%");
                    tipsView.setText(loadingText);
                }

                // Below 100 the loading UI stays visible; reaching 100 hides it, may show the
                // gesture guide, and ends loading.
                if (progress < 100) {
                    if (dlnaDevice != null) {
                        String status = getString(R.string.player_onloading);
                        showDlnaLoading(status);
                    } else {
                        bufferingLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dlnaDevice != null) {
                        showDlnaLoading("加载完成");
                    } else {
                        bufferingLayout.setVisibility(View.GONE);
                        if (TextUtils.isEmpty(preferences.getGestureGuide())) {
                            mediaController.showGestureGuide();
                        }
                    }
                    loading = false;
                }
            }
        }
    };

    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.debug("time tick.");
            // Saves progress on each clock-tick broadcast while the activity is resumed, since the
            // receiver is registered only between onResume and onPause.
            savePlayRecord();
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Headset changes are ignored during DLNA casting because sound plays on the remote
            // device.
            if (dlnaDevice != null) {
                return;
            }

            int state = intent.getIntExtra("state", -1);//0为拔出，1为插入，-1异常
            boolean old = headsetPlugged;
            // Any state other than 1, including -1, counts as unplugged for the flag; only state 0
            // pauses playback.
            headsetPlugged = state == 1;
            LOG.debug("headset plug state changed. state={}", state);
            if (state == 0 && videoView.isPlaying()) {
                videoView.pause();
                mediaController.refreshControls();
                LOG.info("headset unplugged. pause video playback.");

            }

            // The controller icon is refreshed only when the plugged flag changed.
            if (old != headsetPlugged) {
                refreshMediaController();
            }
        }
    };

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (dlnaDevice != null) {
                return;
            }

            // 电量低于 10% 视为低电量
            boolean wasLow = batteryLow;
            int level = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 100);
            // Integer percentage: level 9 of 100 gives 9 and is low; level 20 of 200 gives 10 and
            // is not low.
            batteryLow = level * 100 / scale < 10;
            if (wasLow != batteryLow) {
                refreshMediaController();
            }
        }
    };

    private boolean headsetPlugged = false;

    private boolean batteryLow = false;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnection = intent.getBooleanExtra("noConnectivity", false);
            // The noConnectivity extra defaults to false, so a broadcast without it is treated as
            // connected.
            onNetworkChanged(context, !noConnection);

        }
    };

    /**
     * 停止播放的Runnable 事件
     */
    private final Runnable stopRunnable = new Runnable() {

        @Override
        public void run() {
            // Handed to the mobile-data check as its cancel action.
            PlayerActivity.this.exitPlayer();
        }
    };

    /**
     * 继续播放的Runnable 事件
     */
    private final Runnable resumeRunnable = new Runnable() {

        @Override
        public void run() {
            // Handed to the mobile-data check as its continue action; it hides the controller
            // before restarting playback.
            PlayerActivity.this.mediaController.hide();
            PlayerActivity.this.videoView.start();
        }
    };

    private final MediaPlayerBase.OnErrorListener errorListener = new MediaPlayerBase.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayerBase mp, int what, int extra) {
            // Errors from the remote player end the DLNA session with a toast; other errors show a
            // blocking dialog.
            if (mp instanceof BaseRemotePlayer) {
                dlnaNotification.cancel();

                String msg = "DLNA播放已停止";
                switch (what) {
                    // Code -110 from the remote player shows a connection-failure message; other
                    // codes show the generic stopped message.
                    case -110:
                        msg = "连接失败！";
                        break;
                }

                DeviceUtils.showToast(PlayerActivity.this, msg, Toast.LENGTH_SHORT);
                exitPlayer();
            } else {
                int message = R.string.VideoView_error_text_unknown;
                // Code 200 gets the progressive-playback message, and the three listed codes share
                // the network error message; anything else is unknown.
                if (what == 200) {
                    message = R.string.VideoView_error_text_invalid_progressive_playback;
                } else if (what == -1004 || what == -38
                        || what == -110) {
                    message = R.string.media_play_error_for_net_or_in;
                }
                // Stopping the timeout check keeps the slow-network dialog from appearing on top
                // of this error dialog.
                if (timeoutRunnable != null) {
                    handler.removeCallbacks(timeoutRunnable);
                }
                new AlertDialog.Builder(PlayerActivity.this).setMessage(message).

                    setPositiveButton(R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                PlayerActivity.this.exitPlayer();
                            }
                        }).setCancelable(false).show();
            }

            // Returns true for every error so the player treats it as handled.
            return true;
        }
    };

    String currentVideoPath = null;


    @SuppressLint("HandlerLeak")
    public PlayerActivity() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // The slow-network message only shows its dialog, since the timeout check already
                // paused; the mobile message pauses here first.
                if (msg.what == MSG_SHOW_NET_SLOW) {
                    PlayerActivity.this.showNetSlowTipDialog();
                } else if (msg.what == MSG_SHOW_MOBILE_NET) {
                    videoView.pause();
                    PlayerActivity.this.showMobileNetworkDialog();
                }
            }
        };

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // The counter grows on each run and is not reset here, so 60 runs at one-second
                // spacing give roughly one minute of waiting.
                waitCounter++;

                // Either the controller reporting buffer ready or the view playing stops the
                // polling.
                if ((!mediaController.isBufferReady()) && (!videoView.isPlaying())) {
                    if (waitCounter >= 60) {
                        // 显示提示
                        videoView.pause();
                        // Pauses, posts the dialog message and removes any pending run, ending the
                        // checks.
                        handler.sendEmptyMessage(MSG_SHOW_NET_SLOW);
                        handler.removeCallbacks(timeoutRunnable);
                    } else {
                        handler.postDelayed(this, 1000);
                    }
                } else {
                    handler.removeCallbacks(timeoutRunnable);
                }
            }
        };
    }

    public boolean isLoading() {
        return loading;
    }

    public void showLoadingAndPending() {
        // Used for a fresh load: shows loading and arms the restore for onPrepared.
        showBuffering(getString(R.string.player_onloading));
        pendingRestore = true;
    }

    public void showQualityChange() {
        // Used for a quality switch: shows a different loading text and disarms the restore.
        showBuffering(getString(R.string.player_onChange_quality));
        pendingRestore = false;
    }

    public void clearPending() {
        pendingRestore = false;
    }

    public boolean isHeadsetPlugged() {
        return headsetPlugged;
    }

    public boolean isBatteryLow() {
        return batteryLow;
    }

    public VideoView getVideoView() {
        return videoView;
    }

    public GLSurfaceVideoView getGlVideoView() {
        return glVideoView;
    }

    public void handleBack() {
        // While casting, back asks for confirmation before disconnecting; otherwise it exits at
        // once.
        if (dlnaDevice != null) {
            showDlnaDisconnectDialog();
        } else {
            exitPlayer();
        }

    }

    /**
     * 退出播放窗体
     */
    public void exitPlayer() {
        finishRequested = true;
        // 断开连接后再退出程序
        if (isDlnaPlayer()) {
            dlnaNotification.cancel();

            savePlayRecord();
            mediaController.hide();
            videoView.release();
        } else {
            getWindow().clearFlags(Integer.MIN_VALUE);
        }

        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        // Nulling the runnable makes the error listener skip removal after exit.
        timeoutRunnable = null;

        exiting = true;
        // Runs last, after the flags that onPause and the dialogs check are set.
        this.finish();
    }

    @SuppressLint("NewApi")
    public void showDlnaDisconnectDialog() {
        // A visible confirmation dialog is reused instead of stacking another.
        if (exitDialog == null || !exitDialog.isShowing()) {
            exitDialog = new AlertDialog.Builder(this, R.style.Theme_KankanDialog).setTitle("断开DLNA播放")
                    .setMessage("DLNA播放将停止，是否继续?").setNegativeButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    exitPlayer();
                                }
                            }).setPositiveButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).create();
            exitDialog.setCancelable(false);
            exitDialog.show();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        // Back is always consumed: DLNA and locked controls act on key-up, while plain playback
        // exits on the first back event received.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (dlnaDevice != null) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    showDlnaDisconnectDialog();
                }
                ret = true;
            } else if (mediaController.isHomeKeyHandled()) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    mediaController.unlock();
                }
                ret = true;
            } else {
                exitPlayer();
                ret = true;
            }
        } else if (mediaController.isHomeKeyHandled() && event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mediaController.unlock();
            }
            ret = true;
        } else {
            // All other keys follow the default dispatch.
            ret = super.dispatchKeyEvent(event);
        }

        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only landscape rebuilds the controller's popup window; portrait changes just pass to the
        // superclass.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mediaController.createPopupWindow();
            mediaController.invalidate();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //网络播放需要判断网络情况
        preferences = PreferenceStore.getInstance(this);
        // Registered before the playlist check, so onDestroy unregisters it in both outcomes.
        dlnaNotification = new NotificationHelper(this);
        ActivityLifecycleRegistry.getInstance().register(this);

        // Only the presence of the extra matters, not its value.
        mobileAlertRequested = getIntent().hasExtra("mobile_network_alert");
        // playlist must exist before findViews, because MediaControllerWidget is built with it. If
        // it is null, the activity exits without inflating views or registering receivers, and
        // onDestroy uses hasMedia to skip unregistering them.
        playlist = PlayerFactory.createProvider(getIntent());
        // Only the value 1 enables DTS; the larger 3000 ms rewind applies to DTS sources only.
        if (getIntent().getIntExtra("movie_is_dts", -1) == 1) {
            dtsEnabled = true;
            seekOffset = 3000;
        } else {
            dtsEnabled = false;
        }
        if (playlist != null) {
            hasMedia = true;
            // The root view is kept so other components can reach it through getRootContainer.
            rootContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.player, null);
            setContentView(rootContainer);
            findViews();
            bindListeners();

            // Both audio-effect broadcasts go out before playback starts; onDestroy sends the
            // matching close broadcasts.
            openAudioFx();
            openAudioFxSession();
            startPlayback();

            // Records the network type playback started on; Wi-Fi wins when both are up, and
            // onResume and fireEvent compare against it.
            if (MobileDataTipManager.getInstance().isWifiConnected(this)) {
                preferences.setPlayNetworkState("NETWORK_CONNECTION_TYPE_WIFI");
            } else if (MobileDataTipManager.getInstance().isMobileDataConnected()) {
                preferences.setPlayNetworkState("NETWORK_CONNECTION_TYPE_GPRS");
            }
            wasPlaying = false;
            // Reset after startPlayback, so the first audio-effect broadcast received never shows
            // the SRS toast.
            audioFxOpened = false;
            registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            registerReceiver(hpxReceiver, new IntentFilter("com.vivo.audiofx.hpx.changed"));
            registerReceiver(srsReceiver, new IntentFilter("com.vivo.audiofx.changed"));

            mediaController.registerReceivers();
            EventBus.getInstance().addListener(this, "NETWORK_CONNECTION_ON");
            EventBus.getInstance().addListener(this, "NETWORK_CONNECTION_OFF");
        } else {
            // Without a playlist no views exist, so hasMedia stays false and onDestroy skips every
            // view and receiver call.
            hasMedia = false;
            exitPlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Everything released here was set up only on the playlist branch of onCreate.
        if (hasMedia) {
            mediaController.unregisterReceivers();

            unregisterReceiver(headsetReceiver);
            unregisterReceiver(batteryReceiver);
            unregisterReceiver(hpxReceiver);
            unregisterReceiver(srsReceiver);
            wasPlaying = false;
            // Clearing the prepared listeners stops a late prepare from running restore logic on a
            // destroyed activity.
            videoView.setOnPreparedListener(null);
            glVideoView.setOnPreparedListener(null);

            closeAudioFx();
            closeAudioFxSession();

            EventBus.getInstance().removeListener(this, "NETWORK_CONNECTION_ON");
            EventBus.getInstance().removeListener(this, "NETWORK_CONNECTION_OFF");

        }
        ActivityLifecycleRegistry.getInstance().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A duration of -1 also counts as playing, so a source still loading is restarted on
        // resume.
        wasPlaying = videoView.getDuration() == -1 || videoView.isPlaying();
        wasDisplayMode3 = videoView.getDisplayMode() == 3;
        if (!isDlnaPlayer()) {
            videoView.pause();
            // The position is read after pausing and consumed by onResume.
            savedPosition = videoView.getCurrentPosition();

            // Mode 3 is switched through 1 and 2 while paused; onResume sets 3 again.
            if (wasDisplayMode3) {
                videoView.updateDisplayMode(1);
                videoView.updateDisplayMode(2);
            }
        } else if (!finishRequested) {
            String title = DlnaUtils.getDeviceName(dlnaDevice);
            String text = titleView.getText().toString();
            String status = videoView.isPlaying() ? "正在播放" : "停止播放";
            dlnaNotification.updateNotification(title, text, status);
            dlnaNotification.show();
        }

        // Paired with the registration in onResume.
        unregisterReceiver(timeTickReceiver);
        if (isWebPlayMode()) {
            unregisterReceiver(connectivityReceiver);
        }

        mediaController.hideVoiceWidget();

        PlaybackUtils.stop();

        // 去除音频捕获
        abandonAudioFocus();

        // 保存影片记录
        if (!isDlnaPlayer()) {
            savePlayRecord();
        }

        // 停止统计
        AnalyticsTracker.onPause(this);
        AnalyticsTracker.onPageEnd(this, "vv");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 已播放完成的记录重置播放位置
        clearFinishedRecord();
        // 统计，开始播放
        AnalyticsTracker.onResume(this);
        AnalyticsTracker.onPageStart(this, "vv");

        // 申请音频处理
        requestAudioFocus();


        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        if (isWebPlayMode()) {
            registerReceiver(connectivityReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        }

        if (!isDlnaPlayer()) {
            // A view in state 0 with target state 0 has been reset, so loading is shown again and
            // the saved position will be restored when prepared.
            if (videoView.getCurrentState() == 0 && videoView
                    .getTargetState() == 0) {
                showLoadingAndPending();
            }
            if (wasPlaying) {
                // Example: a saved 5000 with the default offset seeks to 4000; a saved 800 is not
                // past the offset, so no seek and the saved value stays.
                if (savedPosition > seekOffset) {
                    videoView.seekTo(savedPosition - seekOffset);
                    savedPosition = -1;
                }

                if (wasDisplayMode3) {
                    videoView.setDisplayMode(3);
                }
                videoView.start();
                // Cleared so a later resume without a new pause does not restart playback.
                wasPlaying = false;
            }
        } else {
            // Returning to the activity removes the background DLNA notification.
            dlnaNotification.cancel();
        }

        if (preferences.getPlayNetworkState() == null) {
            return;
        }

        // A session started on Wi-Fi that finds mobile data up pauses and asks before continuing.
        if (preferences.getPlayNetworkState().equals("NETWORK_CONNECTION_TYPE_WIFI") && MobileDataTipManager.getInstance()
                .isMobileDataConnected()) {
            videoView.pause();
            PlayerActivity.this.showMobileNetworkDialog();
        }
    }

    public int getAudioSession() {
        // Read from the main view only, even while the GL view is active.
        return videoView.getAudioSessionId();
    }

    public boolean isGlMode() {
        return glMode;
    }

    public void toggleGlView() {
        try {
            if (!glMode) {
                // The position is read before stopping, since stopping the view can lose it.
                int position = videoView.getCurrentPosition();
                videoView.stopPlayback();
                glVideoView.setVisibility(View.INVISIBLE);
                videoView.setVisibility(View.GONE);

                // The GL view is started before seeking, so the position is applied to a started
                // player.
                glVideoView.start();
                glVideoView.seekTo(position);
                glVideoView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                glMode = true;
            } else {
                int position = glVideoView.getCurrentPosition();
                glVideoView.stopPlayback();
                glVideoView.setVisibility(View.GONE);

                videoView.start();
                videoView.seekTo(position);
                videoView.setVisibility(View.VISIBLE);
                // The main view's surface is attached again as its display after it has been
                // hidden.
                videoView.setDisplay(videoView.getHolder());
                glMode = false;

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // On any exception the main view is made visible again and the GL view hidden, without
            // changing glMode.
            glVideoView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            LOG.debug("openGLSuferView ={}", ex);
        }
    }
}
