/*
 * Overlay that turns vertical drag distances into music-stream volume changes and window
 * brightness changes, showing an icon and a percentage for each. Drags build up in pending fields
 * until they reach one step. A volume step is 70% of the screen height split over the maximum
 * volume, and a brightness step is a hundredth of the screen height for each 1%. Volume goes
 * through a VolumeController, and brightness is written into the given Window's layout attributes.
 * Each update posts a show message and reschedules a fade: 500 ms after drags, 2000 ms after
 * changeVolume. When the fade ends the view is set GONE.
 */
package com.alnolia.phone.player.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.audio.VolumeController;
import com.alnolia.log.Logger;
import com.alnolia.phone.util.ScreenMetrics;
import com.xunlei.kankan.vivo.R;

public class VoiceLightWidget extends LinearLayout 
{
	private static final Logger logger = Logger.getLogger(VoiceLightWidget.class);
	
	private int volumeStep;
	private int maxVolume;
	/**
	 * Zero means no override; any other value is returned by getSystemBrightness in place of the
	 * system setting.
	 */
	private float brightnessOverride = 0;
	private float brightnessStep;
	
	private VolumeController volumeController;
	private ImageView statusIcon;
	private TextView percentageText;
	
	/**
	 * Drag pixels not yet turned into a volume level; updateVolumeIcon counts them in its
	 * percentage, and they are reset to 0 once a level change is applied.
	 */
	private int pendingVolumeDelta;
	private float pendingBrightnessDelta;
	
	private Animation fadeAnimation;
	
	public VoiceLightWidget(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.voice_light_widget, this);
		
		// A null player is not a BaseRemotePlayer, so the factory returns a local controller here.
		volumeController = VolumeControllerFactory.create(null, context);
		
		int screenHeight = ScreenMetrics.getScreenHeight(context);
		maxVolume = volumeController.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// For a 1920 px screen and a max of 15 this is 1344 / 15 = 89 px per level; a max volume
		// of 0 would throw ArithmeticException.
		volumeStep = (int)(screenHeight * 0.7) / maxVolume;
		// For 1920 px this is 19.2 px of drag per 1% brightness.
		brightnessStep = screenHeight / 100.0F;
		
