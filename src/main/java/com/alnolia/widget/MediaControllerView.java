/*
 * Shows a play/pause, seek and time bar in its own panel window on top of an anchor view and
 * drives a VideoPlayerControl from it. The constructors build the window's layout params and a
 * bare Window whose decor view hosts this FrameLayout. setAnchorView inflates and binds the
 * controller layout if needed. showWithTimeout adds the decor view to the WindowManager, starts
 * the handler's once-a-second progress loop (message 2) and schedules an auto-hide (message 1),
 * and hide removes the view again. Buttons, the seek bar, keys and touches all call back into
 * showWithTimeout, which restarts the hide timer; setMediaPlayer must come before any of them,
 * since most handlers call the player without a null check.
 */
package com.alnolia.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnolia.R;
import com.alnolia.log.Logger;
import com.alnolia.media.MediaPlayerBase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Formatter;
import java.util.Locale;

public class MediaControllerView extends FrameLayout {
   private Logger logger = Logger.getLogger(getClass());
   private Context context;
   /**
    * Player being driven; null until setMediaPlayer. Only updatePlaybackProgress and
    * setPlaybackPosition check it for null.
    */
   private VideoPlayerControl mediaPlayer;
   /**
    * Set by setAnchorView; showWithTimeout and hide do nothing while it is null, and its window
    * token and on-screen bounds place the panel.
    */
   private View anchorView;
   private ProgressBar progressBar;
   private ImageButton pauseButton;
   private ImageButton pauseDlnaButton;
   private ImageButton forwardButton;
   private ImageButton rewindButton;
   private TextView endTimeText;
   private TextView currentTimeText;
   private WindowManager windowManager;
   private WindowManager.LayoutParams layoutParams;
   /**
    * True from the addView in showWithTimeout until the removeView in hide; it keeps the decor
    * view from being added twice and ends the progress loop once hidden.
    */
   private boolean showing;
   /**
    * True while the user drags the seek bar, so the progress loop and updatePlaybackProgress leave
    * the thumb and labels to the drag.
    */
   private boolean dragging;
   private boolean showSeekButtons;
   /**
    * Nothing in this class sets it true, so bindViews always applies showSeekButtons to the
    * forward and rewind buttons.
    */
   private boolean seekButtonsFixed;
   /**
    * timeFormatter writes into timeBuilder; both are created in bindViews, so formatTime needs
    * bindViews to have run first.
    */
   StringBuilder timeBuilder;
   Formatter timeFormatter;
   /**
    * Bare window whose decor view, not this view, is what gets added to and removed from the
    * WindowManager.
    */
   private Window popupWindow;
   private View decorView;
   private int layoutId;
   /**
    * Inflated controller layout; stays null until the layout-id constructor or setAnchorView
    * inflates it.
    */
   private View rootView;

   /**
    * Delegates with seek buttons shown and v's current window token, then swaps in the given
    * layout and inflates and binds it at once, so setAnchorView later skips inflation. The token
    * is replaced in showWithTimeout anyway.
    */
   public MediaControllerView(Context context, int layoutId, View v) {
      this(context, true, v.getWindowToken());
      this.layoutId = layoutId;
      LayoutInflater inflater = (LayoutInflater) this.context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rootView = inflater.inflate(this.layoutId, null);
      bindViews(rootView);
   }

   /**
    * Prepares the params and window but inflates nothing; rootView stays null until setAnchorView.
    */
   public MediaControllerView(Context context, boolean showSeekButtons, IBinder token) {
      super(context);
      this.layoutId = R.layout.media_controller_layout;
      this.context = context;
      this.showSeekButtons = showSeekButtons;
      initLayoutParams(token);
      initWindow();
   }

