/*
 * Lets player code read and change output volume through AudioManager-shaped calls, so the same
 * caller code works whichever output sits behind it.
 */
package com.alnolia.audio;

/**
 * Volume of the player's output, named after AudioManager: the local controller maps onto the
 * device's audio streams, the DLNA one onto the renderer's volume.
 */
public interface VolumeController {
	int getStreamVolume(int streamType);

	int getStreamMaxVolume(int streamType);

	void setStreamVolume(int streamType, int index, int flags);

	/** direction: 1 raises, -1 lowers by one step. */
	void adjustStreamVolume(int streamType, int direction, int flags);
}
