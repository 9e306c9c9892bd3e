/*
 * Shows a seek position as "mm:ss/mm:ss" text over the player and hides it again shortly after the
 * last update. showProgress formats both times and passes the text to showText. showText posts a
 * show message and reschedules a single fade message. The fade lowers alpha from 1.0 to 0.5 over
 * 300 ms. Its listener then sets the view GONE, so isShowing stays true while the view dims.
 */
package com.alnolia.phone.player.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xunlei.kankan.vivo.R;

import java.util.Formatter;
import java.util.Locale;

public class VideoGestureSeekWidget extends LinearLayout 
{
	private TextView progressText;
	private Animation fadeAnimation;
	private StringBuilder formatBuilder;
	private Formatter formatter;
	
	public VideoGestureSeekWidget(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		inflate(context, R.layout.gesture_seek_widget, this);
		
		fadeAnimation = new AlphaAnimation(1.0F, 0.5F);
		fadeAnimation.setInterpolator(new AccelerateInterpolator());
		fadeAnimation.setDuration(300);
		fadeAnimation.setAnimationListener(new FadeEndListener());
		
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());
	}
	
	private String formatTime(int ms)
	{
		// Integer division drops the milliseconds: 125400 ms gives 125 s, 2 minutes and "02:05".
		// Minutes are not wrapped at hours, so 3723000 ms gives "62:03".
		int seconds = ms / 1000;
		int minutes = seconds / 60;
		// The formatter appends to formatBuilder on every call, so the builder is emptied first.
		formatBuilder.setLength(0);
		return (seconds > 0) ? formatter.format("%02d:%02d", minutes, seconds%60).toString() : formatter.format("%02d:%02d", minutes, seconds%60).toString();
	}

	// Message 0 fades the widget out, message 1 shows it.
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case 0:
					fadeOut();
					break;
				case 1:
					show();
					break;
			}
		}
	};
	
	private void showText(String text)
	{
		progressText.setText(text);
		
		handler.sendEmptyMessage(1);
		// The obtained message is not queued yet, so removeMessages drops only older pending
		// fades, and each new text restarts the 500 ms countdown.
		Message message = handler.obtainMessage(0);
		handler.removeMessages(0);
		handler.sendMessageDelayed(message, 500);
	}
	
	public void showProgress(int curPosition, int duration)
	{
		String text = formatTime(curPosition) + "/" + formatTime(duration);
		showText(text);
	}
	
	private void findViews()
	{
		// progressText is only set here, so showProgress must not run before onFinishInflate.
		progressText = (TextView) findViewById(R.id.progress);
	}
	
	public boolean isShowing()
	{
		return getVisibility() == View.VISIBLE;
	}
	
	protected void fadeOut()
	{
		clearAnimation();
		startAnimation(fadeAnimation);
	}
	
	protected void show()
	{		
		setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onFinishInflate() 
	{
		findViews();
	}
	
	public class FadeEndListener implements AnimationListener 
	{
		@Override
		public void onAnimationEnd(Animation animation) 
		{
			setVisibility(View.GONE);
		}
	
		@Override
		public void onAnimationRepeat(Animation animation) {}
	
		@Override
		public void onAnimationStart(Animation animation) {}
	}
}
