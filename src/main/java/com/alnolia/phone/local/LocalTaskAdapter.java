/*
 * Backs a list of download tasks whose rows show name, size progress, speed, remaining time or
 * watch progress depending on task state. getView recycles rows through ViewHolder, whose bind
 * resets every view's visibility before the state switch so a reused row keeps nothing from its
 * last task. Check states come from the caller's checkedPositions; toggling a checkbox reports the
 * row position stored in its tag to DownloadedVideoFragment.setItemChecked. setSelectionMode swaps
 * checkbox and status views, but only rows bound afterwards change.
 */
package com.alnolia.phone.local;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.log.Logger;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.download.DownloadUtils;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalTaskAdapter extends BaseAdapter{

	private Context context;
	/**
	 * Never null after the constructor; setTasks and removeTasks edit it in place, so a list
	 * passed in is shared with and changed for the caller.
	 */
	private List<TaskInfo> tasks;
	public static final Logger logger = Logger.getLogger(LocalTaskAdapter.class);
	private boolean selectionMode;
	
	/**传递被点中的item位置*/
	private SparseBooleanArray checkedPositions;
	/**
	 * Must be set before any checkbox changes, because the checkbox listener calls it directly.
	 */
	private DownloadedVideoFragment checkListener;
	private LocalPlayRecordDao playRecordDao;
	
	public LocalTaskAdapter(Context context, List<TaskInfo> tasks, LocalPlayRecordDao playRecordDao) {
		super();
		selectionMode = false;
		if (tasks == null) {
			this.tasks = new ArrayList<TaskInfo>();
		} else {
			this.tasks = tasks;
		}
		this.context = context;
		this.playRecordDao = playRecordDao;
	}
	/**
	 * 根据播放记录描述观看进度
	 * @param record
	 * @return
	 */
	private static String describeProgress(LocalPlayRecord record) {
		// Finished records give the completed text; a position under 1000 ms gives an empty
		// string, which bind treats as nothing to show. For example position 999 gives sec 0 and
		// "", while 65000 gives the played-to text with the formatted duration.
		String progress = "";
		if (record.isFinished()) {
			progress += "观看完成";
			return progress;
		}
		
		long sec = record.position / 1000;
		if (sec < 1) return progress +=  "";
		
		progress = String.format(Locale.CHINA, "播放至%s", DeviceUtils.formatDurationText(record.position));
		return progress;
	}
	
	/**
	 * 根据位置取得任务
	 * @param position
	 * @return
	 */
	public TaskInfo getTask(int position) {
		// tasks is never null here, so an out-of-range position throws from List.get.
		return tasks == null ? null : tasks.get(position);
	}
	
	public void setCheckedPositions(SparseBooleanArray checkedPositions) {
		this.checkedPositions = checkedPositions;
	}
	
	public void setCheckListener(DownloadedVideoFragment checkListener) {
		this.checkListener = checkListener;
	}

	@Override
	public int getCount() {
		return (tasks == null) ? 0 : tasks.size();
	}

	@Override
	public Object getItem(int position) {
		return getTask(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so checkedPositions is keyed by row index rather than by task.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.local_task_list_item, parent,
					false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		
		final TaskInfo task = this.getTask(position);
		holder.bind(task, playRecordDao);
		
		// The tag is rewritten on every bind, so the single listener made in bindViews reads the
		// row the view currently shows.
		holder.checkBox.setTag(position);
		//设置选择状态
		if (checkedPositions!= null &&checkedPositions.size() > 0 ) {
			// setChecked fires the checkbox listener, so binding also reports this row's state to
			// checkListener.
			boolean isChecked = checkedPositions.get((int) getItemId(position));
			holder.checkBox.setChecked(isChecked);
		} else {
			// nothing is checked, so a recycled checkbox must not keep its old row's check
			holder.checkBox.setChecked(false);
		}
		return view;
	}

	/**设置任务*/
	public void setTasks(List<TaskInfo> tasks) {
		// Null or empty input leaves the current rows in place, so this method cannot clear the
		// list.
		if (tasks == null || tasks.size() <= 0) {
			return ;
		}
		this.tasks.clear();
		this.tasks.addAll(tasks);
		notifyDataSetChanged();
	}
	
	/**
	 * Takes effect as rows are next bound; nothing here calls notifyDataSetChanged.
	 */
	public synchronized void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
	}
	
	/**
	 * Reasonable means the first colon-separated field parses to a number below 100. For example,
	 * "99:59:59" gives true and "100:00:00" gives false. A non-numeric field gives false.
	 */
	public boolean isReasonableTime(String time) {
		String[] fields = time.split(":");
		boolean reasonable = false;
		try {
			// An empty first field, as from an empty string, throws NumberFormatException and
			// gives false.
			if (fields.length > 0  && Integer.valueOf(fields[0]) < 100) {
				reasonable = true;
			} 
		} catch (NumberFormatException e) {
			// 无法解析时视为不合理
		}
		
		return reasonable;
	}
	
	/**
	 * 移除任务
	 * @param removedTasks
	 */
	public void removeTasks(List<TaskInfo> removedTasks) {
		// Matching uses TaskInfo.equals; tasks not present are ignored.
		tasks.removeAll(removedTasks);
		notifyDataSetChanged();
	}
	
	class ViewHolder {
		TextView fileName;
		TextView baseInfo;
		TextView playTime;
		TextView state;
		TextView speed;
		ImageView statusIcon;
		ImageView statusCheckIcon;
		ProgressBar progressBar;
		TextView percentage;
		TextView remainTime;
		View statusView;
		CheckBox checkBox;
		
		private Context context;

		public ViewHolder(View view) {
			bindViews(view);
			// The row's context supplies the string templates used when formatting speed, time and
			// percent.
			context = view.getContext();
		}
		
		private void bindViews(View view) {
			fileName = (TextView) view.findViewById(R.id.file_name);
			baseInfo = (TextView) view.findViewById(R.id.tv_download_baseinfo);
			playTime = (TextView) view.findViewById(R.id.tv_download_play_time);
			state = (TextView) view.findViewById(R.id.tv_downloaded_state);
			speed = (TextView) view.findViewById(R.id.tv_download_speed);
			statusIcon = (ImageView) view.findViewById(R.id.task_status_icon);
			statusCheckIcon = (ImageView) view.findViewById(R.id.task_status_icon_check);
			progressBar = (ProgressBar) view.findViewById(R.id.download_progress_bar);
			percentage = (TextView) view.findViewById(R.id.tv_download_percentage);
			remainTime = (TextView) view.findViewById(R.id.tv_download_remain_time);
			statusView = view.findViewById(R.id.view_tv_status);
			checkBox = (CheckBox) view.findViewById(R.id.tv_check_select);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The tag holds the position as an Integer set in getView before any toggle
					// can reach this listener.
					int selectItemPosition = Integer.valueOf(checkBox.getTag().toString());
					checkListener.setItemChecked(selectItemPosition, isChecked);
				}
			});
		}
		
		private void setFileNameHtml(String str) {
			if (!TextUtils.isEmpty(str)) {
				fileName.setText(Html.fromHtml(str));
			}else {
				fileName.setText("");
			}
		}
		
		public void bind(TaskInfo task, LocalPlayRecordDao playRecordDao) {
			// A null task leaves every view showing what the recycled row last held.
			if (task == null) {
				return ;
			}
			int fileIconResId = R.drawable.local_play_normal;
			
			//总大小
			Long fileSize = task.totalSize;
			//已完成大小
			Long downloadSize = task.downloadedSize;
			int speedValue = task.speed;
			// size100 is one percent of the total plus one, so the bar lags the percentage text:
			// total 10000 and downloaded 5000 give size100 101, bar 49 and percentage 50; a zero
			// total gives 0 for both.
			long size100 = 0;
			if (fileSize > 0) {
				size100 = fileSize / 100 + 1;
			}
			//进度条
			long progress = Math.round(size100 == 0 ? 0 : downloadSize / size100);
			//百分比
			long percentage = task.totalSize == 0 ? 0 : task.downloadedSize * 100 / task.totalSize;

			// Every view goes back to the default layout first, because the state cases below only
			// change what differs from it.
			playTime.setVisibility(View.GONE);
			remainTime.setVisibility(View.GONE);		
			progressBar.setVisibility(View.VISIBLE);
			state.setVisibility(View.GONE);
			speed.setVisibility(View.VISIBLE);
			this.percentage.setVisibility(View.VISIBLE);
			baseInfo.setVisibility(View.VISIBLE);
			
			// States not listed keep the defaults and the normal play icon.
			switch (task.state) {
			case TaskInfo.STATE_WAITING: //等待中
				state.setText("等待中");
				speed.setText(Html.fromHtml("<font color='#ad4bff'>等待中</font>"));
				fileIconResId = R.drawable.image_download_pause_selector;
				break;
			case TaskInfo.STATE_PAUSED: //暂停中
				state.setText("已暂停");
				speed.setText("已暂停");
				fileIconResId = R.drawable.image_download_selector;
				break;
			case TaskInfo.STATE_RUNNING: //下载中
				state.setText("下载中");
				speed.setText("速度：0KB/s");
				remainTime.setVisibility(View.VISIBLE);
				this.percentage.setVisibility(View.VISIBLE);
				long remainTimeValue = 0;
				// The speed is formatted with zero decimals before being placed into the
				// download_speed template.
				String speedUnit = DeviceUtils.formatFileSize(speedValue, 0) + "/s";
				// A zero speed keeps the plain zero-speed text set above.
				if (speedValue > 0) {
					String speedString = String.format(context.getString(R.string.download_speed), speedUnit);
					final String htmlTemplate = "<font color='#ad4bff'>%s</font>";
					String htmlFormat = String.format(htmlTemplate, speedString);
					speed.setText(Html.fromHtml(htmlFormat));
				}
				fileIconResId = R.drawable.image_download_pause_selector;
				
				// A zero speed becomes 1 so the division cannot fail; the remaining time then
				// equals the bytes left.
				speedValue = speedValue == 0 ? 1 : speedValue;
				
				// For example 10000 bytes left at a speed of 1000 per second gives 10 seconds.
				remainTimeValue = (task.totalSize - task.downloadedSize) / speedValue;
				String remainTimeString = DeviceUtils.formatDuration((int) remainTimeValue);
				// Only a time whose first colon-separated field is below 100 is shown; longer
				// estimates hide the line.
				if (isReasonableTime(remainTimeString)) {
					remainTime.setVisibility(View.VISIBLE);
					remainTimeString = String.format(context.getString(R.string.download_remain_time), remainTimeString);
					remainTime.setText(remainTimeString);
				} else {
					remainTime.setVisibility(View.GONE);
					fileIconResId = R.drawable.image_download_pause_selector;
				}
				break;
			case TaskInfo.STATE_FAILED: //下载失败
				state.setText("失败");
				speed.setText("失败");
				// 错误码 4：空间不足
				if (task.errorCode == TaskInfo.ERROR_NO_SPACE) {
					state.setText("失败:空间不足" );
					speed.setText("失败:空间不足" );
				}
				
				this.statusIcon.setImageResource(R.drawable.local_download_field);
				fileIconResId = R.drawable.local_download_field;
				break;
			case TaskInfo.STATE_FINISHED: //已完成
				this.percentage.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				baseInfo.setVisibility(View.GONE);
				String date = null;
				fileIconResId = R.drawable.local_play_normal;
				String sizeStr = "大小：" + date;
				state.setText("完成");
				speed.setText(sizeStr);
				progress = 100;
				
				logger.warn(MediaServerManager.getInstance().getPathForTask(task));
				// The play record is found by the media server's path for the task; progress text
				// appears only when describeProgress returns something, followed by position over
				// duration as a percent.
				LocalPlayRecord record = playRecordDao.findByPath(MediaServerManager.getInstance().getPathForTask(task));
				if (record != null) {
					String desc = describeProgress(record);
					if (!desc.equals("")) {
						playTime.setVisibility(View.VISIBLE);
						playTime.setText(desc + "(" + DeviceUtils.formatPercent(record.position, record.duration) + ")");
					}
				} 
				break;
			default:
				break;
			}
			
			String displayName = DownloadUtils.stripFileIdPrefix(task.fileName);
			setFileNameHtml(displayName);
			
			String fileSizeString = DeviceUtils.formatFileSize(task.totalSize, 2);
			if (task.state == TaskInfo.STATE_FINISHED) {
				// Finished rows replace the speed text set in the switch with the total size to
				// two decimals and clear the status icon.
				speed.setText("大小：" + fileSizeString);
				statusIcon.setImageBitmap(null);
			} else {
				statusIcon.setImageResource(fileIconResId);
				this.statusCheckIcon.setImageResource(fileIconResId);
				String downloadedSizeString = DeviceUtils.formatFileSize(task.downloadedSize, 2);
				downloadedSizeString = downloadedSizeString + "/" + fileSizeString;
				// Yields the downloaded size over the total size, followed by the download_percent
				// template filled with the whole-number percent.
				String percentageString =  downloadedSizeString + String.format(context.getString(R.string.download_percent), String.valueOf(percentage) + "%");
				baseInfo.setText(percentageString);
			}
			// Finished tasks were set to 100 in the switch; other states use the size100 ratio.
			progressBar.setProgress((int)progress);
			// Selection mode shows the checkbox in place of the status view.
			if (selectionMode) {
				checkBox.setVisibility(View.VISIBLE);
				
				statusView.setVisibility(View.GONE);
			} else {
				checkBox.setVisibility(View.GONE);
				statusView.setVisibility(View.VISIBLE);
			}
			
			if (task.state == TaskInfo.STATE_FINISHED) {
				statusCheckIcon.setVisibility(View.GONE);
			}
		}
	}
}
