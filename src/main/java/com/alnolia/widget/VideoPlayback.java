/*
 * currentState tracks where the player is and targetState where callers want it to be. start,
 * pause and seekTo calls made before preparation are stored, and preparedListener replays them.
 * Every player callback passes through a private listener that updates this state before
 * forwarding to the listener the view or controller set. surfaceCreated and setVideoPath both call
 * openVideo, and whichever runs second actually opens the player. measure turns the video size and
 * displayMode into the view's measured size.
 */
package com.alnolia.widget;

import android.media.AudioManager;
import android.net.Uri;
import android.view.View;

import com.alnolia.log.Logger;
import com.alnolia.media.AndroidMediaPlayer;
import com.alnolia.media.MediaPlayerBase;

/**
 * The player state machine of VideoView and GLSurfaceVideoView, after android.widget.VideoView:
 * states -1 (error) to 5 (completed) with a target state, the player opened once a path and a
 * surface are both there and released when the surface goes. The player is made from the class
 * given to setMediaPlayerImpl, so a view can switch between local and remote players.
 */
class VideoPlayback implements MediaControllerView.VideoPlayerControl {

	static final int STATE_ERROR = -1;
	static final int STATE_IDLE = 0;
	static final int STATE_PREPARING = 1;
	static final int STATE_PREPARED = 2;
	static final int STATE_PLAYING = 3;
	static final int STATE_PAUSED = 4;
	static final int STATE_PLAYBACK_COMPLETED = 5;

	/** What the view gives the player: its surface, and what it does with the video size. */
	interface Display {
		boolean hasSurface();

		void attach(MediaPlayerBase player);

		void onVideoSizeChanged(int width, int height);
	}

	private static final Logger LOG = Logger.getLogger(VideoPlayback.class);

	private final View view;
	private final Display display;

	/**
	 * Created with newInstance, so any class given here needs an accessible no-argument
	 * constructor.
	 */
	private Class<? extends MediaPlayerBase> playerImpl = AndroidMediaPlayer.class;
	private MediaPlayerBase player;
	private Uri uri;
	private int currentState = STATE_IDLE;
	private int targetState = STATE_IDLE;
	/**
	 * A seek asked for before preparation; 0 means none is pending.
	 */
	private int seekWhenPrepared;
	/**
	 * Set by bufferingListener and reset to 0 each time a player opens.
	 */
	private int bufferPercentage;
	private int videoWidth;
	private int videoHeight;
	/** 1 fits the video in the view, 2 stretches it over the view, 3 fills the view and crops. */
	private int displayMode = 1;

	private MediaControllerView controller;
	private MediaPlayerBase.OnPreparedListener onPreparedListener;
	private MediaPlayerBase.OnErrorListener onErrorListener;
	private MediaPlayerBase.OnInfoListener onInfoListener;
	private MediaPlayerBase.OnCompletionListener onCompletionListener;
	private MediaPlayerBase.OnPlaybackBufferingUpdateListener onPlaybackBufferingUpdateListener;
	private MediaControllerView.VisibilityListener surfaceListener;

	VideoPlayback(View view, Display display) {
		this.view = view;
		this.display = display;
	}

