/*
 * Passes every volume call straight to the system AudioManager, so stream types, index ranges and
 * flags mean what they mean there. It keeps no state of its own.
 */
package com.alnolia.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * The device's own volume, through AudioManager.
 */
public class LocalVolumeController implements VolumeController {
	private final AudioManager audioManager;

	public LocalVolumeController(Context context) {
		// Looked up once from the given context and kept for the controller's lifetime.
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public int getStreamVolume(int streamType) {
		return audioManager.getStreamVolume(streamType);
	}

	@Override
	public int getStreamMaxVolume(int streamType) {
		return audioManager.getStreamMaxVolume(streamType);
	}

	@Override
	public void setStreamVolume(int streamType, int index, int flags) {
		audioManager.setStreamVolume(streamType, index, flags);
	}

	@Override
	public void adjustStreamVolume(int streamType, int direction, int flags) {
		audioManager.adjustStreamVolume(streamType, direction, flags);
	}
}
