/*
 * Drives a UPnP renderer through UpnpController while presenting the MediaPlayerBase interface.
 * The order is createPlayer, setDataSource, prepareAsync, then start, because most methods use the
 * controller createPlayer builds. Commands run asynchronously; their results and the once-a-second
 * polls that start begins come back through transportListener, which caches positionInfo and
 * transportState and fires the prepared, error, info and completion listeners. seekPosition is
 * shared by seekTo, the callbacks and getCurrentPosition, so position reports the seek target
 * until a later poll clears it. Surface, buffering and video-size methods do nothing.
 */
package com.alnolia.phone.remote.playback;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.alnolia.log.Logger;
import com.alnolia.media.MediaPlayerBase;
import com.alnolia.phone.dlna.DeviceSelector;
import com.alnolia.phone.dlna.DlnaUtils;
import com.alnolia.phone.dlna.PlaybackCallback;
import com.alnolia.phone.dlna.PlaybackLogger;
import com.alnolia.phone.dlna.UpnpController;
import com.alnolia.phone.util.RepeatTimer;
import com.alnolia.phone.util.TimerListener;

import java.io.IOException;
import java.util.Map;

import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;

/**
 * 封装远程播放器远程播放的基本控制操作.
 * Wraps a UPnP renderer behind MediaPlayerBase. Positions and durations are reported in
 * milliseconds, while the renderer works in whole seconds.
 */
public class BaseRemotePlayer implements MediaPlayerBase {
	
	private static final Logger logger = Logger.getLogger(BaseRemotePlayer.class);

	private UpnpController upnpController;

	private PositionInfo positionInfo;

	private boolean seeking;
	
	// 标识 seek 命令是否执行完毕
    private boolean seekCompleted;
    
    // 目标 seek 位置，没有待完成的 seek 时为 -1
    private int seekPosition;
	
    // 是否处于等待恢复状态
	private boolean resumePending;
	
	private MediaPlayerBase.OnCompletionListener completionListener;

	private OnInfoListener stateListener;

	private OnPreparedListener preparedListener;

	private OnErrorListener errorListener;

	private String uri;

	// SetAVTransportURI 已发出，结果未到
	private boolean preparing;
	
	private int forcedDuration = -1;

	/**
	 * True only while completionListener runs, so a STOPPED state handled during that call does
	 * not report completion a second time.
	 */
	private boolean completing = false;

    /**
     * 轮询定时器回调，每次触发时查询远程播放器的状态
     */
    private final TimerListener pollListener = new TimerListener() {

        @Override
        public void onFinish(RepeatTimer timer) {
        }

        @Override
        public void onTick(RepeatTimer timer) {
            pollRenderer();
        }
    };

    private final PlaybackCallback transportListener = new PlaybackLogger() {
        private boolean firstFrameRendered = false;

        @Override
        public void onStateChanged(boolean success) {
            // The preparing flag makes the first result after prepareAsync count as the URI
            // result; every later onStateChanged is treated as a seek result.
            if (preparing) {
                // The first result after prepareAsync is SetAVTransportURI's: the renderer took
                // the URI (prepared) or could not be reached (-110, connection failed).
                preparing = false;
                if (success) {
                    if (preparedListener != null) {
                        preparedListener.onPrepared(BaseRemotePlayer.this);
                    }
                } else if (errorListener != null) {
                    errorListener.onError(BaseRemotePlayer.this, -110, 0);
                }
                return;
            }
            // A failed seek is also marked complete, so the next successful position poll still
            // drops the stored target.
            if (success) {
                seekCompleted = true;

                // seek 到结尾时视为播放完成
                if (seekPosition == getDuration()) {
                    completing = true;
                    if (completionListener != null) {
                        completionListener.onCompletion(BaseRemotePlayer.this);
                    }
                    completing = false;
                }
            } else {
                seekCompleted = true;
            }
        }

        /*
         * 这是轮询获得的进度信息
         */
        @Override
        public void onPositionInfo(boolean success, PositionInfo info) {
            if (success) {
                positionInfo = info;
                // The target is dropped only when a successful position poll follows the seek
                // result, so getCurrentPosition reports the target until the renderer's position
                // is fresh.
                if (seekCompleted) {
                    logger.debug("seek complete. {} -> {}",
                            DlnaUtils.formatDuration((int) seekPosition / 1000), positionInfo.getAbsTime());
                    seeking = false;
                    seekPosition = -1;
                    seekCompleted = false;
                }
            }

        }

        /*
         * 这是轮询获得的播放状态，状态变化时通知监听者
         */
        @Override
        public void onTransportInfo(boolean success, TransportInfo transportInfo) {
            if (success) {
                final TransportState newState = transportInfo.getCurrentTransportState();
                // Listeners fire only on a change; transportState starts as CUSTOM, so the first
                // polled state always counts as one.
                if (newState != transportState) {
                    logger.info("transport state changed. {} => {}", transportState, newState);
                    TransportState oldState = transportState;
                    transportState = newState;

                    switch (newState) {
                    case PLAYING:
                        // start sets resumePending, so the first PLAYING after it sends any seek
                        // stored while the renderer was not yet playing or paused.
                        if (resumePending) {
                            if (seekPosition != -1) {
                                seekTo(seekPosition);
                            }
                            resumePending = false;
                        }
                        if (stateListener != null) {
                            // The info what is 1, with extra 1 for playing, 0 for paused and -1
                            // for stopped.
                            stateListener.onInfo(BaseRemotePlayer.this, 1, 1);
                        }
                        break;
                    case PAUSED_PLAYBACK:
                        if (stateListener != null) {
                            stateListener.onInfo(BaseRemotePlayer.this, 1, 0);
                        }
                        break;
                    case STOPPED:
                        if (stateListener != null) {
                            stateListener.onInfo(BaseRemotePlayer.this, 1, -1);
                        }
                        if (oldState == TransportState.PLAYING) {
                            int duration = getDuration();
                            int position = getCurrentPosition();
                            // For example a duration of 300000 and a position of 292000 differ by
                            // 8000, so the stop counts as completion.
                            if (duration > 0 
                                    && Math.abs(duration - position) < 10000 && !completing) { // 前后相差10s，视为完成
                                completing = true;
                                if (completionListener != null) {
                                    completionListener.onCompletion(BaseRemotePlayer.this);
                                }
                                completing = false;
                            }
                        }
                        break;
                    default:
                        break;
                    }

                }
            }
        }
    };
	
