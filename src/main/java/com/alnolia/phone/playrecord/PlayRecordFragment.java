/*
 * Shows the play records in a list, plays a tapped record and runs a multi-select edit mode for
 * deleting records. A tap outside edit mode does one of four things: plays a finished download
 * from its local file, starts a PlayRecordTask with no user for a free record, starts one with the
 * current user for a paid record, or asks the user to log in. Edit mode switches the list to
 * multiple choice, swaps the activity's custom action bar to its edit view and slides in a bottom
 * bar with the delete button. The list's checked positions are the shared selection state and are
 * pushed to the adapter after each change. The custom action bar comes from PlayRecordActivity, so
 * this fragment must be hosted by it, and the bar must exist before edit mode is entered or left.
 */
package com.alnolia.phone.playrecord;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.log.Logger;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.BaseFragment;
import com.alnolia.phone.download.DownloadUtils;
import com.alnolia.phone.local.LocalVideoTabFragment;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.user.AccountManager;
import com.alnolia.phone.user.User;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放记录的Fragment<br>
 * 
 */
public class PlayRecordFragment extends BaseFragment implements AdapterView.OnItemLongClickListener {

    private static final Logger logger = Logger.getLogger(PlayRecordFragment.class);

    private ListView listView;

    private PlayRecordAdapter adapter;

    /**
     * Only one play task is kept: startPlayTask cancels the previous one and onDestroy cancels the
     * last.
     */
    private PlayRecordTask task;

    private View editView;

    private View bottomBar;

    private Button cancelButton;

    private Button selectAllButton;

    private Button deleteButton;

    private TextView titleTip;

    /* 最后点击的播放记录 */
    private PlayRecord selectedRecord;

    /**
     * Mirrors the select-all button label; it is true after all rows are checked, so the next
     * press unchecks them all.
     */
    private boolean allSelected;

    /**
     * True between enterEditMode and exitEditMode. The activity's Back handling reads it, and so
     * do list taps, which refresh selection instead of playing while it is set.
     */
    private boolean editing;

    /**
     * Kept so updateEditMenu can remove item 4 once records exist; it is null until the menu is
     * first created.
     */
    private Menu optionsMenu;

    private Animation bottomInAnimation;

