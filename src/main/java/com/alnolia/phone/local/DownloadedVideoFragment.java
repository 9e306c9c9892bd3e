/*
 * Lists download tasks, lets the user pause, start or play one by tapping it, and lets the user
 * select several and delete them in an edit mode. Tasks come from downloadManager.getAllTasks(),
 * polled every second by a Timer while a network is active and loaded once otherwise. loadRecords
 * posts the result to RefreshHandler's thread, and that handler also turns tap messages into
 * download or play calls and network messages into timer starts and stops. Edit mode starts from
 * the custom action bar's edit text or menu item 4, and cancelEditMode ends it; onPause and
 * deleteChecked also call cancelEditMode.
 */
package com.alnolia.phone.local;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.alnolia.app.BaseApplication;
import com.alnolia.data.local.DownLoadRecordDao;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.event.EventBus;
import com.alnolia.event.EventListener;
import com.alnolia.log.Logger;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.BaseFragment;
import com.alnolia.phone.download.DownloadServiceController;
import com.alnolia.phone.download.DownloadUtils;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadedVideoFragment extends BaseFragment implements EventListener{
	protected DownLoadRecordDao downloadRecordDao;
	private LocalTaskAdapter adapter;

	private LocalPlayRecordDao playRecordDao;
	private static final Logger logger = Logger.getLogger(DownloadedVideoFragment.class);
	private ActionMode actionMode;
	private ListView listView;
	private Timer timer;
	/**
	 * Read on the Timer thread: while true, each periodic tick skips loadRecords.
	 */
	private boolean deleting = false;
	private View remainMemoryView;
	private TextView remainMemoryText;
	/**
	 * Mirrors the last value given to updateSelectAllText while the select-all button exists; the
	 * select-all button toggles to its opposite.
	 */
	private boolean allSelected;
	/**
	 * True between entering edit mode and cancelEditMode. It decides whether a tap acts on a task
	 * or only updates the selection, and it is handed to the adapter on each reload.
	 */
	private boolean editMode;
	private TextView titleTipText;
	private Button cancelButton;
	private Button selectAllButton;
	private View editView;
	private Button deleteButton;
	private View deleteView;
	private Handler handler;
	private Animation bottomInAnimation;
	private Menu menu;
	/**
	 * True when the activity had no custom action bar view, so ensureEditActionBar installs this
	 * fragment's own. cancelEditMode then removes that view and restores the plain bar; when false
	 * it only hides the edit strip of the reused view.
	 */
	private boolean customActionBarAdded = false;
	private ImageView emptyImageView;

	/**
	 * ensureEditActionBar must run before editView is used, because that is where editView is
	 * looked up. The free-space footer is hidden and the delete bar slides in. These are the same
	 * steps as menu item 4 in onOptionsItemSelected.
	 */
	View.OnClickListener enterEditListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			editMode = true;
			ensureEditActionBar();
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			editView.setVisibility(View.VISIBLE);
			remainMemoryView.setVisibility(View.INVISIBLE);
			deleteView.setVisibility(View.VISIBLE);
			deleteView.startAnimation(bottomInAnimation);
			adapter.setSelectionMode(editMode);
			adapter.notifyDataSetChanged();
		}
	};
	
	private final AdapterView.OnItemClickListener itemClickListener = new
			AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Outside edit mode a tap only acts on the task when external storage is
					// mounted. Otherwise the toast shown depends on whether the task has finished.
					if (!editMode) {
						final TaskInfo info = adapter.getTask(position);
						if(DeviceUtils.isExternalStorageMounted()){
							sendStatusMessage(info);
						}else{
							if(info.state == TaskInfo.STATE_FINISHED){
								DeviceUtils.showToast(getActivity(), "当前为存储模式不可用", Toast.LENGTH_SHORT);
							}else{
								DeviceUtils.showToast(getActivity(), "未检测到SDcard", Toast.LENGTH_SHORT);
							}
						}
					} else {
						// In multiple-choice mode the ListView has already toggled this row's
						// check state, so only the counters and buttons need updating.
						updateSelectionState();
					}
				}

			};
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Long presses are not consumed.
			return false;
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter starts with an empty list, and loadRecords fills it later. RefreshHandler
		// keeps only a weak reference back to this fragment.
		playRecordDao = new LocalPlayRecordDao(getActivity());
		downloadRecordDao = new DownLoadRecordDao(getActivity());
		adapter = new LocalTaskAdapter(getActivity(),
				new ArrayList<TaskInfo>(), playRecordDao);
		adapter.setCheckListener(this);
		handler = new RefreshHandler(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_local_video, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		// Must follow initViews, which looks up remainMemoryText.
		updateRemainMemory();
		setActionBarTitle(getText(R.string.local_title));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so that setEditButtonVisibility, ensureEditActionBar and cancelEditMode can add or
		// remove edit item 4 later.
		this.menu = menu;
		menu.removeItem(102);
		menu.removeItem(1);
		menu.removeItem(2);
		View customView = getActivity().getActionBar().getCustomView();
		
		// An existing custom action bar view is reused: its download icon is hidden and its edit
		// text becomes the way into edit mode. Without one, customActionBarAdded records that
		// ensureEditActionBar will install its own.
		if(customView != null){
			customActionBarAdded = false;
			customView = getActivity().getActionBar().getCustomView();
			ImageView downloadIcon = (ImageView) customView.findViewById(R.id.download_video);
			downloadIcon.setVisibility(View.GONE);
			TextView text = (TextView) customView.findViewById(R.id.download_video_edit);
			text.setOnClickListener(enterEditListener);
		}else{
			customActionBarAdded = true;
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		// Item 4 is the item that setEditButtonVisibility and ensureEditActionBar remove when edit
		// controls live in a custom view. Selecting it repeats enterEditListener's steps.
		case 4:
			editMode = true;
			ensureEditActionBar();
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			editView.setVisibility(View.VISIBLE);
			remainMemoryView.setVisibility(View.INVISIBLE);
			deleteView.setVisibility(View.VISIBLE);
			deleteView.startAnimation(bottomInAnimation);
			adapter.setSelectionMode(editMode);
			adapter.notifyDataSetChanged();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void initViews() {

		// Runs from onActivityCreated, once getView() exists. deleteButton shares
		// actionClickListener with the cancel and select-all buttons, which ensureEditActionBar
		// wires.
		emptyImageView = (ImageView) getView().findViewById(R.id.empty_view);
		emptyImageView.setImageResource(R.drawable.local_no_download_video);
		listView = (ListView) getView().findViewById(R.id.local_list_view);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setAdapter(adapter);
		remainMemoryView = getView().findViewById(R.id.view_remain_memory);
		deleteView = getView().findViewById(R.id.view_delete);
		deleteButton = (Button) getView().findViewById(R.id.button_delete);
		remainMemoryText = (TextView) getView().findViewById(R.id.text_remain_memory);
		deleteButton.setOnClickListener(actionClickListener);
		bottomInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_in);
	}

	/**
	 * Fills the footer template with the total size first and then the available size. Both are
	 * formatted by formatFileSize with 2 as its second argument.
	 */
	private void updateRemainMemory() {
		String totalSize = DeviceUtils.formatFileSize(
				DeviceUtils.getTotalStorageSize(), 2);
		String availableSize = DeviceUtils.formatFileSize(
				DeviceUtils.getAvailableStorageSize(), 2);
		remainMemoryText.setText(String.format(
				getString(R.string.download_remain_memory_tip), totalSize,
				availableSize));
	}

	/**
	 * Can run on the Timer thread. Only the task fetch happens on the calling thread; adapter and
	 * view changes are posted to the handler, which was created in onCreate. A null or empty array
	 * leaves tasks null, so the adapter keeps its current rows instead of being cleared.
	 */
	private void loadRecords() {
		List<TaskInfo> tasks = null;
		if (downloadManager != null) {
			TaskInfo[] allTasks = downloadManager.getAllTasks();
			if (allTasks != null && allTasks.length > 0) {
				tasks = Arrays.asList(allTasks);
			}

		}
		if (handler != null) {
			// Locks the same object that onDestroy locks before it nulls handler.
			synchronized (handler) {
				final List<TaskInfo> infoList = tasks;
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (downloadManager != null) {
							if (infoList != null) {
								adapter.setSelectionMode(editMode);
								adapter.setTasks(infoList);
							}
							// The empty view is built and added beside the list once; later runs
							// find it through getEmptyView.
							if (listView.getEmptyView() == null) {
								View emptyView = DeviceUtils.createEmptyView(
										getActivity(),
										R.drawable.icon_no_download_or_search_record,
										R.string.tip_have_no_download_record);
								((ViewGroup) listView.getParent()).addView(emptyView);
								listView.setEmptyView(emptyView);
							}

						}
					}
				});
			}
		}

	}

	/**
	 * Fires at once and then every 1000 ms on a background thread, skipping reloads while a delete
	 * is running. A Timer already running is cancelled first, so only one polls.
	 */
	private void startTimer() {
		stopTimer();
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (!deleting) {
					loadRecords();
				}
			}
		}, 0, 1000);
	}

	/**
	 * Cancelling stops future runs; a run that is already executing still finishes.
	 */
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
		
	/**
	 * Runs from the confirm dialog. The checked tasks are collected and their positions set to
	 * false, so the adapter receives an all-false check map before it drops the rows. Example: the
	 * map {1:true, 3:false, 4:true} collects the tasks at positions 1 and 4 and ends as all false.
	 * For each task, the download manager deletes it (second argument true), then the play record
	 * for its local path and the download record for its URL are removed.
	 */
	private void deleteChecked(SparseBooleanArray checkedItemPositions) {
		// The service controller is marked as downloading for the whole delete and is restarted
		// afterwards.
		DownloadServiceController.getInstance().setDownloading(true);
		deleting = true;
		List<TaskInfo> tasks = new ArrayList<TaskInfo>(checkedItemPositions.size());
		LocalTaskAdapter adapter = ((LocalTaskAdapter) listView.getAdapter());
		for (int i = 0; i < checkedItemPositions.size(); i++) {
			if (checkedItemPositions.valueAt(i)) {
				tasks.add(adapter.getTask(checkedItemPositions.keyAt(i)));
				checkedItemPositions.put(checkedItemPositions.keyAt(i), false);
			}
		}
		adapter.setCheckedPositions(checkedItemPositions);
		adapter.removeTasks(tasks);
		for (TaskInfo task : tasks) {
			if (downloadManager != null && task != null) {
				//删除任务和内存
				downloadManager.deleteTask(task.id, true);
				//删除播放记录
				playRecordDao.deleteByPath(downloadManager.getLocalPath(task));
				//删除下载记录
				downloadRecordDao.deleteByUrl(task.url);
			}
		}
		// Cleared before refreshList so the following Timer ticks reload the list again.
		deleting = false;
		refreshList();
		DownloadServiceController.getInstance().setDownloading(false);
		DownloadServiceController.getInstance().startDownloadService();
		cancelEditMode();
	}

	/**
	 * Touching outside does not dismiss the dialog. The checked positions are read when OK is
	 * pressed, and nothing is deleted if none are set.
	 */
	private void showDeleteConfirm() {
		AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_KankanDialog)
				.setTitle(R.string.download_edit_delete)
				.setMessage(R.string.tip_delete_confirm)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								SparseBooleanArray checkedItemPositions = listView
										.getCheckedItemPositions();
								if (checkedItemPositions != null
										&& checkedItemPositions.size() > 0) {
									deleteChecked(checkedItemPositions);
								}
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.cancel, null).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 回应下载事件
	 */

	private void sendStatusMessage(TaskInfo taskInfo) {
		if (taskInfo != null) {
			Message message = Message.obtain(handler);
			message.obj = taskInfo;
			switch (taskInfo.state) {
			case 0:
				message.what = 0;
				break;
			case 1:
				message.what = 1;
				break;
			case 2:
				message.what = 2;
				break;
			case 3:
				message.what = 3;
				break;
			case 4:
				message.what = 4;
				break;
			}
			message.sendToTarget();
		}
	}


	/**
	 * The start only runs inside the callback given to checkMobileNetwork. Results 1, 4 and 2 each
	 * have their own toast, 0 and -1 stay silent, and any other code shows a generic failure
	 * toast.
	 */
	private void startDownloadTask(final TaskInfo taskInfo) {
	    MobileDataTipManager.getInstance().checkMobileNetwork(getActivity(), new Runnable() {
            @Override
            public void run() {
                int result = downloadManager.startTask(taskInfo.id);
                if (result == 1) {
                    showToast("未监测到SDcard", Toast.LENGTH_SHORT);
                } else if (result == 4) {
                    showToast("空间不足", Toast.LENGTH_SHORT);
                } else if (result == 2) {
                    showToast("无效的下载路径", Toast.LENGTH_SHORT);
                } else if (result != 0 && result != -1) {
                    showToast("启动任务失败", Toast.LENGTH_SHORT);
                }
            }
        });
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The tip manager is created through the application if it does not exist yet, because the
		// choice of polling below depends on it.
		if (MobileDataTipManager.getInstance() == null) {
		    ((BaseApplication)getActivity().getApplication()).initMobileDataTipManager();
		}
		// With an active network the list is polled every second; without one it is loaded once.
		if (MobileDataTipManager.getInstance() != null && MobileDataTipManager.getInstance().hasActiveNetwork()) {
			startTimer();
		} else {
			loadRecords();
		}
		// Registered here and removed in onPause, so network events arrive only while this
		// fragment is resumed.
		EventBus.getInstance().addListener(this, "NETWORK_CONNECTION_ON");
		EventBus.getInstance().addListener(this, "NETWORK_CONNECTION_OFF");
		// 50 ms later, refreshList shows or hides the edit entry and updates the storage text.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				refreshList();
			}
		}, 50);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getInstance().removeListener(this, "NETWORK_CONNECTION_ON");
		EventBus.getInstance().removeListener(this, "NETWORK_CONNECTION_OFF");
		stopTimer();
		// Drops queued loads, tap actions and network messages, and leaves edit mode, so the next
		// resume starts outside it.
		handler.removeCallbacksAndMessages(null);
		cancelEditMode();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Once handler is null, loadRecords skips posting.
		synchronized (handler) {
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
		}
	}
	
	@Override
	public void fireEvent(Object event, String action){
		// Losing the connection stops the timer and loads the list once, now and again after 5 s.
		// Regaining it restarts the timer.
		if (action.equals("NETWORK_CONNECTION_OFF")) {
			handler.sendEmptyMessageDelayed(102, 5000);
			handler.sendEmptyMessage(102);
		} else if (action.equals("NETWORK_CONNECTION_ON")) {
			handler.sendEmptyMessage(101);
		}
	}
	
	/**
	 * Holds the fragment weakly and ignores messages once it is gone. Codes 0 to 4 come from
	 * sendStatusMessage with a TaskInfo. Codes 101 and 102 come from fireEvent with no object: 101
	 * starts the timer, and 102 stops it and loads once.
	 */
	private	 class RefreshHandler extends Handler{
		  private WeakReference<DownloadedVideoFragment> activityRef;  
		  public RefreshHandler(DownloadedVideoFragment activity){  
		    this.activityRef = new WeakReference<DownloadedVideoFragment>(activity);  
		  }
		  
		@Override
		public void handleMessage(Message msg) {
			TaskInfo taskInfo = (TaskInfo) msg.obj;
			DownloadedVideoFragment downloadedVideoFragment = activityRef.get();
			if (downloadedVideoFragment != null) {
				switch (msg.what) {
				case 0:
					downloadedVideoFragment.downloadManager.pauseTask(taskInfo.id);
					break;
				case 1:
					downloadedVideoFragment.downloadManager.pauseTask(taskInfo.id);
					break;
				case 2:
				case 4:
					downloadedVideoFragment.startDownloadTask(taskInfo);
					break;
				case 3:
					// The dts flag stored for the task's URL becomes movieType 1 or 0. The title
					// is the file name with its file-id prefix stripped, and the URL is the media
					// server's path for the task.
					boolean isDts = downloadRecordDao.isDtsByUrl(taskInfo.url);
					String referer = "104";
					LocalVideoTabFragment.startPlayer(downloadedVideoFragment.getActivity(), isDts ? 1 : 0,
							DownloadUtils.stripFileIdPrefix(taskInfo.fileName), 
							MediaServerManager.getInstance().getPathForTask(taskInfo),
							referer);
					break;
					
				case 101:
					startTimer();
					break;
				case 102:
					stopTimer();
					loadRecords();
				}
			}
		}
	}

	/**
	 * allSelected changes only while the button exists, so the flag and the label stay in step.
	 */
	private void updateSelectAllText(boolean alreadySelectAll) {
		if (selectAllButton != null) {
			allSelected = alreadySelectAll;
			if (alreadySelectAll) {
				selectAllButton.setText("全不选");
			} else {
				selectAllButton.setText("全选");
			}
		}
	}

	/**
	 * With a custom action bar view, its edit text is shown or hidden. Without one, edit menu item
	 * 4 is added or removed instead. Any exception is printed and ignored.
	 */
	private void setEditButtonVisibility(int visibility) {
		try {
			View customView = getActivity().getActionBar().getCustomView();
			if (customView != null) {
				customView.findViewById(R.id.download_video_edit).setVisibility(
						visibility);
			} else {
				if (visibility == View.VISIBLE) {
					addEditMenu(menu);
				} else {
					menu.removeItem(4);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * With no custom view, one is inflated from custom_actionbar at full size, item 4 is removed
	 * because the view now carries the edit controls, and customActionBarAdded tells
	 * cancelEditMode to take it down later. Either way, custom_actionbar_view is hidden in edit
	 * mode and shown otherwise, and the edit fields are looked up again on the view now installed.
	 */
	private void ensureEditActionBar() {
		View customView = getActivity().getActionBar().getCustomView();
		if (customView == null) {
			customActionBarAdded = true;
			ActionBar actionBar = getActivity().getActionBar();
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			customView = LayoutInflater.from(getActivity()).inflate(
					R.layout.custom_actionbar, null);
			customView.findViewById(R.id.custom_actionbar_view).setVisibility(
					View.GONE);
			actionBar.setCustomView(customView, layoutParams);
			// Setting DISPLAY_SHOW_CUSTOM alone clears the title and home options; cancelEditMode
			// turns title, logo and home-as-up back on.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowCustomEnabled(true);
			menu.removeItem(4);
			
		}
		if (editMode) {
			customView.findViewById(R.id.custom_actionbar_view).setVisibility(
					View.GONE);
		} else {
			customView.findViewById(R.id.custom_actionbar_view).setVisibility(
					View.VISIBLE);
		}
		editView = customView.findViewById(R.id.view_edit);
		cancelButton = (Button) customView.findViewById(R.id.button_cancel);
		selectAllButton = (Button) customView.findViewById(R.id.button_select_all);
		titleTipText = (TextView) customView.findViewById(R.id.text_title_tip);
		cancelButton.setOnClickListener(actionClickListener);
		selectAllButton.setOnClickListener(actionClickListener);
	}

	/**
	 * Shared by the select-all, delete and cancel buttons. The delete branch counts only entries
	 * whose value is true, because the check map can still hold false entries for unchecked rows.
	 * With none, it shows a toast instead of the dialog.
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_select_all:
				selectAll(!allSelected);
				break;
			case R.id.button_delete:
				SparseBooleanArray checkedItemPositions = listView
						.getCheckedItemPositions();
				int selectionSize = 0;
				for (int i = 0; i < checkedItemPositions.size(); i++) {
					if (checkedItemPositions.valueAt(i)) {
						selectionSize++;
					}
				}
				if (selectionSize > 0) {
					showDeleteConfirm();
				} else {
					showToast("请选择要删除的文件", Toast.LENGTH_SHORT);
				}
				break;
			case R.id.button_cancel:
				cancelEditMode();
				break;
			}
		}
	};

	/**
	 * Checks a row from outside the list's own click handling and keeps the counters and buttons
	 * in step.
	 */
	public void setItemChecked(int position, boolean checked) {
		listView.setItemChecked(position, checked);
		updateSelectionState();
	}

	/**
	 * Sets every row the adapter holds. The select-all label is set first, and
	 * updateSelectionState may then relabel it from the real count.
	 */
	protected void selectAll(boolean isChecked) {
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			listView.setItemChecked(i, isChecked);
		}
		updateSelectAllText(isChecked);
		updateSelectionState();

	}

	/**
	 * LocalVideoTabFragment calls this before switching tabs.
	 */
	public void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
	}

	/**
	 * A reused custom view is set back to its normal part with the edit strip hidden. An installed
	 * one is removed and the title, logo and up arrow are restored, and edit item 4 is re-added
	 * only when rows exist. Then the footer returns, the delete bar hides, every row is unchecked
	 * and choice mode is turned off. Exceptions are logged.
	 */
	public void cancelEditMode() {
		try {
			
			editMode = false;
			if (!customActionBarAdded) {
				ensureEditActionBar();
				editView.setVisibility(View.GONE);
			} else {
				getActivity().getActionBar().setCustomView(null);
				getActivity().getActionBar().setDisplayShowCustomEnabled(false);
				getActivity().getActionBar().setDisplayShowTitleEnabled(true);
				getActivity().getActionBar().setDisplayUseLogoEnabled(true);
				getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
				if (adapter.getCount() > 0) {
					addEditMenu(menu);
				} 
			}
			remainMemoryView.setVisibility(View.VISIBLE);
			deleteView.clearAnimation();
			deleteView.setVisibility(View.GONE);
			adapter.setSelectionMode(editMode);
			selectAll(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		} catch (Exception e) {
			logger.warn("cancelEditOperate error{}", e);
		}
	}

	/**
	 * Counts the true entries. At zero, the delete button is disabled with its plain label;
	 * otherwise it is enabled and shows the count. The select-all label switches to its clear-all
	 * form only when every row is checked: with 5 rows, 5 checked sets it and 4 resets it. The
	 * adapter gets the same map to redraw its checkboxes.
	 */
	protected void updateSelectionState() {
		SparseBooleanArray checkedItemPositions = listView
				.getCheckedItemPositions();
		int selectionSize = 0;
		if (checkedItemPositions != null) {
			for (int i = 0; i < checkedItemPositions.size(); i++) {
				if (checkedItemPositions.valueAt(i)) {
					selectionSize++;
				}
			}
			if (selectionSize == 0) {
				titleTipText.setText(R.string.download_selected_files_tip);
				deleteButton.setEnabled(false);
				deleteButton.setText(R.string.download_edit_delete);
				updateSelectAllText(false);
			} else {
				titleTipText.setText(String.format(
						getString(R.string.download_selected_files),
						selectionSize));
				deleteButton.setEnabled(true);
				deleteButton.setText(String.format(
						getString(R.string.download_edit_delete_tip),
						selectionSize));
				if(selectionSize==adapter.getCount()){
					updateSelectAllText(true);
				}
				}
			if(selectionSize < adapter.getCount()){
				updateSelectAllText(false);
			}
			adapter.setCheckedPositions(checkedItemPositions);
			adapter.notifyDataSetChanged();
		}
	}

	public boolean isEditing() {
		return editMode;
	}
	
	/**
	 * At least one task shows the edit entry; none hides it and leaves edit mode, so an emptied
	 * list cannot stay in edit mode. An exception, logged here, skips the storage update.
	 */
	private void refreshList() {
		try {
			if (downloadManager.getAllTasks().length > 0) {
				setEditButtonVisibility(View.VISIBLE);
			}
			else {
				setEditButtonVisibility(View.GONE);
				cancelEditMode();
			}
			updateRemainMemory();
			
		} catch (Exception e) {
			logger.warn("local error{}", e);
		}
	}

	/**
	 * Stops polling; a later onResume may start it again.
	 */
	public void stopRefresh() {
		stopTimer();
	}


}
