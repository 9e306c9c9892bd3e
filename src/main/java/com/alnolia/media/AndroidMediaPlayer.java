/*
 * Adapts the platform android.media.MediaPlayer to MediaPlayerBase so callers can drive it through
 * the same calls as the other player. createPlayer builds the wrapped instance and has to run
 * before the other calls, since most of them forward straight to it. Each listener setter wraps
 * the caller's listener in a platform listener that reports this adapter as the source, not the
 * platform player, so handlers see the object they hold.
 */
package com.alnolia.media;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

public class AndroidMediaPlayer implements MediaPlayerBase {

	/**
	 * Null until createPlayer runs; only setSurface and getAudioSessionId test for null, so the
	 * other forwarding methods need createPlayer to have run first.
	 */
	private android.media.MediaPlayer player;

	@Override
	public void prepareAsync() {
		player.prepareAsync();

	}

	@Override
	public void setAudioStreamType(int audioStreamType) {
		player.setAudioStreamType(audioStreamType);
	}

	@Override
	public void createPlayer(Context context) {
		// Each call replaces the field with a new platform player, and listeners, data source and
		// display set on an earlier instance do not carry over, so set them after this call.
		player = new android.media.MediaPlayer();

	}

	@Override
	public void setDataSource(Context context, Uri path,
			Map<String, String> headers) throws IOException {
		// The headers map is handed over unchanged, and an IOException from the platform player
		// reaches the caller.
		player.setDataSource(context, path, headers);
	}

	@Override
	public void setSurface(Surface surface) {
		// Skipped when no player exists yet or the surface is null, so calling this before
		// createPlayer does nothing instead of failing.
		if (player != null && surface != null) {
			player.setSurface(surface);
		}
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		player.setDisplay(sh);
	}

	@Override
	public void setOnBufferingUpdateListener(
			final OnBufferingUpdateListener listener) {
		player.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(android.media.MediaPlayer mp,
					int percent) {
				// The percent passes through unchanged; the platform player argument is replaced
				// by this adapter.
				listener.onBufferingUpdate(AndroidMediaPlayer.this, percent);
			}
		});
	}

	@Override
	public void setOnCompletionListener(final OnCompletionListener listener) {
		player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(android.media.MediaPlayer mp) {
				listener.onCompletion(AndroidMediaPlayer.this);
			}
		});
	}

	@Override
	public void setOnErrorListener(final OnErrorListener listener) {
		player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(android.media.MediaPlayer mp, int what,
					int extra) {
				// The handler's boolean goes back to the platform player, and returning false
				// makes the platform player also call its completion listener.
				return listener.onError(AndroidMediaPlayer.this, what, extra);
			}
		});
	}

	@Override
	public void setOnInfoListener(final OnInfoListener listener) {
		player.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(android.media.MediaPlayer mp, int what,
					int extra) {
				// The handler's return value goes back to the platform player unchanged.
				return listener.onInfo(AndroidMediaPlayer.this, what, extra);
			}
		});
	}

	@Override
	public void setOnPlaybackBufferingUpdateListener(
			final OnPlaybackBufferingUpdateListener listener) {
	}

	@Override
	public void setOnPreparedListener(final OnPreparedListener listener) {
		player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer mp) {
				listener.onPrepared(AndroidMediaPlayer.this);
			}
		});

	}

	@Override
	public void setOnVideoSizeChangedListener(
			final OnVideoSizeChangedListener listener) {
		player.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(android.media.MediaPlayer mp,
					int width, int height) {
				listener.onVideoSizeChanged(AndroidMediaPlayer.this, width,
						height);
			}
		});
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		player.setScreenOnWhilePlaying(screenOn);
	}

	@Override
	public void start() {
		player.start();

	}

	@Override
	public void seekTo(int msec) {
		player.seekTo(msec);
	}

	@Override
	public void pause() {
		player.pause();
	}

	@Override
	public void stop() {
		player.stop();
	}

	@Override
	public void reset() {
		player.reset();
	}

	@Override
	public void release() {
		player.release();
	}

	@Override
	public int getCurrentPosition() {
		return player.getCurrentPosition();

	}

	@Override
	public int getDuration() {
		return player.getDuration();
	}

	@Override
	public int getVideoWidth() {
		return player.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return player.getVideoHeight();

	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public int getAudioSessionId() {
		// Reports 0 instead of failing when createPlayer has not run yet.
		return player != null ? player.getAudioSessionId() : 0;
	}

}
