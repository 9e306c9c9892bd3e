/*
 * Shows the current time as HH:mm and a battery icon on a media player overlay. A Handler
 * refreshes the time once a minute while the view is attached to a window. Battery updates come
 * from a receiver that the owner must register and unregister itself through registerReceiver and
 * unregisterReceiver. The receiver keeps the last icon index, charging flag and error flag in the
 * widget's fields, so a power-disconnect broadcast, which carries no level, can redraw the icon
 * from them.
 */
package com.alnolia.phone.player.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.log.Logger;
import com.xunlei.kankan.vivo.R;

import java.util.Calendar;

public class TimePowerWidget extends RelativeLayout {
	private TextView mTVTime;
	private ImageView mIVBattery;
	private Context ctx;

	private AnimationDrawable mCharging;
	/**
	 * Index into levelDrawable or chargeLevelDrawable, from 0 to 19, kept from the last battery
	 * broadcast.
	 */
	private int battery_level;
	private boolean isCharging;
	private boolean isBatteryError;

	/**
	 * Created with the constructing thread's looper, so updateTime runs on that thread.
	 */
	private Handler mHandler = new Handler();
	private BatteryReceiver mReceiver = new BatteryReceiver();
	private static final Logger log = Logger.getLogger(TimePowerWidget.class);

	public class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				int status = intent.getIntExtra("status", -1);

				// Both flags are cleared on each battery broadcast, so a status outside the
				// handled cases leaves them false without changing the icon.
				isCharging = false;
				isBatteryError = false;

				// Twenty icons cover five percent each. Level 37 of scale 100 gives 37 percent and
				// n 7, the eighth icon; 100 percent gives n 20, which the clamp below lowers to
				// 19.
				int percent = level * 100 / scale;
				int levelnum = 5;
				int n = percent / levelnum;