   // Creates a bare Window through the hidden PolicyManager API, or takes a Dialog's window where
   // that API is gone.
   private Window createPopupWindow() {
      Window popupWindow = null;
      try {
         Class<?> policyManager = Class.forName("com.android.internal.policy.PolicyManager");
         Method makeNewWindow = policyManager.getDeclaredMethod("makeNewWindow", Context.class);
         // The target is null because makeNewWindow is invoked as a static method.
         popupWindow = (Window) makeNewWindow.invoke(null, context);
      } catch (ClassNotFoundException e) {
         e.printStackTrace();
      } catch (IllegalAccessException e) {
         e.printStackTrace();
      } catch (NoSuchMethodException e) {
         e.printStackTrace();
      } catch (IllegalArgumentException e) {
         e.printStackTrace();
      } catch (InvocationTargetException e) {
         e.printStackTrace();
      }
      // Any caught failure leaves popupWindow null and lands here; the Dialog is never shown, only
      // its Window is kept.
      if (popupWindow == null) {
         popupWindow = new android.app.Dialog(context).getWindow();
      }
      return popupWindow;
   }

   /**
    * Message 1 hides the bar; message 2 refreshes progress and keeps re-posting itself while the
    * bar is shown and no drag is in progress.
    */
   private Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
         case 1:
            // hide the controller
            hide();
            break;
         case 2:
            // refresh progress once per second while visible
            int pos = updatePlaybackProgress();
            if (!dragging && showing) {
               msg = obtainMessage(2);
               // The delay lines the next tick up with the next whole second of playback: at
               // position 12,300 ms it waits 700 ms. When updatePlaybackProgress returns 0 it
               // waits a full 1000 ms.
               sendMessageDelayed(msg, 1000 - (pos % 1000));
            }
            break;
         }
      }
   };

   /**
    * Splits milliseconds into hours, minutes and seconds: 3,725,000 ms is 3725 s, giving 01:02:05.
    * Both branches use the same pattern, so hours always show, and 65,000 ms gives 00:01:05.
    */
   private String formatTime(int millis) {
      int seconds = millis / 1000;
      int minutes = (seconds / 60) % 60;
      int hours = seconds / 3600;

      seconds = (seconds % 60);

      // format() appends to timeBuilder and toString returns the whole builder, so without this
      // reset each call would return all earlier times as well.
      timeBuilder.setLength(0);
      String arg = null;
      if (hours > 0) {
         arg = timeFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
      } else {
         arg = timeFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
      }
      return arg;

   }

   /**
    * The panel is attached to the window named by the token, sits at the top and takes full
    * height. Width and y are filled in later by updateWindowPosition and showWithTimeout.
    */
   private void initLayoutParams(IBinder token) {
      this.layoutParams = new WindowManager.LayoutParams();
      WindowManager.LayoutParams p = this.layoutParams;
      p.gravity = Gravity.TOP;
      p.height = WindowManager.LayoutParams.MATCH_PARENT;
      p.x = 0;
      p.format = PixelFormat.TRANSLUCENT;
      p.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
      // Not focusable and not touch-modal, so touches outside the panel reach the windows below
      // it.
      p.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
      p.token = token;
      p.windowAnimations = 0;
   }

   /**
    * Binds the popup window to the WindowManager and makes this view its content. The title
    * feature is requested before content is installed, as Window requires. Volume keys adjust the
    * music stream while this window is in front.
    */
   private void initWindow() {
      windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      popupWindow = createPopupWindow();
      popupWindow.setWindowManager(windowManager, null, null);
      popupWindow.requestFeature(Window.FEATURE_NO_TITLE);
      decorView = popupWindow.getDecorView();
      // A touch that lands on the decor view hides the bar.
      decorView.setOnTouchListener(touchListener);
      popupWindow.setContentView(this);
      popupWindow.setBackgroundDrawableResource(android.R.color.transparent);
      popupWindow.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      setFocusable(true);
      setFocusableInTouchMode(true);
      setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
      requestFocus();
   }

   /**
    * Matches the panel's width to the anchor and derives y from the anchor's screen position and
    * height.
    */
   private void updateWindowPosition() {
      int[] location = new int[2];
      anchorView.getLocationOnScreen(location);
      WindowManager.LayoutParams p = layoutParams;
      p.width = anchorView.getWidth();
      p.y = location[1] + anchorView.getHeight() - p.height;
      // While hidden the new values are only stored; showWithTimeout then resets width to
      // MATCH_PARENT before adding the view.
      if (showing) {
         windowManager.updateViewLayout(decorView, layoutParams);
      }
   }

   private OnTouchListener touchListener = new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
         if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (showing) {
               hide();
            }
         }
         // Returning false lets the touch continue to the rest of the dispatch.
         return false;
      }
   };

   /**
    * Reads the state before toggling. If playback was running and is now paused, any pending hide
    * is dropped and timeout 0 schedules none, so the bar stays up. If it has just started, the bar
    * hides after 5 s.
    */
   private OnClickListener pauseClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
         boolean playing = mediaPlayer.isPlaying();
         togglePlayback();
         if (playing) {
            handler.removeMessages(1);
            showWithTimeout(0);
         } else {
            showWithTimeout(5000);
         }
      }
   };

   /**
    * Maps the 0 to 1000 bar range onto the duration. Labels update while dragging, but the seek
    * itself happens once, on release.
    */
   private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
      // SeekBar.getThumb, used below, needs API level 16.
      @TargetApi(16)
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         // Progress set by code, such as updatePlaybackProgress, is ignored here.
         if (!fromUser) {
            return;
         }
         // Example: duration 120,000 ms at progress 250 gives 30,000 ms, shown as 00:00:30. The
         // long cast keeps duration times progress from overflowing int for media longer than
         // about 2,147,483 ms.
         long newposition = ((long) mediaPlayer.getDuration() * progress) / 1000L;
         if (currentTimeText != null) {
            String timeText = formatTime((int) newposition);
            if (progressBar instanceof SeekBarWidget) {
               ((SeekBarWidget) progressBar).setSeekBarText(timeText);
               ((SeekBarWidget) progressBar).onProgressUpdate(seekBar.getThumb().getBounds()
                     .centerX());
            }
            currentTimeText.setText(timeText);
         }
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {
         // One hour keeps the bar up for the whole drag; removing message 2 stops the progress
         // loop until release.
         showWithTimeout(3600000);
         dragging = true;
         handler.removeMessages(2);
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar) {
         // Same 0 to 1000 scaling as onProgressChanged, applied to the final thumb position.
         long newposition = ((long) bar.getProgress() * mediaPlayer.getDuration()) / 1000L;
         mediaPlayer.seekTo((int) newposition);
         // Cleared before updatePlaybackProgress, which returns early while dragging, and before
         // message 2 restarts the loop.
         dragging = false;
         updatePlaybackProgress();
         updatePlayPauseButtons();
         showWithTimeout(5000);
         handler.sendEmptyMessage(2);
      }
   };

   /**
    * Only disables controls; setEnabled enables them first and then calls this to disable again
    * the ones the player cannot handle.
    */
   private void updateButtonStates() {
      try {
         if (pauseButton != null && !mediaPlayer.canPause()) {
            pauseButton.setEnabled(false);
         }
         if (pauseDlnaButton != null && !mediaPlayer.canPause()) {
            pauseDlnaButton.setEnabled(false);
         }
         if (rewindButton != null && !mediaPlayer.canSeekBackward()) {
            rewindButton.setEnabled(false);
         }
         if (forwardButton != null && !mediaPlayer.canSeekForward()) {
            forwardButton.setEnabled(false);
         }
      } catch (IncompatibleClassChangeError ex) {
         // We were given an old version of the interface, that doesn't have
         // the canPause/canSeekXYZ methods. This is OK, it just means we
         // assume the media can be paused and seeked, and so we don't disable
         // the buttons.
      }
   }

   /**
    * Fills the bar and labels from the player. Primary progress is on the 0 to 1000 scale set in
    * bindViews: 45,000 ms of 180,000 ms gives 250. It returns the position for the handler's
    * alignment, or 0 when there is no player or a drag is in progress.
    */
   private int updatePlaybackProgress() {
      if (mediaPlayer == null || dragging) {
         return 0;
      }
      int position = mediaPlayer.getCurrentPosition();
      int duration = mediaPlayer.getDuration();
      if (progressBar != null) {
         // A zero or negative duration skips the primary progress and avoids dividing by zero.
         if (duration > 0) {
            long pos = 1000L * position / duration;
            progressBar.setProgress((int) pos);
         }
         int percent = mediaPlayer.getBufferPercentage();
         // Buffer percentage from 0 to 100 times 10 matches the same scale, so 60% gives 600.
         progressBar.setSecondaryProgress(percent * 10);
      }

      if (endTimeText != null) {
         endTimeText.setText(formatTime(duration));
      }
      if (currentTimeText != null) {
         currentTimeText.setText(formatTime(position));
      }

      return position;
   }

   /**
    * Sets the play or pause icon on whichever pause button is visible; the second button stays
    * hidden from bindViews until showDlnaButton.
    */
   private void updatePlayPauseButtons() {
      if (rootView == null || pauseButton == null) {
         return;
      }
      if (mediaPlayer.isPlaying()) {
         // Dereferences pauseDlnaButton, so layouts with a pause button need that button too.
         if (isDlnaPauseVisible()) {
            pauseDlnaButton.setImageResource(R.drawable.ic_media_pause);
         } else {
            pauseButton.setImageResource(R.drawable.ic_media_pause);
         }
      } else {
         if (isDlnaPauseVisible()) {
            pauseDlnaButton.setImageResource(R.drawable.ic_media_play);
         } else {
            pauseButton.setImageResource(R.drawable.ic_media_play);
         }
      }
   }

   private boolean isDlnaPauseVisible() {
      return pauseDlnaButton.getVisibility() == VISIBLE;
   }

   private void togglePlayback() {
      if (mediaPlayer.isPlaying()) {
         mediaPlayer.pause();
      } else {
         mediaPlayer.start();
      }
      updatePlayPauseButtons();
   }

   /**
    * Jumps 5 s back; the forward button below jumps 15 s, while key-driven seekRelative uses 5 s
    * both ways.
    */
   private OnClickListener rewindListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
         int pos = mediaPlayer.getCurrentPosition();
         pos -= 5000; // milliseconds
         mediaPlayer.seekTo(pos);
         updatePlaybackProgress();
         showWithTimeout(5000);
      }
   };

   private OnClickListener forwardListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
         int pos = mediaPlayer.getCurrentPosition();
         pos += 15000; // milliseconds
         mediaPlayer.seekTo(pos);
         updatePlaybackProgress();
         showWithTimeout(5000);
      }
   };

   /**
    * Looks up each control by id and wires its listener. Progress max is set to 1000, the scale
    * used by all position conversions here.
    */
   protected void bindViews(View v) {
      pauseButton = (ImageButton) v.findViewById(R.id.mediacontroller_pause);
      if (pauseButton != null) {
         // Gives the play/pause button key focus first.
         pauseButton.requestFocus();
         pauseButton.setOnClickListener(pauseClickListener);
      }

      pauseDlnaButton = (ImageButton) v.findViewById(R.id.mediacontroller_pause_dlna);
      pauseDlnaButton.setVisibility(GONE);
      if (pauseDlnaButton != null) {
         pauseDlnaButton.setOnClickListener(pauseClickListener);
      }

      forwardButton = (ImageButton) v.findViewById(R.id.mediacontroller_ibtn_fwd_video);
      if (forwardButton != null) {
         forwardButton.setOnClickListener(forwardListener);
         if (!seekButtonsFixed) {
            forwardButton.setVisibility(showSeekButtons ? View.VISIBLE : View.GONE);
         }
      }

      rewindButton = (ImageButton) v.findViewById(R.id.mediacontroller_ibtn_rew_video);
      if (rewindButton != null) {
         rewindButton.setOnClickListener(rewindListener);
         if (!seekButtonsFixed) {
            rewindButton.setVisibility(showSeekButtons ? View.VISIBLE : View.GONE);
         }
      }
      progressBar = (ProgressBar) v.findViewById(R.id.mediacontroller_progress);
      if (progressBar != null) {
         if (progressBar instanceof SeekBar) {
            SeekBar seeker = (SeekBar) progressBar;
            seeker.setOnSeekBarChangeListener(seekBarListener);
         }
         if (progressBar instanceof SeekBarWidget) {
            ((SeekBarWidget) progressBar).setMediaController(this);
         }
         progressBar.setMax(1000);
      }
      endTimeText = (TextView) v.findViewById(R.id.mediacontroller_time_total);
      currentTimeText = (TextView) v.findViewById(R.id.mediacontroller_time_current);

      // Created here rather than in a constructor, so formatTime works only after a layout has
      // been bound.
      timeBuilder = new StringBuilder();
      timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
   }

   public void setMediaListener(MediaPlayerBase mediaPlayer) {

   }

   public interface ControlMarker {

   };

   /**
    * Adds loading, release and listener setters to the platform MediaPlayerControl; this class
    * itself calls only the inherited playback methods.
    */
   public interface VideoPlayerControl extends MediaController.MediaPlayerControl {

      void setVideoPath(String path);

      void release();

      void setOnInfoListener(MediaPlayerBase.OnInfoListener onInfoListener);

      void setOnCompletionListener(MediaPlayerBase.OnCompletionListener onCompletionListener);

      void setOnPlaybackBufferingUpdateListener(
            MediaPlayerBase.OnPlaybackBufferingUpdateListener onPlaybackBufferingUpdateListener);

      void setSurfaceListener(VisibilityListener listener);
   }

   public interface VisibilityListener {
      public void onShow();

      public void onHide();
   }

   /**
    * Returning true consumes back and hides the bar on its first down; subclasses can return false
    * to let back pass on.
    */
   protected boolean handleBackKey(KeyEvent event) {
      return true;

   }

   /**
    * Returning true consumes volume up and down downs; false sends them on to normal dispatch.
    */
   protected boolean handleVolumeKey(KeyEvent event) {
      return false;
   }

   /**
    * Calls the onShowing hook on every call, and adds the window only on the first call while
    * hidden. Every call then refreshes icons, starts a progress tick and schedules the hide. A
    * timeout of 0 leaves any pending hide in place.
    */
   public void showWithTimeout(int timeout) {
      onShowing();
      if (!showing && anchorView != null) {
         updatePlaybackProgress();
         if (pauseButton != null) {
            pauseButton.requestFocus();
         }
         updateButtonStates();
         // Overrides the anchor width from updateWindowPosition with full width.
         layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
         // The anchor's window exists by now, unlike at construction.
         layoutParams.token = anchorView.getWindowToken();
         windowManager.addView(decorView, layoutParams);
         showing = true;
      }
      updatePlayPauseButtons();
      // Starts or nudges the progress loop.
      handler.sendEmptyMessage(2);
      scheduleHide(timeout);
   }

   /**
    * Shows a position supplied from outside; it is ignored while hidden or with no player.
    * Removing message 2 keeps the next tick from overwriting it; the loop resumes at the next
    * showWithTimeout.
    */
   public void setPlaybackPosition(int position) {
      if (mediaPlayer == null || !showing) {
         return;
      }
      handler.removeMessages(2);
      int duration = mediaPlayer.getDuration();

      if (progressBar != null) {
         if (duration > 0) {
            long pos = 1000L * position / duration;
            progressBar.setProgress((int) pos);
         }
         int percent = mediaPlayer.getBufferPercentage();
         progressBar.setSecondaryProgress(percent * 10);
      }

      if (endTimeText != null) {
         endTimeText.setText(formatTime(duration));
      }
      if (currentTimeText != null) {
         currentTimeText.setText(formatTime(position));
      }
   }

   /**
    * Timeout 0 means no auto-hide and leaves any pending hide untouched. Otherwise the pending
    * hide is replaced: two calls with 5000, 3 s apart, hide 5 s after the second.
    */
   protected void scheduleHide(int timeout) {
      Message message = handler.obtainMessage(1);
      if (timeout != 0) {
         handler.removeMessages(1);
         handler.sendMessageDelayed(message, timeout);
      }
   }

   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      // Media keys are consumed by default on both down and up, so they never reach other views.
      boolean handled = true;
      int keyCode = event.getKeyCode();
      // The first down with no auto-repeats, so holding a key toggles or starts only once.
      boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
      // isHomeKeyHandled returns false here, so home falls to the final branch unless a subclass
      // changes it.
      if (isHomeKeyHandled() && keyCode == KeyEvent.KEYCODE_HOME) {
         onHomeKey();

      } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
         // The rewind and fast-forward branches seek on every down of these keys, auto-repeats
         // included, and not on the key-up.
         if (event.getAction() == KeyEvent.ACTION_DOWN) {
            seekRelative(KeyEvent.KEYCODE_MEDIA_REWIND);
         }
      } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
         // Previous- and next-track keys map to the same 5 s seeks as rewind and fast-forward.
         if (event.getAction() == KeyEvent.ACTION_DOWN) {
            seekRelative(KeyEvent.KEYCODE_MEDIA_REWIND);
         }
      } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
         if (event.getAction() == KeyEvent.ACTION_DOWN) {
            seekRelative(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
         }
      } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
         if (event.getAction() == KeyEvent.ACTION_DOWN) {
            seekRelative(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
         }
      } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE) {
         // Headset hook, play/pause and space all toggle playback and restart the 5 s timer.
         if (uniqueDown) {
            togglePlayback();
            showWithTimeout(5000);
            if (pauseButton != null) {
               pauseButton.requestFocus();
            }
         }
      } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
         // Play acts only when paused, and pause or stop only when playing, so repeated presses
         // change nothing.
         if (uniqueDown && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            updatePlayPauseButtons();
            showWithTimeout(5000);
         }
      } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
         // Stop is treated the same as pause.
         if (uniqueDown && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updatePlayPauseButtons();
            showWithTimeout(5000);
         }
      } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
            || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_CAMERA) {
         // don't show the controls for volume adjustment
         if (event.getAction() != KeyEvent.ACTION_DOWN
               || (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP)
               || !handleVolumeKey(event)) {
            // Reached unless the event is a down of volume up or down that handleVolumeKey
            // consumes. Mute and camera always go to normal dispatch, and the bar is not shown for
            // any of these keys.
            handled = super.dispatchKeyEvent(event);
         }
      } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
         // Back is consumed according to handleBackKey and hides the bar only on its first down.
         if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = handleBackKey(event);
            if (handled && uniqueDown) {
               hide();
            }
         } else {
            // Menu is never consumed here, so the activity can handle it.
            handled = false;
         }
      } else {
         // Any other key, such as focus navigation between buttons, restarts the 5 s timer and
         // then dispatches normally.
         showWithTimeout(5000);
         handled = super.dispatchKeyEvent(event);
      }
      return handled;
   }

   /**
    * Moves 5 s forward for fast-forward and 5 s back for any other code, computing in long and
    * casting to int for seekTo.
    */
   protected void seekRelative(int keyCode) {
      long pos = mediaPlayer.getCurrentPosition();
      long newposition = 0l;
      if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
         newposition = pos + 5000;
      } else {
         newposition = pos - 5000;
      }
      mediaPlayer.seekTo((int) newposition);
      updatePlaybackProgress();
      showWithTimeout(5000);
   }

   /**
    * Returns the label text as formatTime produced it, or an empty string if the layout has no
    * current-time label.
    */
   public String getCurrentTime() {
      String time = "";
      if (currentTimeText != null) {
         time = currentTimeText.getText().toString().trim();
      }
      return time;
   }

   /**
    * After this, updatePlayPauseButtons updates this button's icon instead of the main pause
    * button.
    */
   protected void showDlnaButton() {
      pauseDlnaButton.setVisibility(View.VISIBLE);
   }

   /**
    * Does nothing without an anchor or when already hidden. A pending message 1 is not removed,
    * but it later finds showing false and does nothing.
    */
   public void hide() {
      if (anchorView == null) {
         return;
      }
      if (showing) {
         try {
            handler.removeMessages(2);
            // removeView throws IllegalArgumentException if the view is not attached; it is
            // swallowed, and showing is still cleared below.
            windowManager.removeView(decorView);
         } catch (IllegalArgumentException ex) {
         }
         showing = false;
      }
   }

   public void showDefault() {
      showWithTimeout(5000);
   }

   public boolean isHomeKeyHandled() {
      return false;
   }

   public void onHomeKey() {
   }

   @Override
   public void onFinishInflate() {
      // Binds only a layout already inflated by a constructor; otherwise binding waits for
      // setAnchorView.
      if (rootView != null) {
         bindViews(rootView);
      }
   }

   /**
    * Repositions the panel only when this view's bounds change.
    */
   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      super.onLayout(changed, l, t, r, b);
      if (changed) {
         updateWindowPosition();
      }
   }

   /**
    * A touch on the controller itself restarts the 5 s timer and is consumed.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event) {
      showWithTimeout(5000);
      return true;
   }

   @Override
   public boolean onTrackballEvent(MotionEvent ev) {
      showWithTimeout(5000);
      return false;
   }

   protected View getControllerView() {
      return rootView;
   }

   protected void onShowing() {

   }

   public void setAnchorView(View view) {
      anchorView = view;
      FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      // The token constructor inflates nothing, so its layout is inflated and bound here.
      if (rootView == null) {
         rootView = LayoutInflater.from(context).inflate(layoutId, null);
         bindViews(rootView);
      }
      // Each call clears the children and re-adds the same rootView without re-binding it.
      removeAllViews();
      addView(getControllerView(), frameParams);
   }

   /**
    * Applies the state to each control present, then updateButtonStates disables again whatever
    * the player cannot do, so a player must be set first.
    */
   @Override
   public void setEnabled(boolean enabled) {
      if (pauseButton != null) {
         pauseButton.setEnabled(enabled);
      }
      if (pauseDlnaButton != null) {
         pauseDlnaButton.setEnabled(enabled);
      }
      if (forwardButton != null) {
         forwardButton.setEnabled(enabled);
      }
      if (rewindButton != null) {
         rewindButton.setEnabled(enabled);
      }
      if (progressBar != null) {
         progressBar.setEnabled(enabled);
      }
      // Calls into mediaPlayer through canPause and canSeekBackward/Forward.
      updateButtonStates();
      super.setEnabled(enabled);
   }

   /**
    * Updates the icon at once to match the new player's state.
    */
   public void setMediaPlayer(VideoPlayerControl player) {
      mediaPlayer = player;
      updatePlayPauseButtons();
   }

   public boolean isShowing() {
      return showing;
   }

   /**
    * Copies the total-time label into the current-time label, so at the end of a 180,000 ms clip
    * both read 00:03:00.
    */
   protected void copyDurationText() {
      if (currentTimeText != null && endTimeText != null) {
         currentTimeText.setText(endTimeText.getText());
      }
   }

}
