/*
 * Shows a floating time label above the thumb during a drag. setSeekBarText sets its text, and
 * onProgressUpdate moves it over the given thumb position and shows it. Lifting or cancelling the
 * touch hides it again. The single TextView moves between anchors through setAnchorView, and it
 * only appears once an anchor is set, a controller is set and showing, and DLNA mode is off.
 */
package com.alnolia.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The controller's seek bar. While the user drags it, a label over the thumb shows the time the
 * drag points at; the label lives in the anchor view so it can stand outside the bar. Casting to
 * DLNA shows the time in the controller's centred time panel instead, so the label stays hidden.
 */
public class SeekBarWidget extends SeekBar {

	private final TextView label;
	private MediaControllerView controller;
	private boolean dlna;

	public SeekBarWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		label = new TextView(context);
		label.setTextColor(Color.WHITE);
		label.setBackgroundColor(0xAA000000);
		// Hidden until the first onProgressUpdate that passes its checks.
		label.setVisibility(View.GONE);
	}

	public void setMediaController(MediaControllerView controller) {
		this.controller = controller;
	}

	public void setAnchorView(ViewGroup anchor) {
		// A view can have only one parent, so the label leaves its old anchor before joining a new
		// one. A null anchor just detaches it, which then blocks onProgressUpdate.
		if (label.getParent() != null) {
			((ViewGroup) label.getParent()).removeView(label);
		}
		if (anchor != null) {
			anchor.addView(label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	public void setIsDLNA(boolean dlna) {
		this.dlna = dlna;
		if (dlna) {
			label.setVisibility(View.GONE);
		}
	}

	public void setSeekBarText(String text) {
		label.setText(text);
	}

	/**
	 * thumbX is the thumb's centre in the bar's own coordinates; the label is centred over it, just
	 * above the bar, in the anchor's coordinates.
	 */
	public void onProgressUpdate(int thumbX) {
		// Any of these conditions keeps the label where it is, visible or not.
		if (dlna || label.getParent() == null || controller == null || !controller.isShowing()) {
			return;
		}
		int[] bar = new int[2];
		int[] anchor = new int[2];
		getLocationOnScreen(bar);
		((View) label.getParent()).getLocationOnScreen(anchor);
		// Converts from bar to anchor coordinates and centres the label on the thumb. With bar x
		// 100, anchor x 20, padding 16, thumb offset 8, thumbX 200 and label width 60: 100 - 20 +
		// 16 - 8 + 200 - 30 = 258.
		label.setTranslationX(bar[0] - anchor[0] + getPaddingLeft() - getThumbOffset() + thumbX - label.getWidth() / 2f);
		// Puts the label's bottom edge on the bar's top edge.
		label.setTranslationY(bar[1] - anchor[1] - label.getHeight());
		label.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The label is hidden, but the event still goes to SeekBar so the drag ends normally.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			label.setVisibility(View.GONE);
		}
		return super.onTouchEvent(event);
	}
}
