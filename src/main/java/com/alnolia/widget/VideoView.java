/*
 * Connects a SurfaceView to VideoPlayback. The holder callback records the surface holder and
 * tells playback when the surface appears or goes, and the Display gives that holder to each new
 * player. Almost every public method forwards to playback, which keeps all the state rules.
 * onMeasure takes its size from playback.measure, and key events go to the controller first.
 */
package com.alnolia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alnolia.media.MediaPlayerBase;

/**
 * A SurfaceView that plays a video with a player of the class given to setMediaPlayerImpl, after
 * android.widget.VideoView, and drives the MediaControllerView given to setMediaController.
 */
public class VideoView extends SurfaceView {

	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed; Display.hasSurface is true
	 * exactly then.
	 */
	private SurfaceHolder surfaceHolder;

	private final VideoPlayback playback = new VideoPlayback(this, new VideoPlayback.Display() {
		@Override
		public boolean hasSurface() {
			return surfaceHolder != null;
		}

		@Override
		public void attach(MediaPlayerBase player) {
			// Called from openVideo after setDataSource and before prepareAsync, while
			// surfaceHolder is known to be non-null.
			player.setDisplay(surfaceHolder);
			player.setScreenOnWhilePlaying(true);
		}

		@Override
		public void onVideoSizeChanged(int width, int height) {
			// Playback has already stored the size, so only a new measure is needed.
			requestLayout();
		}
	});

	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Stored before playback.surfaceCreated, because openVideo checks hasSurface and
			// attach uses this holder.
			surfaceHolder = holder;
			playback.surfaceCreated();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Cleared first, so hasSurface is false while playback releases the player.
			surfaceHolder = null;
			playback.surfaceDestroyed();
		}
	};

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(surfaceCallback);
		// Focus lets key events reach dispatchKeyEvent below.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int[] size = playback.measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(size[0], size[1]);
	}

	/**
	 * The controller's panel never takes focus, so keys reach it through this view.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		MediaControllerView controller = playback.getMediaController();
		// A key the controller consumes stops here; any other key goes through normal dispatch.
		if (controller != null && controller.dispatchKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		playback.onVisibilitySet(visibility);
	}

	public void setMediaController(MediaControllerView controller) {
		playback.setMediaController(controller);
	}

	public void setMediaPlayerImpl(Class<? extends MediaPlayerBase> impl) {
		playback.setMediaPlayerImpl(impl);
	}

	public Class<? extends MediaPlayerBase> getMediaPlayerImpl() {
		return playback.getMediaPlayerImpl();
	}

	public void setOnPreparedListener(MediaPlayerBase.OnPreparedListener listener) {
		playback.setOnPreparedListener(listener);
	}

	public void setOnErrorListener(MediaPlayerBase.OnErrorListener listener) {
		playback.setOnErrorListener(listener);
	}

	public void setVideoPath(String path) {
		playback.setVideoPath(path);
	}

	public void start() {
		playback.start();
	}

	public void pause() {
		playback.pause();
	}

	public void seekTo(int msec) {
		playback.seekTo(msec);
	}

	public boolean isPlaying() {
		return playback.isPlaying();
	}

	public int getCurrentPosition() {
		return playback.getCurrentPosition();
	}

	/** -1 until the player is prepared. */
	public int getDuration() {
		return playback.getDuration();
	}

	public int getAudioSessionId() {
		return playback.getAudioSessionId();
	}

	public void release() {
		// Also resets the target state to idle.
		playback.release();
	}

	public void stopPlayback() {
		playback.stopPlayback();
	}

	public void setDisplay(SurfaceHolder holder) {
		playback.setDisplay(holder);
	}

	/** 0 is idle; see VideoPlayback for the others. */
	public int getCurrentState() {
		return playback.getCurrentState();
	}

	public int getTargetState() {
		return playback.getTargetState();
	}

	public boolean isPlayable() {
		return playback.isPlayable();
	}

	public int getDisplayMode() {
		return playback.getDisplayMode();
	}

	/**
	 * Unlike updateDisplayMode, any value is stored. measure treats values other than 1 and 2 like
	 * 3.
	 */
	public void setDisplayMode(int mode) {
		playback.setDisplayMode(mode);
	}

	public boolean updateDisplayMode(int mode) {
		return playback.updateDisplayMode(mode);
	}
}
