/*
 * A SeekBar drawn and touched vertically, with the maximum at the top. Drawing and measuring swap
 * width and height for the base SeekBar. Touch handling turns the vertical touch position into
 * progress itself and calls the change listener's start and stop callbacks around each drag or
 * tap.
 */
package com.alnolia.phone.player.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.SeekBar;

/**
 * 拖拽的自定义控件
 */
public class VerticalSeekBarWidget extends SeekBar {
	private SeekBar.OnSeekBarChangeListener progressListener;
	private boolean tracking;
	/**
	 * Added to progress when a touch lands inside the padded range; it is 0 unless set.
	 */
	float thumbOffset;
	private int touchSlop;
	private float downY;
	private boolean inScrollingContainer = false;

	public VerticalSeekBarWidget(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public VerticalSeekBarWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public VerticalSeekBarWidget(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Maps y linearly from the bottom of the padded range (0) to the top (getMax()). Height 200
	 * with padding 10 on each side gives range 180, and y 100 gives 90/180 = 0.5, so 50 of max
	 * 100. Touches below or above the range clamp to 0 or the maximum, without thumbOffset.
	 */
	private void setProgressFromTouch(MotionEvent event) {
		float scale = 0, offset = 0;
		int height = getHeight();
		int top = getPaddingTop();
		int bottom = getPaddingBottom();
		int range = height - top - bottom;
		int y = (int) event.getY();
		if (y > height - bottom) {
			scale = 0F;
		} else if (y < top) {
			scale = 1F;
		} else {
			scale = (float) (range - y + top) / range;
			offset = thumbOffset;
		}
		int progress = (int)(offset + scale * getMax());
		setProgress(progress);
	}

	private void disallowParentIntercept() {
		ViewParent parent = getParent();
		if (null != parent) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	public boolean isInScrollingContainer() {
		return this.inScrollingContainer;
	}

	void startTracking() {
		this.tracking = true;
		if (null != progressListener) {
			progressListener.onStartTrackingTouch(this);
		}
	}

	void stopTracking() {
		this.tracking = false;
		if (null != progressListener) {
			progressListener.onStopTrackingTouch(this);
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Turning the canvas -90 degrees and shifting it by the height lets the base class draw
		// its horizontal bar from bottom to top.
		canvas.rotate(-90f);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// Measures the base bar with the specs swapped, then reports the swapped result so the
		// view is tall.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		// Passes swapped sizes to the base class; the touch and progress paths call this again so
		// it lays out its drawables for the current progress.
		super.onSizeChanged(h, w, oldH, oldW);
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// In a scrolling container a press only records downY. Tracking starts on a move
				// that exceeds touchSlop, which leaves smaller drags to the parent.
				if (isInScrollingContainer()) {
					downY = event.getY();
					return true;
				}
				setPressed(true);
				invalidate();
				startTracking();
				setProgressFromTouch(event);
				disallowParentIntercept();
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				break;
			case MotionEvent.ACTION_MOVE:
				if (tracking) {
					setProgressFromTouch(event);
				} else if (Math.abs(event.getY() - downY) > touchSlop) {
					setPressed(true);
					invalidate();
					startTracking();
					setProgressFromTouch(event);
					disallowParentIntercept();
				}
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				break;
			case MotionEvent.ACTION_UP:
				if (tracking) {
					setProgressFromTouch(event);
					stopTracking();
					setPressed(false);
				} else {
					// A tap that never started tracking still sends a start and stop pair, so the
					// listener's onStopTrackingTouch sees the tapped value.
					startTracking();
					setProgressFromTouch(event);
					stopTracking();
				}
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				invalidate();
				break;
			}
			return true;
		}
	}

	public void setInScrollingContainer(boolean inScrollingContainer) {
		this.inScrollingContainer = inScrollingContainer;
	}

	@Override
	public void setOnSeekBarChangeListener(
			SeekBar.OnSeekBarChangeListener listener) {
		super.setOnSeekBarChangeListener(listener);
		this.progressListener = listener;
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
