/*
 * Shows a vertical volume slider and a mute/volume icon bound to the music stream of a
 * VolumeController. The slider works on a 0 to 100 scale, and every write converts that percentage
 * to stream steps using max_voice or the controller's own maximum.
 */
package com.alnolia.phone.player.widget;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.alnolia.audio.VolumeController;
import com.xunlei.kankan.vivo.R;

public class DLNAVoiceWidget extends LinearLayout {

	private ImageView voice_status;

	private VerticalSeekBarWidget voice_progress;

	private int max_voice;

	private VolumeController volumeController;

	public DLNAVoiceWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.dlna_voice_widget, this);

		// max_voice caches this controller's music stream maximum; the slider listener converts
		// with it.
		volumeController = VolumeControllerFactory.create(null, context);
		this.max_voice = volumeController
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	private void bindViews() {
		voice_status = (ImageView) findViewById(R.id.voice_status);
		voice_progress = (VerticalSeekBarWidget) findViewById(R.id.voice_progress);

		voice_progress.setOnSeekBarChangeListener(volumeListener);
		// Progress is a percentage that onStopTrackingTouch maps back, e.g. 60 with a maximum of
		// 15 gives step 9.
		voice_progress.setMax(100);
	}

	private void updateVoiceIcon(int level) {

		// Negative levels count as muted; only 0 or less shows the mute icon.
		level = level < 0 ? 0 : level;
		voice_status.setImageResource(level == 0 ? R.drawable.dlna_media_player_voice_mute
				: R.drawable.dlna_media_player_voice);
	}

	public void setVolumeController(VolumeController volumeController) {

		// These reads must come before the field is replaced. They take the old controller's
		// level, which is then scaled to the new one, e.g. 8 of 15 becomes 16 of 30, and the
		// slider shows 53.
		int max = this.volumeController.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int volume = this.volumeController.getStreamVolume(AudioManager.STREAM_MUSIC);

		this.max_voice = volumeController.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		this.volumeController = volumeController;

		volumeController.setStreamVolume(AudioManager.STREAM_MUSIC, this.max_voice * volume / max, 0);

		int progress = volume * 100 / max;
		voice_progress.setProgress(progress);
		updateVoiceIcon(progress);
	}

	/**
	 * Steps by 10 on the 0–100 scale and clamps. down lowers the volume. E.g. 8 of 15 gives 53,
	 * then 43, then 6.
	 */
	public void adjustVolume(boolean down) {
		int volume = volumeController.getStreamVolume(AudioManager.STREAM_MUSIC);
		int max = volumeController.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		int percent = volume * 100 / max;

		int delta = 10;
		percent = down ? percent - delta : percent + delta;
		percent = percent < 0 ? 0 : percent;
		percent = percent > 100 ? 100 : percent;

		volume = percent * max / 100;
		volumeController.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

		voice_progress.setProgress(percent);
		updateVoiceIcon(percent);
	}

	@Override
	protected void onFinishInflate() {
		// voice_progress and voice_status are null until this runs, so setVolumeController and
		// adjustVolume need inflation to have finished.
		bindViews();
	}

	private SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int percent = seekBar.getProgress();
			int max = max_voice;
			int volume = percent * max / 100;
			volumeController.setStreamVolume(
					AudioManager.STREAM_MUSIC, volume, 0);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			updateVoiceIcon(progress);
		}
	};
}