		fadeAnimation = new AlphaAnimation(1.0F, 0.5F);
		fadeAnimation.setInterpolator(new AccelerateInterpolator());
		fadeAnimation.setDuration(300);
		fadeAnimation.setAnimationListener(new LightFadeEndListener());
	}
	
	private void showBrightness(float brightness)
	{
		// Truncates, so 0.537 shows as 53%.
		showIconAndPercent(R.drawable.light_icon, (int)(brightness * 100));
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
	
	private void showIconAndPercent(int iconRes, int percent)
	{
		statusIcon.setImageResource(iconRes);
		percentageText.setText(percent + "%");
		
		handler.sendEmptyMessage(1);
		Message message = handler.obtainMessage(0);
		handler.removeMessages(0);
		handler.sendMessageDelayed(message, 500);
	}
	
	private void fadeOut()
	{
		clearAnimation();
		startAnimation(fadeAnimation);
	}
	
	private void show()
	{		
		setVisibility(View.VISIBLE);
	}
	
	private void findViews()
	{
		statusIcon = (ImageView) findViewById(R.id.status);
		percentageText = (TextView) findViewById(R.id.percentage);
	}
	
	private void updateVolumeIcon()
	{
		int iconRes;
		
		// Counts drag that has not been applied yet, so the percentage moves between steps. With
		// a volume of 5, a step of 89, 44 px pending and a max of 15, this gives 489 / 1335 = 36%.
		float percentage = (float)(volumeController.getStreamVolume(AudioManager.STREAM_MUSIC) * volumeStep + pendingVolumeDelta) / (maxVolume * volumeStep);
		// Clamped to 0..1 so the text stays within 0% to 100%; only exactly 0 picks the mute icon.
		if(percentage > 1)
			percentage = 1;
		if(percentage < 0)
			percentage = 0;
		
		if(percentage > 0)
			iconRes = R.drawable.voice_icon;
		else
			iconRes = R.drawable.voice_mute_icon;
		
		showIconAndPercent(iconRes, (int)(percentage*100));
	}
	
	public float adjustBrightnessDelta(float deltaY, int distance, Window activityWindow)
	{
		float adjustedValue = 0;
		WindowManager.LayoutParams attributes = activityWindow.getAttributes();
		
		pendingBrightnessDelta += deltaY;
		// A value of -1 means the window follows the system setting, so the current system
		// brightness becomes the starting point.
		if(attributes.screenBrightness == -1)
		{
			attributes.screenBrightness = getSystemBrightness(getContext());
		}
		
		// Below one step nothing is written to the window and 0 is returned, though the current
		// value is still shown.
		if(Math.abs(pendingBrightnessDelta) >= brightnessStep)
		{
			// brightnessStep px equals 1%, so with a step of 19.2 and 38.4 px pending this adds
			// 38.4 / 1920 = 0.02; positive deltaY brightens.
			attributes.screenBrightness += (float)pendingBrightnessDelta / (100 * brightnessStep);
			
			if(attributes.screenBrightness > 1)
				attributes.screenBrightness = 1;
			if(attributes.screenBrightness <= 0.01f)
				attributes.screenBrightness = 0.01f;
			
			activityWindow.setAttributes(attributes);
			
			adjustedValue = attributes.screenBrightness;
			pendingBrightnessDelta = 0;
			
		}
		
		showBrightness(attributes.screenBrightness);
		return adjustedValue;
	}

	public float getSystemBrightness(Context context) 
	{
		if (brightnessOverride != 0) 
		{
			return brightnessOverride;
		} 
		else 
		{
			int systemBrightness = 0;
			ContentResolver contentResolver = context.getContentResolver();
			try 
			{
				// The setting ranges 0..255, so 128 returns about 0.502; if the setting is missing
				// the result is 0.
				systemBrightness = Settings.System.getInt(contentResolver,
						Settings.System.SCREEN_BRIGHTNESS);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			return systemBrightness / 255.0f;
		}
	}
	
	public void adjustVolume(float deltaY, int distance)
	{
		// The cast drops the fraction of each delta, so moves smaller than one pixel add nothing.
		pendingVolumeDelta += (int)deltaY;
		
		this.maxVolume = volumeController.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if(Math.abs(pendingVolumeDelta) >= volumeStep)
		{
			// Integer division truncates toward zero: -200 px with a step of 89 lowers the volume
			// by 2 levels, and the leftover 22 px is dropped when pendingVolumeDelta is reset.
			int newVolume = volumeController.getStreamVolume(AudioManager.STREAM_MUSIC)+pendingVolumeDelta/volumeStep;
			if(newVolume < 0)
				newVolume = 0;
			else if(newVolume > this.maxVolume)
				newVolume = this.maxVolume;
			volumeController.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
			pendingVolumeDelta = 0;
		}
		
		updateVolumeIcon();
	}
	
	public void adjustBrightness(float value, Window activityWindow) 
	{
		// The value is not written to the window directly; it only takes effect through
		// getSystemBrightness when the window brightness is -1, and 0 clears the override.
		brightnessOverride = value;

		WindowManager.LayoutParams attributes = activityWindow.getAttributes();
		
		if(attributes.screenBrightness == -1)
		{
			attributes.screenBrightness = getSystemBrightness(getContext());
		}
		
		if (attributes.screenBrightness > 1)
			attributes.screenBrightness = 1;
		if (attributes.screenBrightness <= 0.01f)
			attributes.screenBrightness = 0.01f;

		activityWindow.setAttributes(attributes);
	}
	
	public void setVolumeController(VolumeController volumeController)
	{
		this.volumeController =volumeController;
		// The step depends on the controller's max volume, so both are recomputed for the new
		// controller.
		maxVolume = volumeController.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volumeStep = (int)(ScreenMetrics.getScreenHeight(getContext()) * 0.7) / maxVolume;
	}
	
	public void changeVolume(boolean isDown)
	{
		maxVolume = volumeController.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if(isDown)
			volumeController.adjustStreamVolume(AudioManager.STREAM_MUSIC,-1, 0);
		else
			volumeController.adjustStreamVolume(AudioManager.STREAM_MUSIC,1, 0);
		
		int iconRes;
		// Uses only the current level, not pending drag, so 7 of 15 shows 46%.
		float percentage = (float)volumeController.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume;
		if(percentage > 1)
			percentage = 1;
		if(percentage < 0)
			percentage = 0;
		
		if(percentage > 0)
			iconRes = R.drawable.voice_icon;
		else
			iconRes = R.drawable.voice_mute_icon;
		
		statusIcon.setImageResource(iconRes);
		percentageText.setText((int)(percentage*100) + "%");
		
		handler.sendEmptyMessage(1);
		Message message = handler.obtainMessage(0);
		handler.removeMessages(0);
		// Button presses keep the overlay up for 2000 ms, longer than the 500 ms used for drags.
		handler.sendMessageDelayed(message, 2000);
	}
	
	public boolean isShowing()
	{
		return getVisibility() == View.VISIBLE;
	}
	
	@Override
	protected void onFinishInflate() 
	{
		findViews();
	}

	@Override
	public void setVisibility(int visibility) 
	{
		super.setVisibility(visibility);
	}
	
	public class LightFadeEndListener implements AnimationListener 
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
