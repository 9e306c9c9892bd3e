/*
 * handleTouch feeds each MotionEvent to one GestureDetector, which calls the matching
 * GestureListener callbacks.
 */
package com.alnolia.phone.player.widget;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the controller's touches into taps, double taps and scrolls for its GestureListener.
 */
public class GestureController {

	/** The controller's gestures; override the ones wanted. */
	public static class GestureListener extends GestureDetector.SimpleOnGestureListener {
	}

	private final GestureDetector detector;

	public GestureController(Activity activity, GestureListener listener) {
		detector = new GestureDetector(activity, listener);
	}

	/**
	 * The result is true when the detector consumed the event, so the caller can skip its other
	 * handling.
	 */
	public boolean handleTouch(MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