	private TransportState transportState = TransportState.CUSTOM;

    /***
     * 播放器状态轮询的定时器，每隔1000毫秒查询一次播放状态、进度和音量。
     */
    private RepeatTimer pollTimer;

    private TransportState lastState = TransportState.CUSTOM;

    public BaseRemotePlayer() {
        // Polls every 1000 ms, but only between start and release or reset.
        pollTimer = new RepeatTimer(pollListener, 1000);
        seekPosition = -1;
    }

    private void pollRenderer() {
        upnpController.getTransportInfo();
        upnpController.getPositionInfo();
        upnpController.getVolume(0);
    }

    @Override
    public void seekTo(int msec) {
        seekPosition = msec;
        // In other states only the target is stored, and it is sent once start's PLAYING arrives.
        if (transportState == TransportState.PAUSED_PLAYBACK || transportState == TransportState.PLAYING) {
            // The renderer takes whole seconds, so 90500 ms is sent as 90 seconds.
            upnpController.seek(DlnaUtils.formatDuration(msec / 1000));
            seeking = true;
            seekCompleted = false;
        }
    }

	public void setDuration(int duration) {
		// -1 means the duration reported by the renderer is used.
		forcedDuration = duration;
	}

	@Override
	public int getCurrentPosition() {
		int pos = 0;
		if (seekPosition != -1) {
			pos = seekPosition;
		} else if (positionInfo != null) {
            // The whole elapsed seconds from the last poll become milliseconds, for example 95
            // gives 95000.
            pos = (int) positionInfo.getTrackElapsedSeconds() * 1000;
        }
		return pos;
	}

	@Override
	public int getDuration() {
		int duration = 0;
		if (forcedDuration != -1) {
			duration = forcedDuration;
		} else if (positionInfo != null) {
            duration = (int) positionInfo.getTrackDurationSeconds() * 1000;
        }
		return duration;
	}

	public UpnpController getUpnpController() {
		return upnpController;
	}

	/**
	 * The renderer is the device last picked in the DeviceSelector.
	 */
	@Override
	public void createPlayer(Context context) {
		// transportListener receives the result of every command and poll this controller runs.
		upnpController = new UpnpController(context, DeviceSelector.getInstance().getSelectedDevice(),
				transportListener);
	}

	@Override
	public void setDataSource(Context context, Uri path,
			Map<String, String> headers) throws IOException {
		// Only the URI text is kept; the headers are not sent to the renderer.
		uri = path.toString();
	}

	@Override
	public void prepareAsync() {
		// Marks the next onStateChanged as the URI result, which decides between onPrepared and
		// onError.
		preparing = true;
		upnpController.setAVTransportURI(uri);
	}

	/**
	 * Polling starts with playback. A seek stored before then is sent once PLAYING is polled.
	 */
	@Override
	public void start() {
		resumePending = true;
		upnpController.play();
		pollTimer.start();
	}

	@Override
	public void pause() {
		upnpController.pause();
	}

	@Override
	public void stop() {
		upnpController.stop();
	}

	/**
	 * Stops the renderer; the controller closes once its queued actions have run.
	 */
	@Override
	public void release() {
		pollTimer.stop();
		upnpController.stop();
		upnpController.close();
	}

	@Override
	public void reset() {
		// Only polling stops; the controller, cached position and transport state stay as they
		// are.
		pollTimer.stop();
	}

	@Override
	public boolean isPlaying() {
		// Reflects the last polled state, which can lag the renderer by up to one poll interval.
		return transportState == TransportState.PLAYING;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		stateListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}

	// The picture and the sound are the renderer's: nothing buffers, decodes or draws here.

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
	}

	@Override
	public void setOnPlaybackBufferingUpdateListener(
			OnPlaybackBufferingUpdateListener listener) {
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
	}

	@Override
	public void setSurface(Surface sh) {
	}

	@Override
	public void setAudioStreamType(int audioStreamType) {
	}

	@Override
	public int getVideoWidth() {
		return 0;
	}

	@Override
	public int getVideoHeight() {
		return 0;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}
}