	private final MediaPlayerBase.OnPreparedListener preparedListener = new MediaPlayerBase.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayerBase mp) {
			// Set before the user listener runs, so a seekTo or start made inside that listener
			// goes straight to the player.
			currentState = STATE_PREPARED;
			if (onPreparedListener != null) {
				onPreparedListener.onPrepared(mp);
			}
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			// The listener may have sought already, which clears the pending position.
			if (seekWhenPrepared != 0) {
				seekTo(seekWhenPrepared);
			}
			// Picks up a start() made while preparing.
			if (targetState == STATE_PLAYING) {
				start();
			}
		}
	};

	private final MediaPlayerBase.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayerBase.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayerBase mp, int width, int height) {
			videoWidth = width;
			videoHeight = height;
			display.onVideoSizeChanged(width, height);
		}
	};

	private final MediaPlayerBase.OnCompletionListener completionListener = new MediaPlayerBase.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayerBase mp) {
			currentState = STATE_PLAYBACK_COMPLETED;
			targetState = STATE_PLAYBACK_COMPLETED;
			if (onCompletionListener != null) {
				onCompletionListener.onCompletion(mp);
			}
		}
	};

	private final MediaPlayerBase.OnErrorListener errorListener = new MediaPlayerBase.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayerBase mp, int what, int extra) {
			LOG.warn("error. what={} extra={}", what, extra);
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			// Returns true only when a user listener exists and reports the error handled.
			return onErrorListener != null && onErrorListener.onError(mp, what, extra);
		}
	};

	private final MediaPlayerBase.OnInfoListener infoListener = new MediaPlayerBase.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayerBase mp, int what, int extra) {
			return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
		}
	};

	private final MediaPlayerBase.OnBufferingUpdateListener bufferingListener = new MediaPlayerBase.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayerBase mp, int percent) {
			bufferPercentage = percent;
		}
	};

	private final MediaPlayerBase.OnPlaybackBufferingUpdateListener playbackBufferingListener = new MediaPlayerBase.OnPlaybackBufferingUpdateListener() {
		@Override
		public void onPlaybackBufferingUpdate(MediaPlayerBase mp, int percent) {
			if (onPlaybackBufferingUpdateListener != null) {
				onPlaybackBufferingUpdateListener.onPlaybackBufferingUpdate(mp, percent);
			}
		}
	};

	private void openVideo() {
		// Both a path and a surface are needed. The call that supplies the second one opens the
		// player.
		if (uri == null || !display.hasSurface()) {
			// Opened again once both are there.
			return;
		}
		// Keeps targetState, so a start() requested before this reopen still takes effect once the
		// new player is prepared.
		release(false);
		try {
			player = playerImpl.newInstance();
			player.createPlayer(view.getContext());
			// Listeners go on before setDataSource and prepareAsync, so no early callback is
			// missed.
			player.setOnPreparedListener(preparedListener);
			player.setOnVideoSizeChangedListener(sizeChangedListener);
			player.setOnCompletionListener(completionListener);
			player.setOnErrorListener(errorListener);
			player.setOnInfoListener(infoListener);
			player.setOnBufferingUpdateListener(bufferingListener);
			player.setOnPlaybackBufferingUpdateListener(playbackBufferingListener);
			bufferPercentage = 0;
			player.setDataSource(view.getContext(), uri, null);
			// The view attaches its surface after the data source is set and before preparation
			// starts.
			display.attach(player);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepareAsync();
			currentState = STATE_PREPARING;
			if (controller != null) {
				controller.setMediaListener(player);
			}
		} catch (Exception e) {
			LOG.warn("unable to open {}: {}", uri, e);
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			// player is null here when newInstance or createPlayer failed, and the user listener
			// receives that null.
			errorListener.onError(player, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void release(boolean clearTargetState) {
		if (player != null) {
			player.reset();
			player.release();
			player = null;
			currentState = STATE_IDLE;
			// surfaceDestroyed and release() pass true and openVideo passes false. With true, a
			// returning surface reopens the video but does not start it.
			if (clearTargetState) {
				targetState = STATE_IDLE;
			}
		}
	}

	private boolean isInPlaybackState() {
		// Only PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED allow calls to the player.
		return player != null && currentState != STATE_ERROR && currentState != STATE_IDLE
				&& currentState != STATE_PREPARING;
	}

	/** The controller drives this playback and sits over the view's parent. */
	private void attachMediaController() {
		if (controller != null) {
			controller.setMediaPlayer(this);
			// The controller anchors on the parent when it is a View, and on this view otherwise.
			controller.setAnchorView(view.getParent() instanceof View ? (View) view.getParent() : view);
			if (player != null) {
				controller.setMediaListener(player);
			}
		}
	}

	void setMediaController(MediaControllerView controller) {
		// The old controller is hidden before it is replaced.
		if (this.controller != null) {
			this.controller.hide();
		}
		this.controller = controller;
		// Attaches now only if the view is visible. Otherwise it waits for a later
		// setVisibility(VISIBLE).
		onVisibilitySet(view.getVisibility());
	}

	/** Showing the view again hands the controller back to it. */
	void onVisibilitySet(int visibility) {
		if (visibility == View.VISIBLE) {
			attachMediaController();
		}
	}

	MediaControllerView getMediaController() {
		return controller;
	}

	void surfaceCreated() {
		openVideo();
		if (surfaceListener != null) {
			surfaceListener.onShow();
		}
	}

	void surfaceDestroyed() {
		if (surfaceListener != null) {
			// The surface listener, then the controller, are told before the player is released
			// with its target state cleared.
			surfaceListener.onHide();
		}
		if (controller != null) {
			controller.hide();
		}
		release(true);
	}

	void setMediaPlayerImpl(Class<? extends MediaPlayerBase> impl) {
		playerImpl = impl;
	}

	Class<? extends MediaPlayerBase> getMediaPlayerImpl() {
		return playerImpl;
	}

	void setOnPreparedListener(MediaPlayerBase.OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	void setOnErrorListener(MediaPlayerBase.OnErrorListener listener) {
		onErrorListener = listener;
	}

	int getCurrentState() {
		return currentState;
	}

	int getTargetState() {
		return targetState;
	}

	boolean isPlayable() {
		return isInPlaybackState();
	}

	void setDisplay(android.view.SurfaceHolder holder) {
		// Ignored when no player is open.
		if (player != null) {
			player.setDisplay(holder);
		}
	}

	void stopPlayback() {
		// The uri is kept, so a later surfaceCreated opens the same video again.
		if (player != null) {
			player.stop();
			player.release();
			player = null;
			currentState = STATE_IDLE;
			targetState = STATE_IDLE;
		}
	}

	int getDisplayMode() {
		return displayMode;
	}

	void setDisplayMode(int mode) {
		displayMode = mode;
		view.requestLayout();
	}

	/** Only modes 1 to 3 are taken. */
	boolean updateDisplayMode(int mode) {
		// An out-of-range mode leaves the current one unchanged.
		if (mode < 1 || mode > 3) {
			return false;
		}
		setDisplayMode(mode);
		return true;
	}

	/** Width and height of the view for the display mode, as onMeasure wants them. */
	int[] measure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize returns the video size under UNSPECIFIED and the spec's size under
		// AT_MOST or EXACTLY.
		int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
		int height = View.getDefaultSize(videoHeight, heightMeasureSpec);
		if (videoWidth > 0 && videoHeight > 0 && displayMode != 2) {
			// Compares videoWidth/videoHeight with width/height by cross-multiplying in long,
			// which avoids both division and int overflow.
			boolean videoWider = (long) videoWidth * height > (long) width * videoHeight;
			// Mode 1 shrinks the dimension that overflows, and mode 3 grows the other one. For an
			// exact 1080x1080 view and a 1920x1080 video, the video is wider. Mode 1 gives height
			// 1080*1080/1920 = 607, and mode 3 gives width 1080*1920/1080 = 1920.
			if (videoWider == (displayMode == 1)) {
				height = (int) ((long) width * videoHeight / videoWidth);
			} else {
				width = (int) ((long) height * videoWidth / videoHeight);
			}
		}
		return new int[] { width, height };
	}

	@Override
	public void setVideoPath(String path) {
		uri = Uri.parse(path);
		// A new path drops any seek pending for the old one.
		seekWhenPrepared = 0;
		// Does nothing until a surface exists; surfaceCreated opens the video later.
		openVideo();
		view.requestLayout();
		view.invalidate();
	}

	@Override
	public void release() {
		release(true);
	}

	@Override
	public void setOnInfoListener(MediaPlayerBase.OnInfoListener listener) {
		onInfoListener = listener;
	}

	@Override
	public void setOnCompletionListener(MediaPlayerBase.OnCompletionListener listener) {
		onCompletionListener = listener;
	}

	@Override
	public void setOnPlaybackBufferingUpdateListener(MediaPlayerBase.OnPlaybackBufferingUpdateListener listener) {
		onPlaybackBufferingUpdateListener = listener;
	}

	@Override
	public void setSurfaceListener(MediaControllerView.VisibilityListener listener) {
		surfaceListener = listener;
	}

	@Override
	public void start() {
		if (isInPlaybackState()) {
			player.start();
			currentState = STATE_PLAYING;
		}
		// Set even when the player is not ready, so preparedListener starts it.
		targetState = STATE_PLAYING;
	}

	@Override
	public void pause() {
		// Only a playing player is paused, but the target still becomes PAUSED.
		if (isInPlaybackState() && player.isPlaying()) {
			player.pause();
			currentState = STATE_PAUSED;
		}
		targetState = STATE_PAUSED;
	}

	/** -1 until the player is prepared. */
	@Override
	public int getDuration() {
		return isInPlaybackState() ? player.getDuration() : -1;
	}

	@Override
	public int getCurrentPosition() {
		// 0 while no player is prepared.
		return isInPlaybackState() ? player.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			player.seekTo(msec);
			seekWhenPrepared = 0;
		} else {
			// Stored until preparedListener replays it.
			seekWhenPrepared = msec;
		}
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && player.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// Reports 0 while no player is open, whatever the last update said.
		return player != null ? bufferPercentage : 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return player != null ? player.getAudioSessionId() : 0;
	}
}
