package com.alnolia.phone.dlna.volume;

import com.alnolia.player.PlaybackState;
import com.alnolia.phone.dlna.UpnpController;

/**
 * Keeps a local copy of the volume so that getVolume answers without a network round trip. Values
 * are clamped to 0..maxVolume.
 */
public class VolumeController implements PlaybackState
{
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
			// A received value of exactly 50 is never stored; any other value replaces the local
			// copy.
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
	public int getVolume(int channel) 
	{
		return volume;
	}

	@Override
	public void setVolume(int channel, int volume, int delay)
	{
		// The value is clamped before it is cached and sent, so the cache and the renderer agree
		// on the range.
		if (volume < 0)
			volume = 0;
		if (volume > maxVolume)
			volume = maxVolume;
		this.volume = volume;
		remote.setVolume(volume);
	}

	@Override
	public void setVolumeQuietly(int volume, int channel, int flags)
	{
	}

	@Override
	public int getMaxVolume(int channel)
	{
		return maxVolume;
	}
}
