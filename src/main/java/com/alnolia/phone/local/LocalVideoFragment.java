/*
 * Shows locally stored videos from the video DAO in a list, reloading them on resume and on every
 * batch a scan reports. Scans run through downloadManager, whose listener is attached in onResume
 * and cleared in onPause, so scan callbacks reach the views only while the fragment is resumed. A
 * tap plays the video, or drops it from the database and the list when its file is gone. A long
 * press turns on multiple choice and starts an action mode whose delete item removes the checked
 * files, their database rows and their play records after a confirmation dialog. Ending the action
 * mode clears the choices and resets actionMode to null, and that switches taps back to playback.
 */
package com.alnolia.phone.local;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.data.local.LocalVideoDao;
import com.alnolia.log.Logger;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.phone.BaseFragment2;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LocalVideoFragment extends BaseFragment2 {
  private final static Logger log = Logger.getLogger(LocalVideoFragment.class);

  private LocalVideoDao videoDao;
  private LocalPlayRecordDao playRecordDao;
  private LocalVideoAdapter adapter;
  private ListView listView;
  private ImageView emptyView;
  protected ActionMode actionMode;
  private View tipsView;

  /**
   * At scan start, entries whose files no longer exist are pruned. Each batch reloads the whole
   * list from the DAO instead of appending the batch. At stop, the toast is chosen by whether any
   * videos are listed.
   */
  private final LocalVideoScanner.ScanListener scanListener = new LocalVideoScanner.ScanListener() {
    @Override
    public void onScanStarted() {
      log.debug("start to scan local video.");
      listView.setAdapter(null);
      tipsView.setVisibility(View.VISIBLE);
      listView.setAdapter(adapter);
      getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
      // Removing through the iterator changes the adapter's own list directly, so the single
      // notifyDataSetChanged after the loop is what redraws it. A missing file also loses its
      // database row and its play record.
      Iterator<LocalVideo> it = adapter.getVideos().iterator();
      LocalVideo video;
      if (it != null) {
        while (it.hasNext()) {
          video = it.next();
          File videoFile = new File(video.path);
          if (videoFile != null && !videoFile.exists()) {
            videoDao.deleteByPath(video.path);
            it.remove();

            deletePlayRecord(video.path);
          }
        }
      }
      adapter.notifyDataSetChanged();
    }

    @Override
    public void onVideosFound(List<LocalVideo> videos) {
      log.debug("scanning... size={}", videos.size());
      loadVideoList();
    }

    @Override
    public void onScanStopped() {
      log.debug("stop to scan local video.");
      tipsView.setVisibility(View.GONE);
      if (adapter.getCount() > 0) {
        showTitleRes(R.string.stop_scan_tips, Toast.LENGTH_SHORT);
      } else {
        showTitleRes(R.string.scan_no_file_tips, Toast.LENGTH_SHORT);
      }
    }
  };

  /**
   * Called from the three places that forget a video: pruning at scan start, tapping a missing
   * file, and a confirmed delete.
   */
  private void deletePlayRecord(String videoPath) {
    String path = videoPath;
    // play records of .xv files are kept under their media server path
    if (videoPath.toLowerCase(Locale.US).endsWith(".xv")) {
      path = MediaServerManager.getInstance().getUriForFile(new File(videoPath)).getPath();
    }
    playRecordDao.deleteByPath(path);
  }

  private final AdapterView.OnItemClickListener itemClickListener =
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Checked first, so without mounted storage a tap neither plays nor updates the
          // selection title.
          if (!DeviceUtils.isExternalStorageMounted()) {
            showToast(getString(R.string.local_sdcard_not_exist_play_failure), Toast.LENGTH_SHORT);
            return;
          }
          if (actionMode == null) {
            // getItemAtPosition goes through the adapter's getItem, which returns the LocalVideo
            // at that position.
            final LocalVideo video = (LocalVideo) listView.getItemAtPosition(position);
            File videoFile = new File(video.path);
            FragmentActivity activity = getActivity();
            if (videoFile.exists()) {
              LocalVideoTabFragment.startPlayer(activity, 0, videoFile.getName(), video.path,
                  "105");
            } else {
              // A listed file that has vanished is removed from the database, the play records and
              // the adapter, instead of starting the player.
              videoDao.deleteByPath(video.path);

              deletePlayRecord(video.path);
              adapter.removeVideo(video);
              DeviceUtils.showToast(activity, activity.getString(R.string.local_file_not_exist),
                  Toast.LENGTH_LONG);
            }
          } else {
            // In multiple choice mode the list view has already toggled this row before calling
            // the listener. The array keeps false entries for unchecked rows, so only true values
            // are counted. Unchecking the last row ends the action mode.
            SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
            if (checkedItems != null) {
              int size = 0;
              for (int i = 0; i < checkedItems.size(); i++) {
                if (checkedItems.valueAt(i)) {
                  size++;
                }
              }
              if (size == 0) {
                actionMode.finish();
              } else {
                updateSelectionTitle(size);
              }
              // Rows below API 11 need the array handed to the adapter and a redraw to show the
              // new background.
              if (Build.VERSION.SDK_INT < 11) {
                adapter.setCheckedPositions(checkedItems);
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
      };

  private AdapterView.OnItemLongClickListener itemLongClickListener =
      new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
          boolean isConsumed = false;
          // Selection starts only when none is active and no scan runs. Scan batches replace the
          // adapter's list and would move rows under the checked positions.
          if (actionMode == null && !downloadManager.isScanning()) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setItemChecked(position, true);
            // The returned mode is stored before updateSelectionTitle is called, because that
            // method writes its title.
            actionMode = getSherlockActivity().startActionMode(new ActionModeCallback());
            updateSelectionTitle(1);
            if (Build.VERSION.SDK_INT < 11) {
              SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
              adapter.setCheckedPositions(checkedItems);
              adapter.notifyDataSetChanged();
            }
            // Returning true consumes the long press, so no item click follows it.
            isConsumed = true;
          }
          return isConsumed;
        }
      };

  private void updateSelectionTitle(int size) {
    actionMode.setTitle("选中" + size + "个文件");
  }

  /**
   * Runs from onActivityCreated, after onCreateView, so getView() returns the inflated layout. The
   * adapter already exists from onCreate.
   */
  private void initViews() {
    emptyView = (ImageView) getView().findViewById(R.id.empty_view);
    emptyView.setImageResource(R.drawable.local_no_local_video);
    tipsView = getView().findViewById(R.id.tips);
    listView = (ListView) getView().findViewById(R.id.local_list_view);
    listView.setEmptyView(emptyView);
    listView.setOnItemClickListener(itemClickListener);
    listView.setOnItemLongClickListener(itemLongClickListener);
    listView.setAdapter(adapter);
  }

  /**
   * Replaces the adapter's contents with a fresh query, so rows added or removed in the database
   * by the scanner show up.
   */
  private void loadVideoList() {
    List<LocalVideo> videos = videoDao.find();
    adapter.setVideos(videos);
  }

  public void finishActionMode() {
    if (actionMode != null) {
      actionMode.finish();
      actionMode = null;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initViews();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    videoDao = new LocalVideoDao(getActivity());
    playRecordDao = new LocalPlayRecordDao(getActivity());
    // A new empty list is passed, so the adapter's list is held by no other code.
    adapter = new LocalVideoAdapter(getActivity(), new ArrayList<LocalVideo>(), playRecordDao);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    addScanMenu(menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_local_video, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isConsumed = false;
    switch (item.getItemId()) {
      // Item id 3 starts a scan of the external storage root unless one is already running. The
      // item counts as handled even when storage is missing and only a toast appears.
      case 3:
        if (DeviceUtils.isExternalStorageMounted()) {
          if (!downloadManager.isScanning()) {
            // 将Android根目录及扩张SD卡目录都当作导入目录
            downloadManager.startScan(Environment.getExternalStorageDirectory());
          }
        } else {
          DeviceUtils.showToast(getActivity(), getActivity()
              .getString(R.string.local_sdcard_not_exist_scan_failure), Toast.LENGTH_SHORT);
        }
        isConsumed = true;
        break;
      default:
        isConsumed = super.onOptionsItemSelected(item);
        break;
    }
    return isConsumed;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Detaching keeps scan callbacks away from the views while paused. The scan itself is not
    // stopped here.
    downloadManager.setListener(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads the list and re-syncs the tips view, because a scan may have finished or started
    // while no listener was attached to report it.
    loadVideoList();

    if (!downloadManager.isScanning()) {
      tipsView.setVisibility(View.GONE);
    } else {
      tipsView.setVisibility(View.VISIBLE);
    }

    downloadManager.setListener(scanListener);
  }

  private class ActionModeCallback implements ActionMode.Callback {

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      switch (item.getItemId()) {
        case R.id.menu_delete:
          // The array is cloned because mode.finish() below runs onDestroyActionMode. Its
          // clearChoices empties the list view's own array before the user answers the dialog.
          final SparseBooleanArray checkedItems = listView.getCheckedItemPositions().clone();
          final int size = checkedItems.size();
          if (checkedItems != null && checkedItems.size() > 0) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.tip).setMessage("文件将被永久删除")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Storage is checked again at confirmation, since it may have been unmounted
                    // while the dialog was open.
                    if (!DeviceUtils.isExternalStorageMounted()) {
                      DeviceUtils.showToast(getActivity(), getActivity()
                          .getString(R.string.local_sdcard_not_exist_delete_failure),
                          Toast.LENGTH_SHORT);
                      return;
                    }
                    List<LocalVideo> deletedVideos = new ArrayList<LocalVideo>(size);
                    for (int i = 0; i < size; i++) {
                      if (checkedItems.valueAt(i)) {

                        // keyAt gives the row position, which maps to a video only while the
                        // adapter's list is unchanged since the selection was made.
                        final LocalVideo video = adapter.getVideoAt(checkedItems.keyAt(i));
                        if (video != null) {
                          deletedVideos.add(video);

                          File videoFile = new File(video.path);
                          if (videoFile.exists()) {
                            videoFile.delete();
                          }

                          videoDao.deleteByPath(video.path);

                          deletePlayRecord(video.path);
                        }
                      }
                    }
                    // All removals go through one removeVideos call, so the list redraws once
                    // after the loop.
                    adapter.removeVideos(deletedVideos);
                  }
                }).setNegativeButton("取消", null).create().show();
          }

          break;
      }
      // Every action item ends the mode at once. The delete dialog outlives the mode and works
      // only from the cloned array.
      mode.finish();
      return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      getSherlockActivity().getSupportMenuInflater().inflate(R.menu.options_menu_local, menu);
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Clearing the choices and requesting layout redraws rows unchecked. Choice mode is turned
      // off later from a posted runnable, and the adapter's pre-11 checked array is dropped.
      listView.clearChoices();
      listView.requestLayout();
      listView.post(new Runnable() {
        @Override
        public void run() {
          listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        }
      });
      adapter.setCheckedPositions(null);
      adapter.notifyDataSetChanged();
      actionMode = null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returning false reports that the menu was not changed.
      return false;
    }
  }
}
