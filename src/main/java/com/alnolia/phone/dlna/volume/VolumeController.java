/*
 * Adapts the generic audio volume interface to a UPnP renderer through UpnpController, and ignores
 * the channel argument.
 */
package com.alnolia.phone.dlna.volume;

import com.alnolia.phone.dlna.UpnpController;

/**
 * Keeps a local copy of the volume so that getStreamVolume answers without a network round trip. Values
 * are clamped to 0..maxVolume.
 */
public class VolumeController implements com.alnolia.audio.VolumeController
{
	/**
	 * Static, so the maximum is shared by every instance and is also what getStreamMaxVolume
	 * reports.
	 */
	private static int maxVolume = 100;
	private UpnpController remote;
	private int volume = 50;
	private UpnpController.VolumeListener listener = new UpnpController.VolumeListener()
	{
		@Override
		public void onVolumeResult(boolean ok)
		{

		}

		@Override
		public void onVolumeReceived(int volume)
		{
			if (volume != 50)
				VolumeController.this.volume = volume;
		}
	};

	public VolumeController(UpnpController remote)
	{
		this.remote = remote;
		remote.setVolumeListener(listener);
	}

	@Override
	public int getStreamVolume(int channel) 
	{
		return volume;
	}

	/**
	 * Example: -5 becomes 0 and 150 becomes 100. The cache is updated before the request is sent,
	 * so the next read returns the new value at once.
	 */
	@Override
	public void setStreamVolume(int channel, int volume, int delay)
	{
		if (volume < 0)
			volume = 0;
		if (volume > maxVolume)
			volume = maxVolume;
		this.volume = volume;
		remote.setVolume(volume);
	}

	/**
	 * Does nothing, so the volume changes only through setStreamVolume or a value received from
	 * the renderer.
	 */
	@Override
	public void adjustStreamVolume(int channel, int direction, int flags)
	{
	}

	@Override
	public int getStreamMaxVolume(int channel)
	{
		return maxVolume;
	}
}