				switch (status) {
				case BatteryManager.BATTERY_STATUS_CHARGING: // 正在充电
					isCharging = true;
					n = n < 0 ? 0 : n;
					n = n >= chargeLevelDrawable.length ? chargeLevelDrawable.length - 1 : n;
					battery_level = n;
					if (null != mCharging && mCharging.isRunning()) {
						mCharging.stop();
					}
					// The previous animation is stopped first. The charge drawable is then read
					// back as an AnimationDrawable and started, so these resources must be
					// animation lists.
					mIVBattery.setBackgroundResource(chargeLevelDrawable[n]);
					mCharging = (AnimationDrawable) mIVBattery.getBackground();
					mCharging.start();
					break;
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING: // 没有充电
				case BatteryManager.BATTERY_STATUS_DISCHARGING: // 正在放电
					n = n < 0 ? 0 : n;
					n = n >= levelDrawable.length ? levelDrawable.length - 1 : n; 
					battery_level = n;
					if (null != mCharging && mCharging.isRunning()) {
						mCharging.stop();
					}
					mIVBattery.setBackgroundResource(levelDrawable[n]);
					break;
				case BatteryManager.BATTERY_STATUS_FULL: // 电池充满
					// Full shows the top static icon and stores index 19, the last index of both
					// arrays.
					battery_level = chargeLevelDrawable.length - 1;
					if (null != mCharging && mCharging.isRunning()) {
						mCharging.stop();
					}
					mIVBattery.setBackgroundResource(R.drawable.media_player_battery_level_20);
					break;
				case BatteryManager.BATTERY_STATUS_UNKNOWN: // 未知状态
					// The error flag makes a later power disconnect keep the error icon.
					isBatteryError = true;
					if (null != mCharging && mCharging.isRunning()) {
						mCharging.stop();
					}
					mIVBattery.setBackgroundResource(R.drawable.media_player_battery_error);
					break;
				default:break;
				}

			} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) { // 外接电源断开
				// This broadcast has no level, so the icon is redrawn from the last stored level.
				// Without power the battery is no longer charging.
				if (null != mCharging && mCharging.isRunning()) {
					mCharging.stop();
				}
				isCharging = false;

				if (isBatteryError) {
					mIVBattery.setBackgroundResource(R.drawable.media_player_battery_error);
				} else {
					// Before any battery broadcast, battery_level is 0, which shows the lowest
					// icon.
					if (battery_level < 0) {
						battery_level = 0;
					}
					if (battery_level >= levelDrawable.length) {
						battery_level = levelDrawable.length - 1;
					}
					
					if (isCharging) {
						mIVBattery
								.setBackgroundResource(chargeLevelDrawable[battery_level]);
					} else {
						mIVBattery.setBackgroundResource(levelDrawable[battery_level]);
					}
				}
			}

		}
	}

	/** 非充电状态电量数组 **/
	private int[] levelDrawable = {
			R.drawable.media_player_battery_level_1,
			R.drawable.media_player_battery_level_2,
			R.drawable.media_player_battery_level_3,
			R.drawable.media_player_battery_level_4,
			R.drawable.media_player_battery_level_5,
			R.drawable.media_player_battery_level_6,
			R.drawable.media_player_battery_level_7,
			R.drawable.media_player_battery_level_8,
			R.drawable.media_player_battery_level_9,
			R.drawable.media_player_battery_level_10,
			R.drawable.media_player_battery_level_11,
			R.drawable.media_player_battery_level_12,
			R.drawable.media_player_battery_level_13,
			R.drawable.media_player_battery_level_14,
			R.drawable.media_player_battery_level_15,
			R.drawable.media_player_battery_level_16,
			R.drawable.media_player_battery_level_17,
			R.drawable.media_player_battery_level_18,
			R.drawable.media_player_battery_level_19,
			R.drawable.media_player_battery_level_20 };;

	/** 充电状态电量数组 **/
	private int[] chargeLevelDrawable = {
			R.drawable.media_player_battery_charge_anim1,
			R.drawable.media_player_battery_charge_anim2,
			R.drawable.media_player_battery_charge_anim3,
			R.drawable.media_player_battery_charge_anim4,
			R.drawable.media_player_battery_charge_anim5,
			R.drawable.media_player_battery_charge_anim6,
			R.drawable.media_player_battery_charge_anim7,
			R.drawable.media_player_battery_charge_anim8,
			R.drawable.media_player_battery_charge_anim9,
			R.drawable.media_player_battery_charge_anim10,
			R.drawable.media_player_battery_charge_anim11,
			R.drawable.media_player_battery_charge_anim12,
			R.drawable.media_player_battery_charge_anim13,
			R.drawable.media_player_battery_charge_anim14,
			R.drawable.media_player_battery_charge_anim15,
			R.drawable.media_player_battery_charge_anim16,
			R.drawable.media_player_battery_charge_anim17,
			R.drawable.media_player_battery_charge_anim18,
			R.drawable.media_player_battery_charge_anim19,
			R.drawable.media_player_battery_charge_anim20 };

	public TimePowerWidget(Context context) {
		super(context);
	}

	public TimePowerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor sets ctx and inflates the layout, and registerReceiver and
		// bindViews rely on both.
		ctx = context;
		LayoutInflater.from(context).inflate(R.layout.time_power_layout, this);
	}

	private void bindViews() {
		mTVTime = (TextView) findViewById(R.id.mediacontroller_tv_time);
		mIVBattery = (ImageView) findViewById(R.id.mediacontroller_iv_battery);
	}

	private void startTimeUpdates() {
		// The first update runs at once; each run then reposts itself 60 seconds later.
		mHandler.post(updateTime);
	}

	private void stopTimeUpdates() {
		// Removes the pending repost, which ends the loop until the view is attached again.
		mHandler.removeCallbacks(updateTime);
	}

	private Runnable updateTime = new Runnable() {
		@Override
		public void run() {
			mTVTime.setText(getCurTime());
			mHandler.postDelayed(this, 60000); // 1分轮训一次
		}

	};

	private String getCurTime() {
		Calendar mCalendar = Calendar.getInstance();
		int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		int minutes = mCalendar.get(Calendar.MINUTE);
		String strHour = Integer.toString(hour);
		String strMinutes = Integer.toString(minutes);
		// Pads both fields to two digits, e.g. 9:05 gives "09:05".
		return (hour < 10 ? ("0" + strHour) : strHour) + ":"
				+ (minutes < 10 ? ("0" + strMinutes) : strMinutes);
	}

	/**
	 * 注册广播
	 */
	public void registerReceiver() {
		// Listens for battery changes and power disconnects. Android's Context throws when
		// unregistering a receiver that is not registered, so register and unregister calls must
		// pair.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		ctx.registerReceiver(mReceiver, filter);
	}

	/**
	 * 注销广播
	 */
	public void unregisterReceiver() {
		ctx.unregisterReceiver(mReceiver);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Time updates follow window attachment, so a detached widget posts nothing.
		startTimeUpdates();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopTimeUpdates();
	}

	@Override
	protected void onFinishInflate() {
		// mTVTime and mIVBattery stay null until inflation finishes and this runs; updateTime and
		// the receiver both use them.
		bindViews();
	}
}
