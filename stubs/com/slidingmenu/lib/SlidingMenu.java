package com.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SlidingMenu library (not served by any registry): a FrameLayout holding the
 * menu behind and the content above it. Opening the menu slides the content to the right, leaving
 * the behind offset of it in view; a horizontal drag on the content (outside ignored views) opens
 * or closes it. Built on framework views only, with the members the app calls.
 */
public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private final List<View> ignoredViews = new ArrayList<View>();
    private OnOpenListener openListener;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;
    private boolean menuShowing;
    private boolean slidingEnabled = true;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadow;
    private float fadeDegree;
    private float downX;
    private float downY;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind.setVisibility(INVISIBLE);
    }

    /**
     * Returns the container that holds the content, whereas the library's getContent returns the
     * content view itself.
     */
    public FrameLayout getContent() {
        return above;
    }

    public FrameLayout getMenu() {
        return behind;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public void addIgnoredView(View v) {
        if (!ignoredViews.contains(v)) {
            ignoredViews.add(v);
        }
    }

    public void removeIgnoredView(View v) {
        ignoredViews.remove(v);
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        showMenu(true);
    }

    public void showMenu(boolean animate) {
        if (openListener != null) {
            openListener.onOpen();
        }
        menuShowing = true;
        behind.setVisibility(VISIBLE);
        slideTo(getMenuWidth(), animate, new Runnable() {
            public void run() {
                if (openedListener != null) {
                    openedListener.onOpened();
                }
            }
        });
    }

    /** Closes the menu; the closed listener hears of it even when the menu was already closed. */
    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        menuShowing = false;
        slideTo(0, animate, new Runnable() {
            public void run() {
                behind.setVisibility(INVISIBLE);
                if (closedListener != null) {
                    closedListener.onClosed();
                }
            }
        });
    }

    private int getMenuWidth() {
        return Math.max(0, getWidth() - behindOffset);
    }

    private void slideTo(float x, boolean animate, Runnable end) {
        above.animate().cancel();
        if (animate && getWidth() > 0) {
            above.animate().translationX(x).setDuration(250).withEndAction(end)
                    .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            fade();
                        }
                    });
        } else {
            moveAbove(x);
            end.run();
        }
    }

    private void moveAbove(float x) {
        above.setTranslationX(x);
        fade();
    }

    /** The menu darkens by the fade degree as the content covers it */
    private void fade() {
        int width = getMenuWidth();
        // Fades the menu through its own alpha, so whatever lies beneath shows through; the
        // library instead draws black over the menu at this strength.
        behind.setAlpha(width == 0 ? 1f : 1f - fadeDegree * (1f - above.getTranslationX() / width));
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int x = (int) above.getTranslationX();
        if (shadow != null && x > 0) {
            shadow.setBounds(x - shadowWidth, 0, x, getHeight());
            shadow.draw(canvas);
        }
    }

    private boolean isIgnored(MotionEvent ev) {
        Rect rect = new Rect();
        for (View v : ignoredViews) {
            if (v.isShown() && v.getGlobalVisibleRect(rect)
                    && rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return true;
            }
        }
        return false;
    }

    private boolean canDragFrom(float x) {
        if (menuShowing) {
            return x >= above.getTranslationX();
        }
        // TOUCHMODE_MARGIN here takes only drags that start in the left tenth of the width; the
        // library uses a fixed margin in dips instead.
        return touchModeAbove == TOUCHMODE_FULLSCREEN || x < getWidth() / 10f;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // A tap on the visible part of the content closes an open menu
                return menuShowing && downX >= above.getTranslationX();
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(ev.getY() - downY)
                        && canDragFrom(downX) && !isIgnored(ev)) {
                    dragging = true;
                    behind.setVisibility(VISIBLE);
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slidingEnabled) {
            return false;
        }
        float start = menuShowing ? getMenuWidth() : 0;
        float x = Math.max(0, Math.min(getMenuWidth(), start + ev.getX() - downX));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveAbove(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging || x < getMenuWidth() / 2f) {
                    showContent();
                } else {
                    showMenu();
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
