/*
 * Forwards each MediaPlayerBase call to an inner com.alnolia.media.MediaPlayer that createPlayer
 * constructs with the given context. Apart from createPlayer, setSurface and getAudioSessionId,
 * every method uses the inner player without a null check, so createPlayer comes first. The
 * playback buffering listener is carried through to the inner player as well, next to the ordinary
 * buffering listener.
 */
package com.alnolia.media;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

/**
 * Adapter that exposes com.alnolia.media.MediaPlayer as MediaPlayerBase. Each listener is wrapped
 * so callbacks report this adapter, not the inner player.
 */
public class KankanMediaPlayer implements MediaPlayerBase {

	/**
	 * Null until createPlayer runs; replaced, not reused, on each later createPlayer call.
	 */
	private MediaPlayer player;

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
		// The context goes to the inner player's constructor; listeners and data source set on a
		// previous instance are lost, so register them after this.
		player = new MediaPlayer(context);
	}

	@Override
	public void setDataSource(Context context, Uri path,
			Map<String, String> headers) throws IOException {
		// The IOException declared by the inner player's setDataSource reaches the caller
		// unchanged.
		player.setDataSource(context, path, headers);
	}

	@Override
	public void setSurface(Surface surface) {
		// No-op before createPlayer or for a null surface, unlike setDisplay, which forwards a
		// null holder as is.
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
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// The percent reaches the caller unchanged, with the adapter in place of the inner
				// player.
				listener.onBufferingUpdate(KankanMediaPlayer.this, percent);

			}
		});
	}

	@Override
	public void setOnCompletionListener(final OnCompletionListener listener) {
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				listener.onCompletion(KankanMediaPlayer.this);
			}
		});
	}

	@Override
	public void setOnErrorListener(final OnErrorListener listener) {
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The handler's boolean is returned to the inner player unchanged.
				return listener.onError(KankanMediaPlayer.this, what, extra);
			}
		});
	}

	@Override
	public void setOnInfoListener(final OnInfoListener listener) {
		player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				// The handler's boolean is returned to the inner player unchanged, as for errors.
				return listener.onInfo(KankanMediaPlayer.this, what, extra);
			}
		});
	}

	@Override
	public void setOnPlaybackBufferingUpdateListener(
			final OnPlaybackBufferingUpdateListener listener) {
		player.setOnPlaybackBufferingUpdateListener(new MediaPlayer.OnPlaybackBufferingUpdateListener() {
			@Override
			public void onPlaybackBufferingUpdate(MediaPlayer mp, int percent) {
				// Delivers the inner player's playback buffering percent with the adapter as the
				// source.
				listener.onPlaybackBufferingUpdate(KankanMediaPlayer.this,
						percent);
			}
		});
	}

	@Override
	public void setOnPreparedListener(final OnPreparedListener listener) {
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				listener.onPrepared(KankanMediaPlayer.this);
			}
		});

	}

	@Override
	public void setOnVideoSizeChangedListener(
			final OnVideoSizeChangedListener listener) {
		player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				listener.onVideoSizeChanged(KankanMediaPlayer.this, width,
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
		// Reports 0 when createPlayer has not run yet.
		return player != null ? player.getAudioSessionId() : 0;
	}

}
