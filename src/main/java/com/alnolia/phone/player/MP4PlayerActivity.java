/*
 * Plays a video in a VideoView. onCreate reads the intent into a PlaySourceProvider, wires the
 * player listeners and two receivers, then starts QueryTask. QueryTask turns the current source's
 * profile-0 URL into a streamable URL off the main thread and starts playback. onPrepared hides
 * the loading overlay and seeks to a saved position. onPause pauses, saves the position and
 * reports the time watched since the last onResume, and onResume restarts playback only when
 * onPause saw it playing or still unprepared. Unplugging a headset pauses playback, and switching
 * to mobile data pauses and hands the choice to MobileDataTipManager.
 */
package com.alnolia.phone.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.alnolia.data.MovieType;
import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.log.Logger;
import com.alnolia.phone.data.URLLoader;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.statistics.ReportSender;
import com.alnolia.phone.statistics.VvStatistics;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MP4PlayerActivity extends Activity 
	implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	
	private static final Logger logger = Logger.getLogger(MP4PlayerActivity.class);

	private PlaySourceProvider playSourceProvider;
	private MediaController mediaController;
	private View loadingView;
	private TextView titleView;
	private VideoView videoView;
	
	private QueryTask queryTask;

	/**
	 * Set in onPause and consumed once in onResume; cleared in readIntentData and onDestroy.
	 */
	private boolean shouldResume;
	
	/**
	 * Set only by onCompletion, so that savePlayRecord stores the full duration as the position.
	 */
	private boolean completed = false;
	
	/**
	 * Assigned only from an EpisodePlayable's list id in reportPlayStat; otherwise it keeps 0 or
	 * its last value.
	 */
	private int movieId;

	/**
	 * Uptime in milliseconds at the last onResume, which is the start of the interval
	 * reportPlayStat measures.
	 */
	private long resumeTime = 0;
	private String referer = "";

	private String getFirstUrl(PlaySource playable) {
		// getUrlByProfile may itself return null, and startQueryTask treats that as unplayable.
		return playable != null ? playable.getUrlByProfile(0) : "";
	}

	private boolean shouldAddToPlayRecord() {
		// Defaults to true when the extra is absent.
		return getIntent().getBooleanExtra("add_to_play_record", true);
	}

	private void initViews() {
		videoView = (VideoView) findViewById(R.id.mp4player_videoview);
		
		loadingView = findViewById(R.id.player_video_rl_first_bufferring);
		// The title view sits inside the loading overlay, so the title is hidden together with the
		// overlay once the player is prepared.
		titleView = (TextView) loadingView.findViewById(R.id.player_video_tv_title);
	}
	
	private void readIntentData() {
		Intent intent = getIntent();
		referer = intent.getStringExtra("referer");
		
		playSourceProvider = PlayerFactory.createProvider(intent);
		
		shouldResume = false;
		completed = false;
		
		// setupPlayer needs videoView, so initViews must run before this method.
		setupPlayer();
	}
	
	private void setupPlayer() {
		mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnPreparedListener(this);
	}
	
	private void reportPlayStat() {
		// Nothing is reported without a referer extra.
		if (!TextUtils.isEmpty(referer)) {
			long playTime = 0;
			long now = SystemClock.uptimeMillis();
			// For example, resuming at 10000 ms uptime and pausing at 75500 ms gives 65 seconds. A
			// non-positive interval reports 0.
			long passed = now - resumeTime;
			if (passed > 0) {
				playTime = passed / 1000;
			}
			
			int listId = 0;
			PlaySource playable = playSourceProvider.getCurrent();
			if (playable instanceof EpisodePlayable) {
				listId = ((EpisodePlayable)playable).getListId();
				movieId = listId;
			}
			VvStatistics stat = new VvStatistics(
					MP4PlayerActivity.this, referer, movieId, playTime, 0, 0, listId);
			ReportSender.getInstance().report(stat);
		}
	}

	private void savePlayRecord() {
		if (!shouldAddToPlayRecord()) {
			return;
		}
		
		// Series progress is stored per list id through PlayRecordDao. Single items and short
		// videos are not recorded.
		if (playSourceProvider instanceof EpisodePlaylist && !playSourceProvider.isSingle()) {
			EpisodePlayable current = ((EpisodePlaylist) playSourceProvider).getCurrentEpisode();
			if (current == null || MovieType.isShortVideo(current.getListType())) {
				return;
			}
			
			PlayRecordDao playRecordDao = new PlayRecordDao(this);
			PlayRecord record = playRecordDao.getPlayRecord(current.getListId());
			
			// If the stored record already points at this episode and part and the player has no
			// duration yet, the record is kept. Saving here would replace its position with one
			// read from an unprepared player.
			if (!record.isNewRecord() &&
				record.index == current.getEpisodeIndex() && 
				record.partIndex == current.getPartIndex() && 
				videoView.getDuration() <= 0) {
				return;
			}

			record.index = current.getEpisodeIndex();
			record.partIndex = current.getPartIndex();
			record.name = current.getTitle();
			record.type = current.getListType();
			record.position = videoView.getCurrentPosition();
			// After playback ends, the stored position equals the duration.
			if (completed) {
				record.position = videoView.getDuration();
			}
			
			record.productId = current.getProductId();
			record.duration = videoView.getDuration();
			record.url = current.getUrl();
			
			playRecordDao.save(record);
		
		} else if (playSourceProvider instanceof IntentPlaySourceProvider) {
			IntentPlaySourceProvider provider = (IntentPlaySourceProvider) playSourceProvider;
			IntentPlaySource source = provider.getSource();
			if (source == null) {
				return;
			}
			LocalPlayRecordDao recordDao = new LocalPlayRecordDao(this);
			LocalPlayRecord record = recordDao.getLocalPlayRecord(source.getUrl());
			// Local files are keyed by URL. An existing record is overwritten only once the player
			// knows the duration.
			if (record.isNewRecord() || videoView.getDuration() > 0) {
				record.name = source.getTitle();
				record.position = videoView.getCurrentPosition();
				record.duration = videoView.getDuration();
				recordDao.save(record);
				
				logger.debug("save local play record. record={}", record);
			}
		}
	}
	
	private void restorePlayRecord() {
		if (playSourceProvider instanceof EpisodePlaylist && !playSourceProvider.isSingle()) {
			EpisodePlayable current = ((EpisodePlaylist) playSourceProvider).getCurrentEpisode();
			if (current == null || MovieType.isShortVideo(current.getListType())) {
				return;
			}
			
			PlayRecordDao playRecordDao = new PlayRecordDao(this);
			PlayRecord record = playRecordDao.getPlayRecord(
					current.getListId(), 
					current.getEpisodeIndex(), 
					current.getPartIndex());
			if (!record.isNewRecord()) {
				// For example, a stored position of 62000 ms seeks to 57000. A stored 3000 ms
				// gives -2000, so no seek is made and playback starts from the beginning.
				int position = record.position - 5000; // 播放恢复点回退5秒
				// A finished record gives 0, which also skips the seek, so playback starts over.
				if (record.isFinished()) {
					position = 0;
				}
				if (position > 0) {
					videoView.seekTo(position);
				}
			}
			
		} else if (playSourceProvider instanceof IntentPlaySourceProvider) {
			IntentPlaySourceProvider provider = (IntentPlaySourceProvider) playSourceProvider;
			IntentPlaySource source = provider.getSource();
			if (source == null) {
				return;
			}
			LocalPlayRecordDao recordDao = new LocalPlayRecordDao(this);
			LocalPlayRecord record = recordDao.getLocalPlayRecord(source.getUrl());
			if (!record.isNewRecord()) {
				logger.debug("restore local play record. record={}", record);
				
				int position = record.position - 5000; // 播放恢复点回退5秒
				if (record.isFinished()) {
					position = 0;
				}
				if (position > 0) {
					videoView.seekTo(position);
				}
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startQueryTask() {
		if (playSourceProvider == null) {
			return;
		}
		
		PlaySource launchItem = playSourceProvider.getCurrent();
		if (launchItem == null) {
			return;
		}

		// A null here means the source has no profile-0 URL, as with IntentPlaySource, whose
		// getUrlByProfile always returns null. The activity then shows a message and closes.
		final String gcidUrl = getFirstUrl(launchItem);
		if (gcidUrl == null) {
			logger.warn("can't get mp4 url.");
			DeviceUtils.showToast(
					getApplicationContext(), "该片暂不支持本设备播放", Toast.LENGTH_SHORT);
			finish();
			return;
		}
		
		if (!TextUtils.isEmpty(launchItem.getTitle())) {
			titleView.setText(Html.fromHtml(launchItem.getTitle()));
		}
		
		queryTask = new QueryTask();
		// executeOnExecutor exists only from API 11, hence the @TargetApi and this branch. On
		// those releases it places the task on the thread pool instead of the default serial
		// executor.
		if (Build.VERSION.SDK_INT < 11) {
			queryTask.execute(new String[]{gcidUrl});
		} else {
			queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{gcidUrl});
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Set before finish so that the onPause that follows saves the full duration.
		completed = true;
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Only the presence of the extra matters; PlayerLauncher sets it after the mobile-data
		// check has already run.
		suppressNetworkAlert = intent.hasExtra("mobile_network_alert");
		
		setContentView(R.layout.mp4player_layout);
		
		initViews();
		
		readIntentData();
		
		registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		// CONNECTIVITY_ACTION is a sticky broadcast, so networkReceiver fires right after
		// registration. suppressNetworkAlert absorbs that first delivery.
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		startQueryTask();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(headsetReceiver);
		unregisterReceiver(networkReceiver);
		
		shouldResume = false;
		
		// Removing the prepared listener stops a late preparation from calling restorePlayRecord
		// after the activity is destroyed.
		videoView.setOnPreparedListener(null);
		
		if (queryTask != null) {
			// Cancelling keeps a pending lookup result from being played; playP2sUrl also checks
			// isCancelled.
			queryTask.cancel(true);
			queryTask = null;
		}
		
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		loadingView.setVisibility(View.GONE);
		// Returning false leaves the error to VideoView's own handling, so onCompletion may follow
		// and close the activity.
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// VideoView reports -1 before it is prepared, so a pause during loading also leads to a
		// restart on resume.
		shouldResume = videoView.getDuration() == -1 || videoView.isPlaying();
		videoView.pause();

		savePlayRecord();
		
		reportPlayStat();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		loadingView.setVisibility(View.GONE);
		
		// Seeking only works once the player is prepared, which is why the saved position is
		// restored here rather than in onCreate.
		restorePlayRecord();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The overlay is shown on every resume, and onPrepared hides it again.
		loadingView.setVisibility(View.VISIBLE);
		
		resumeTime = SystemClock.uptimeMillis();
		
		if (shouldResume) {
			videoView.resume();
			videoView.start();
			// Consuming the flag here means one onPause allows one automatic restart.
			shouldResume = false;
		}
	}
	
	private class QueryTask extends AsyncTask {
		
		private String extractGcid(String gcidUrl) {
			// Captures the 40-hex-digit gcid that follows a path segment starting with pubnet and
			// then a numeric segment. Returns null if nothing matches.
			Pattern pattern = Pattern.compile("pubnet[^\\/]+\\/\\d+\\/([0-9a-fA-F]{40})");
			Matcher matcher = pattern.matcher(gcidUrl);
			if (matcher.find()) {
				return matcher.group(1);
			} else {
				return null;
			}
		}
		
		private String parseP2sUrl(String source) {
			String p2sUrl = null;
			
			// The response is script text with unquoted keys. Line breaks are removed and the five
			// key names are wrapped in quotes so that the captured fragments parse as JSON.
			String data = source
					.replaceAll("\r", "").replaceAll("\n", "")
					.replaceAll("ip", "\"ip\"")
					.replaceAll("port", "\"port\"")
					.replaceAll("path", "\"path\"")
					.replaceAll("param1", "\"param1\"")
					.replaceAll("param2", "\"param2\"");
			
			// Group 1 is the first bracketed array, and group 2 is the object assigned to
			// jsCheckOutObj after it. Neither fragment may contain a nested closing bracket or
			// brace.
			Pattern pattern = Pattern.compile("(\\[[^\\]]+\\]).*jsCheckOutObj\\s*=\\s*(\\{[^\\}]+\\})");
			Matcher matcher = pattern.matcher(data);
			if (matcher.find()) {
				String arrayString = matcher.group(1);
				String jsonString = matcher.group(2);
				
				try {
					JSONArray array = new JSONArray(arrayString);
					JSONObject checkOut = new JSONObject(jsonString);
					long param1 = checkOut.getLong("param1");
					long param2 = checkOut.getLong("param2");
					logger.debug("param1={} param2={}", param1, param2);
					
					// Only the first server entry is used, and an empty array leaves p2sUrl null.
					// The key is an MD5 of a fixed prefix followed by param1 and param2 as decimal
					// text, and key1 repeats param2.
					if (array.length() > 0) {
						JSONObject json = array.getJSONObject(0);
						p2sUrl = "http://" + 
								json.getString("ip") + "/" + json.getString("path") + "?key=" + 
								DeviceUtils.md5("SALT_PLACEHOLDER" + param1 + param2) + "&key1=" + param2;
					}
					
				} catch (JSONException e) {
					// Malformed JSON or missing fields leave p2sUrl null, which playP2sUrl turns
					// into a message and a finish.
					logger.warn("invalid json. err={}", e.toString());
				}
			}
			
			return p2sUrl;
		}
		
		protected String fetchP2sUrl(String... params) {
			String gcid = extractGcid(params[0]);
			logger.debug("start query p2s info. gcid={}", gcid);
			URLLoader loader = new URLLoader();
			// The gcid goes into the query string, and a null response from the loader ends the
			// lookup with null.
			String url = "http://mp4.media.example/getCdnresource_flv?gcid=" + gcid;
			String source = loader.load(url);
			logger.debug("data={}", source);
			if (source != null) {
				return parseP2sUrl(source);
			} else {
				return null;
			}
		}
		
		protected void playP2sUrl(String url) {
			// Guards against a task that was cancelled in onDestroy.
			if (isCancelled()) {
				return;
			}
			
			if (url != null) {
				logger.debug("get p2s url. url={}", url);
				videoView.setVideoPath(url);
				videoView.start();
			} else {
				logger.warn("can't get p2s url.");
				DeviceUtils.showToast(MP4PlayerActivity.this, "无法播放此视频", Toast.LENGTH_SHORT);
				finish();
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			// The raw AsyncTask type passes Object arrays. execute was given a String[], so the
			// cast holds.
			return fetchP2sUrl((String[])params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			playP2sUrl((String)result);
		}
	}

	private boolean suppressNetworkAlert = false; // 抑制移动网络提醒
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// ACTION_HEADSET_PLUG sends state 0 when unplugged and 1 when plugged; only unplugging
    		// pauses playback.
    		int state = intent.getIntExtra("state", -1);
    		switch (state) {
    		case 0:
    			if (videoView.isPlaying()) {
    				videoView.pause();
    			}
    			break;

    		case 1:
    			break;

    		default:
    		}
    	}
    };

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		
    @Override
		public void onReceive(Context context, Intent intent) {
			// The first broadcast after launch is skipped when PlayerLauncher has already done the
			// mobile-data check, and later changes are checked normally.
			if (suppressNetworkAlert) {
				suppressNetworkAlert = false;
			} else {
				MobileDataTipManager manager = MobileDataTipManager.getInstance();
				if (manager.isMobileConnected()) {
					// Playback stays paused until the manager runs playRunnable to continue or
					// finishRunnable to close the activity.
					videoView.pause();
					manager.checkMobileNetwork(
							MP4PlayerActivity.this, 
							playRunnable, 
							finishRunnable);
				}
			}				
		}
	};
	
	/**
	 * Continues playback once the mobile-data prompt allows it, hiding the controller first.
	 */
	private final Runnable playRunnable = new Runnable() {
		
		@Override
		public void run() {
			mediaController.hide();
			videoView.start();
		}
	};

	private final Runnable finishRunnable = new Runnable() {
		
		@Override
		public void run() {
			finish();
		}
	};
}
