/*
 * start sets FLAG_KEEP_SCREEN_ON on the activity's window and stop clears it; the WeakReference
 * lets the static field point at the activity without keeping it alive.
 */
package com.alnolia.playback;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * Keeps the player's screen on from the start of loading, before the player itself holds it while
 * playing, until the player leaves the foreground.
 */
public class PlaybackUtils {

	private static WeakReference<Activity> player;

	public static void start(Context context) {
		// Any other Context is ignored and leaves the earlier reference as it was.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			player = new WeakReference<Activity>(activity);
		}
	}

	public static void stop() {
		// stop without an earlier start, or after the activity is gone, only resets the reference.
		Activity activity = player == null ? null : player.get();
		if (activity != null) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		player = null;
	}
}
