/*
 * Declares the player contract both adapters implement, together with listener types whose
 * callbacks take a MediaPlayerBase, so handlers get the adapter instead of the wrapped player.
 * createPlayer must come before the other calls because the implementations build the wrapped
 * player there. Preparation is asynchronous: prepareAsync returns at once, and readiness is
 * reported later through OnPreparedListener.
 */
package com.alnolia.media;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

/**
 * 用于兼容Android原生的MediaPlayer与com.alnolia.media.MediaPlayer
 * 
 *
 */
public interface MediaPlayerBase {
	public static interface OnPreparedListener {
		void onPrepared(MediaPlayerBase mp);
	}

	public static interface OnCompletionListener {
		void onCompletion(MediaPlayerBase mp);
	}

	public static interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayerBase mp, int percent);
	}

	public static interface OnPlaybackBufferingUpdateListener {
		void onPlaybackBufferingUpdate(MediaPlayerBase mp, int percent);
	}

	public static interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayerBase mp, int width, int height);
	}

	public static interface OnInfoListener {
		/**
		 * The returned boolean is handed back to the wrapped player unchanged.
		 */
		public boolean onInfo(MediaPlayerBase mp, int what, int extra);
	}

	public static interface OnErrorListener {
		/**
		 * The returned boolean is handed back to the wrapped player unchanged.
		 */
		public boolean onError(MediaPlayerBase mp, int what, int extra);
	}

	/**
	 * Implementations create the wrapped player here; a second call replaces it and drops what was
	 * set on the old one.
	 */
	public void createPlayer(Context context);

	public void setDataSource(Context context, Uri path,
			Map<String, String> headers) throws IOException;

	public void setOnPreparedListener(OnPreparedListener listener);

	public void setOnCompletionListener(OnCompletionListener listener);

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

	public void setOnPlaybackBufferingUpdateListener(
			OnPlaybackBufferingUpdateListener listener);

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

	public void setOnInfoListener(OnInfoListener listener);

	public void setOnErrorListener(OnErrorListener listener);

	public void setScreenOnWhilePlaying(boolean screenOn);

	public void setDisplay(SurfaceHolder sh);

	/**
	 * Implementations ignore a null surface and a call made before createPlayer.
	 */
	public void setSurface(Surface sh);

	public void prepareAsync();

	public void start();

	public void seekTo(int msec);

	public void pause();

	public void stop();

	public void release();

	public void reset();

	public int getVideoWidth();

	public int getVideoHeight();

	public int getCurrentPosition();

	public int getDuration();

	public void setAudioStreamType(int audioStreamType);

	public boolean isPlaying();

	/**
	 * Implementations return 0 when no player has been created.
	 */
	public int getAudioSessionId();

}
