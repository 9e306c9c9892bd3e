/*
 * Wraps a VideoPlayback in a GLSurfaceView. The view reports its surface's creation and
 * destruction to playback, lets playback.measure size it, and forwards its public playback calls
 * unchanged. The Display it hands to VideoPlayback answers hasSurface from a flag kept by the
 * surface callbacks. It passes each new player, or null, to the renderer, and gives the renderer
 * the video size before asking for a new layout.
 */
package com.alnolia.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.alnolia.media.MediaPlayerBase;

/**
 * Plays a video like VideoView, but the player draws into the SurfaceTexture of an HdVideoRenderer,
 * which renders it with OpenGL ES 2. It takes the controller over only while visible.
 */
public class GLSurfaceVideoView extends GLSurfaceView {

	/**
	 * Joins GLSurfaceView.Renderer with SurfaceTexture.OnFrameAvailableListener, so one object can
	 * draw frames and also hear when a new frame is ready.
	 */
	public interface VideoRenderer extends GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
	}

	private final HdVideoRenderer renderer = new HdVideoRenderer();

	/**
	 * True from surfaceCreated until surfaceDestroyed. Playback reads it through
	 * Display.hasSurface to decide whether openVideo may open a player.
	 */
	private boolean hasSurface;

	private final VideoPlayback playback = new VideoPlayback(this, new VideoPlayback.Display() {
		@Override
		public boolean hasSurface() {
			return hasSurface;
		}

		@Override
		public void attach(MediaPlayerBase player) {
			// The renderer hands its surface over now, or once the GL thread has made it.
			renderer.setMediaPlayer(player);
		}

		@Override
		public void onVideoSizeChanged(int width, int height) {
			// VideoPlayback has already stored the new size. The renderer gets it first, then
			// requestLayout reruns onMeasure with it.
			renderer.setVideoSize(width, height);
			requestLayout();
		}
	});

	public GLSurfaceVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Must come before setRenderer, because GLSurfaceView fixes its EGL context settings once
		// a renderer is set.
		setEGLContextClientVersion(2);
		setRenderer(renderer);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		// Set before playback.surfaceCreated, since openVideo returns early while hasSurface is
		// false.
		hasSurface = true;
		playback.surfaceCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The flag is cleared and the renderer dropped from the player before playback releases
		// it. The superclass teardown runs only after the player is gone.
		hasSurface = false;
		renderer.setMediaPlayer(null);
		playback.surfaceDestroyed();
		super.surfaceDestroyed(holder);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Returns {width, height} for the current display mode and video size.
		int[] size = playback.measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(size[0], size[1]);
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

	public void setOnPreparedListener(MediaPlayerBase.OnPreparedListener listener) {
		playback.setOnPreparedListener(listener);
	}

	public void setOnErrorListener(MediaPlayerBase.OnErrorListener listener) {
		playback.setOnErrorListener(listener);
	}

	public void setVideoPath(String path) {
		playback.setVideoPath(path);
	}

	public boolean isPlayable() {
		return playback.isPlayable();
	}

	public void start() {
		playback.start();
	}

	public void seekTo(int msec) {
		playback.seekTo(msec);
	}

	public int getCurrentPosition() {
		return playback.getCurrentPosition();
	}

	public void stopPlayback() {
		playback.stopPlayback();
	}

	public int getDisplayMode() {
		return playback.getDisplayMode();
	}

	public boolean updateDisplayMode(int mode) {
		return playback.updateDisplayMode(mode);
	}
}
