/*
 * Picks the volume controller for a player: a remote player is driven through its UPnP controller,
 * and anything else, including null, gets a LocalVolumeController for the context.
 */
package com.alnolia.phone.player.widget;

import android.content.Context;

import com.alnolia.audio.LocalVolumeController;
import com.alnolia.media.MediaPlayerBase;
import com.alnolia.phone.remote.playback.BaseRemotePlayer;
import com.alnolia.phone.dlna.volume.VolumeController;

public class VolumeControllerFactory {

	public static com.alnolia.audio.VolumeController create(MediaPlayerBase player, Context context) {
		com.alnolia.audio.VolumeController volumeController;
		if (player instanceof BaseRemotePlayer) {
			BaseRemotePlayer remotePlayer = (BaseRemotePlayer) player;

			// The imported VolumeController is the DLNA class, not the fully qualified return
			// type.
			volumeController = new VolumeController(remotePlayer
					.getUpnpController());
		} else {
			volumeController = new LocalVolumeController(context);
		}

		return volumeController;
	}

}