    /**
     * Used only for the delayed edit-menu update; its queue is cleared on pause.
     */
    private Handler handler = new Handler();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Building the adapter here means it exists before the views do; its constructor already
        // loads the records from the DAO.
        adapter = new PlayRecordAdapter(getActivity());
        adapter.setSelectionListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);

        setActionBarTitle("播放记录");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_record, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending play task so that it does not outlive the fragment.
        cancelPlayTask();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves long presses unhandled.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // 编辑菜单项
            case 4:
                enterEditMode();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The delayed edit-menu update is posted again on resume.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBarTitle("播放记录");
        // Reloads on every resume so the list reflects records changed while the page was away.
        adapter.reload();

        // Deferred by 100 ms instead of run at once, because updateEditMenu uses the options menu
        // and the custom action bar, which may not exist yet at this point.
        handler.postDelayed(new Runnable() {
            public void run() {
                updateEditMenu();
            }
        }, 100);
    }

    /**
     * 通过播放记录中的url获取对应的TaskInfo，查询数据需要MediaServerManager.getDownloadManager()提供.
     */
    private TaskInfo findTaskInfo(PlayRecord record) {
        // Returns null if the media server is not connected yet or the remote call throws. The
        // caller then falls back to the play task.
        TaskInfo taskInfo = null;

        try {
            if (MediaServerManager.getInstance().getDownloadManager() != null) {
                taskInfo = MediaServerManager.getInstance().getDownloadManager().findTaskByUrl(record.url);
            }
        } catch (RemoteException e) {
            logger.warn("get taskInfo by url " + e);
        }

        return taskInfo;

    }

    /**
     * 取消当前的任务，并启动播放记录的播放任务<br>
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startPlayTask(final PlayRecord record, User user) {
        // Cancelling first means a second tap replaces the earlier task instead of adding a second
        // one.
        cancelPlayTask();
        // The task is created only inside the callback handed to MobileDataTipManager, so whether
        // and when it runs depends on that manager's mobile-network check.
        MobileDataTipManager.getInstance().checkMobileNetwork(getActivity(), new Runnable() {
			public void run() {
                task = new PlayRecordTask(getActivity(), record, user);
                // Before Honeycomb, execute already runs tasks in parallel; from Honeycomb on,
                // execute is serial, so the thread pool executor is named explicitly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    task.execute();
                } else {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }
        });
    }

    private void updateSelectAllLabel(boolean isSelectedAll) {
        allSelected = isSelectedAll;

        if (allSelected) {
            selectAllButton.setText("全不选");
        } else {
            selectAllButton.setText("全选");
        }
    }

    /**
     * Any exception here, such as a failed cast or a missing host, is printed and ignored, and a
     * null bar is skipped.
     */
    private void setEditButtonVisibility(int visibility) {
        try {
            View customActionbar = ((PlayRecordActivity)getActivity()).getCustomActionBar();
            if (customActionbar != null) {
                customActionbar.findViewById(R.id.download_video_edit).setVisibility(visibility);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the regular bar content while editing and shows it otherwise. It then looks up the
     * edit controls again on each call and rebinds cancel and select-all to editButtonListener.
     * enterEditMode and exitEditMode both call it before touching editView.
     */
    private void setupEditBar() {
        View customActionbar = ((PlayRecordActivity)getActivity()).getCustomActionBar();
        if (editing) {
            customActionbar.findViewById(R.id.custom_actionbar_view).setVisibility(View.GONE);
        } else {
            customActionbar.findViewById(R.id.custom_actionbar_view).setVisibility(View.VISIBLE);
        }
        editView = customActionbar.findViewById(R.id.view_edit);
        cancelButton = (Button)customActionbar.findViewById(R.id.button_cancel);
        selectAllButton = (Button)customActionbar.findViewById(R.id.button_select_all);
        titleTip = (TextView)customActionbar.findViewById(R.id.text_title_tip);

        cancelButton.setOnClickListener(editButtonListener);
        selectAllButton.setOnClickListener(editButtonListener);
    }

    /**
     * With records present, it removes menu item 4 and shows the action-bar edit button instead;
     * with none, it hides the button and leaves edit mode.
     */
    private synchronized void updateEditMenu() {
        if (adapter.getCount() > 0) {
            if (optionsMenu != null) {
                optionsMenu.removeItem(4);
            }
            setEditButtonVisibility(View.VISIBLE);
        } else {
            // 没有播放记录的时候，清除编辑按钮
            setEditButtonVisibility(View.GONE);
            // Leaving edit mode here also resets the selection, so a list emptied by deletion does
            // not stay in edit mode.
            exitEditMode();
        }

    }

    /**
     * 取消当前的处理Task
     */
    private void cancelPlayTask() {
        if (task != null) {
            task.cancelTask();
            task = null;
        }
    }

    private void initViews() {
        /* 设置LisView和其基本属性 */
        listView = (ListView)getView().findViewById(R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter);

        bottomBar = getView().findViewById(R.id.view_bottom);
        deleteButton = (Button)getView().findViewById(R.id.button_delete);
        deleteButton.setOnClickListener(editButtonListener);

        // Loaded once and replayed each time edit mode starts.
        bottomInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_in);

        setupEmptyView();
    }

    private void setupEmptyView() {
        View emptyView = DeviceUtils.createEmptyView(getActivity(),
                R.drawable.icon_no_movie_or_playrecord, R.string.tip_have_no_play_record);
        ((ViewGroup)listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);
    }

    private void showDeleteConfirm() {
        AlertDialog deleteConfirmDialog = new AlertDialog.Builder(getActivity(),
                R.style.Theme_KankanDialog).setTitle(R.string.download_edit_delete)
                .setMessage(R.string.tip_delete_confirm)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // size also counts positions stored as false; deleteSelected skips those
                        // itself.
                        SparseBooleanArray checkedList = listView.getCheckedItemPositions();
                        if (checkedList != null && checkedList.size() > 0) {
                            deleteSelected();
                        }

                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, null).create();

        // Only the two buttons or Back close the dialog.
        deleteConfirmDialog.setCanceledOnTouchOutside(false);
        deleteConfirmDialog.show();
    }

    /**
     * 编辑状态按钮的监听器
     */
    private View.OnClickListener editButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_cancel:
                    exitEditMode();
                    break;

                case R.id.button_select_all:
                    // Toggles the selection: with all rows checked the press unchecks them all,
                    // otherwise it checks them all.
                    selectAll(!allSelected);
                    break;

                case R.id.button_delete:
                    // Only true entries are counted, because the array also keeps unchecked
                    // positions; a non-empty array can still have zero selected rows.
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    int selectCount = 0;
                    for (int i = 0; i < checked.size(); i++) {
                        if (checked.valueAt(i)) {
                            selectCount++;
                        }
                    }

                    if (selectCount > 0) {
                        showDeleteConfirm();
                    } else {
                        showToast("请选择要删除的文件", Toast.LENGTH_SHORT);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 开始播放的监听器
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Outside edit mode a tap plays the record. In edit mode the list's multiple-choice
            // handling toggles the row, and only the labels and the adapter are refreshed here.
            if (editing == false) {
                User user = AccountManager.getInstance().getCurrentUser();
                selectedRecord = adapter.getRecord(position);
                // This is null when the media server has no download manager or the lookup throws;
                // the record then takes one of the non-local branches.
                TaskInfo taskInfo = findTaskInfo(selectedRecord);

                // 任务状态为3时直接播放任务的本地文件
                if (taskInfo != null && taskInfo.state == TaskInfo.STATE_FINISHED) {
                    LocalVideoTabFragment.startPlayer(getActivity(), selectedRecord.dts,
                            DownloadUtils.stripFileIdPrefix(taskInfo.fileName),
                            MediaServerManager.getInstance().getPathForTask(taskInfo), "104",
                            "" + selectedRecord.movieId);
                } else if (selectedRecord.productId <= 0) {
                    startPlayTask(selectedRecord, null);
                } else if (null != user) {
                    startPlayTask(selectedRecord, user);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                            R.style.Theme_KankanDialog);
                    builder.setTitle("提示").setMessage("如您购买了本片，请先登录后即可观看");
                    builder.setPositiveButton("确定", null);
                    builder.create().show();
                }
            } else {
                updateSelectionState();
            }
        }
    };

    /**
     * Called by the adapter's check boxes, so a box tap and a row tap both end in the list's
     * checked state and refresh the labels.
     */
    public void setItemChecked(int position, boolean isChecked) {
        listView.setItemChecked(position, isChecked);
        updateSelectionState();
    }

    /**
     * 选取全部列表项
     * 
     * @param allSelect<br>
     *        如果true则全选，否则全不选<br>
     */
    protected void selectAll(boolean allSelect) {
        // Checks or unchecks every adapter position, then sets the label before
        // updateSelectionState, which may overwrite it from the actual count.
        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            listView.setItemChecked(i, allSelect);
        }
        updateSelectAllLabel(allSelect);
        updateSelectionState();
    }

    /**
     * 进入编辑状态
     */
    public void enterEditMode() {
        editing = true;
        // Rows can only be checked while multiple choice is on; exitEditMode turns it off only
        // after unchecking every row.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        setupEditBar();
        editView.setVisibility(View.VISIBLE);

        bottomBar.setVisibility(View.VISIBLE);
        // The bar is made visible first so that the slide-in animation plays on a shown view.
        bottomBar.startAnimation(bottomInAnimation);

        adapter.setSelectionMode(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * 退出编辑状态
     */
    public void exitEditMode() {
        editing = false;
        // The regular bar content is restored here, and again in setupEditBar, which sets it from
        // the now false editing flag.
        View customActionbar = ((PlayRecordActivity)getActivity()).getCustomActionBar();
        customActionbar.findViewById(R.id.custom_actionbar_view).setVisibility(View.VISIBLE);
        setupEditBar();
        editView.setVisibility(View.GONE);

        bottomBar.clearAnimation();
        bottomBar.setVisibility(View.GONE);

        adapter.setSelectionMode(false);

        // Unchecks every row while multiple choice is still on, so the list, the check boxes and
        // the labels all reset before choice mode is turned off.
        selectAll(false);

        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

    }

    protected void deleteSelected() {
        List<PlayRecord> deletionRecords = new ArrayList<PlayRecord>();
        // This local name shadows the field; both refer to the list's adapter.
        PlayRecordAdapter adapter = (PlayRecordAdapter)listView.getAdapter();
        SparseBooleanArray checked = listView.getCheckedItemPositions();

        // Collects each checked record by position and clears its entry in the same array. That
        // array is handed to the adapter before removal, so rows that shift into those positions
        // are drawn unchecked. For example, with rows 0 and 2 checked in a list of four, records 0
        // and 2 are removed, and the former rows 1 and 3 become rows 0 and 1, both unchecked.
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                deletionRecords.add(adapter.getRecord(checked.keyAt(i)));
                checked.put(checked.keyAt(i), false);
            }
        }
        adapter.setCheckedPositions(checked);
        adapter.removeRecords(deletionRecords);

        // The database is updated after the list, through deleteByMovieId keyed on each removed
        // record's movie id.
        final PlayRecordDao dao = new PlayRecordDao(getActivity());

        /* 删除数据库中的播放记录 */
        for (PlayRecord record : deletionRecords) {
            dao.deleteByMovieId(record.movieId);
        }

        // updateEditMenu hides the edit button if no records are left; exitEditMode then resets
        // the bar and the selection either way.
        updateEditMenu();
        exitEditMode();

    }
    

    protected void updateSelectionState() {
        // Counts the true entries, sets the title tip and the delete button from that count, and
        // switches the select-all label to "全不选" only when every row is checked. For example, with
        // 2 of 5 rows checked the delete button is enabled with the count 2 and the label reads
        // "全选"; with 5 of 5 it reads "全不选".
        SparseBooleanArray checked = listView.getCheckedItemPositions();

        if (checked != null) {
            int selectedCount = 0;
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i) == true) {
                    selectedCount++;
                }
            }

            if (selectedCount == 0) {
                titleTip.setText(R.string.download_selected_files_tip);
                deleteButton.setEnabled(false);
                deleteButton.setText(R.string.download_edit_delete);

                updateSelectAllLabel(false);
            } else {
                titleTip.setText(String.format(getString(R.string.download_selected_files),
                        selectedCount));
                deleteButton.setEnabled(true);
                deleteButton.setText(String.format(getString(R.string.download_edit_delete_tip),
                        selectedCount));

                if (selectedCount == adapter.getCount()) {
                    updateSelectAllLabel(true);
                }
            }

            if (selectedCount < adapter.getCount()) {
                updateSelectAllLabel(false);
            }

            // Passes the current array to the adapter and redraws, so every visible check box
            // matches the list's state.
            adapter.setCheckedPositions(checked);
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isEditing() {
        return editing;
    }
}
