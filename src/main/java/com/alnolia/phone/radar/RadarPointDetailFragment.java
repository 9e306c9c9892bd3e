/*
 * Lists the videos of one radar point, passed in the arguments as a Parcelable array along with
 * the point's name, and lets the user play or download them. Row taps and the adapter's play and
 * download buttons reach onVideoClick or downloadVideo. Playback goes through the mobile network
 * check into a PlayRecordTask, while downloads add a task and refresh the download count. The
 * count reaches the menu badge through the handler, and the menu's local video button swaps this
 * fragment for LocalVideoTabFragment on the back stack.
 */
package com.alnolia.phone.radar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.log.Logger;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.BaseFragment;
import com.alnolia.phone.data.RadarPoints;
import com.alnolia.phone.download.DownloadUtils;
import com.alnolia.phone.local.LocalVideoTabFragment;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.playrecord.PlayRecordTask;
import com.alnolia.phone.task.DownloadTaskManager;
import com.alnolia.phone.user.AccountManager;
import com.alnolia.phone.user.User;
import com.xunlei.kankan.vivo.R;

public class RadarPointDetailFragment extends BaseFragment implements AdapterView.OnItemLongClickListener {
    private static final Logger LOG = Logger.getLogger(RadarPointDetailFragment.class);

    private RadarVideoAdapter adapter;
    private RadarPoints.RadarVideo[] videos;
    private RadarPointDetailActivity activity;
    private ListView listView;
    /**
     * Latest play task; it is cancelled before a new one starts and when the fragment is
     * destroyed.
     */
    private PlayRecordTask playTask;
    private ActionMode actionMode;
    private TextView localVideoCount;
    private int selectedPosition = -1;
    private String pointName;
    protected final int mode = 0;

	/**
	 * Built with the default constructor, so messages run on the looper of the thread that creates
	 * the fragment. Only what 0 is handled, with arg1 holding the download count. Counts up to 99
	 * are shown as numbers and anything above as "99+". Below 10 the badge uses the small
	 * background, otherwise the big one, so 7 shows "7" small, 42 shows "42" big and 150 shows
	 * "99+" big.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				int count = msg.arg1;
                // The badge exists only after addLocalVideoMenu has run, so counts that arrive
                // earlier are skipped.
                if (localVideoCount != null) {
                    if (count <= 99) {
                        localVideoCount.setText(count + "");
                    } else {
                        localVideoCount.setText("99+");
                    }

                    if (count < 10) {
                        localVideoCount.setBackgroundResource(R.drawable.result_list_btn_download_list_pop_small);
                    } else {
                        localVideoCount.setBackgroundResource(R.drawable.result_list_btn_download_list_pop_big);
                    }
                }

				break;

			default:
				break;
			}

		}
	};

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // selectedPosition stays at -1, which no row has, so every tap reaches onVideoClick.
            if (position != selectedPosition) {
                onVideoClick(position);
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void playRecord(final PlayRecord record, final User user) {

        // Only the latest tap can start a player, because any earlier task that is still loading
        // is cancelled first.
        cancelPlayTask();

        MobileDataTipManager.getInstance().checkMobileNetwork(getActivity(),
                new Runnable() {
                    @Override
                    public void run() {

                        // The task is built only inside the runnable handed to the network check.
                        // With addToRecord true and no product id, PlayRecordTask plays the
                        // record's own URL instead of fetching episodes.
                        playTask = new PlayRecordTask(getActivity(), record, user, "106", true);

                        // From Honeycomb on, execute runs AsyncTasks one at a time on a serial
                        // executor, so the thread pool lets this task run alongside other tasks.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            playTask.execute();
                        } else {
                            playTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                });

    }

    private void cancelPlayTask() {
        if (playTask != null) {
            playTask.cancelTask();
            // Cleared so that onDestroy and the next play do not cancel the same task again.
            playTask = null;
        }
    }

    private void setupList() {
        listView = (ListView) getView().findViewById(R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter);
        setupEmptyView();
    }

    private void updateCount(int count) {
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = count;
        handler.sendMessage(msg);
    }

    private void addLocalVideoMenu(Menu menu) {
        menu.add(0, 99, 99, "本地视频")
                .setActionView(R.layout.radar_local_video)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // getItem(0) is this item only while no other item comes before it in the menu;
        // bindLocalVideoButton relies on the same index.
        MenuItem showLocalMenu = menu.getItem(0);
        localVideoCount = (TextView) showLocalMenu.getActionView().findViewById(R.id.local_video_num);
        downloadManager = DownloadTaskManager.getInstance();
        if (downloadManager != null) {
            refreshCount();
        }
    }

    private void setupEmptyView() {
        View emptyView = getView().findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);
    }

    private void updateTitle(int n) {
        // Needs a live actionMode; onVideoClick calls this only in the branch where actionMode is
        // set.
        actionMode.setTitle("选中" + n + "个记录");
    }

    private void bindLocalVideoButton(Menu menu) {
        final View actionView = menu.getItem(0).getActionView();
        final ImageView localVideo = (ImageView) actionView.findViewById(R.id.local_video);

        localVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction trans = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("title", pointName);
                LocalVideoTabFragment localVideoFragment = new LocalVideoTabFragment();
                localVideoFragment.setArguments(bundle);
                // Hiding rather than removing keeps this fragment alive, and the back stack entry
                // shows it again on back.
                trans.hide(RadarPointDetailFragment.this);
                trans.addToBackStack(null);
                trans.add(R.id.content_frame, localVideoFragment);
                trans.commit();
                actionView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The task list is null until the media server has connected; that counts as none.
     */
    public void refreshCount() {
        TaskInfo[] tasks = downloadManager.getAllTasks();
        updateCount(tasks != null ? tasks.length : 0);
    }

    public void onVideoClick(int position) {
        if (actionMode == null) {
            User user = AccountManager.getInstance().getCurrentUser();
            RadarPoints.RadarVideo video = adapter.getVideo(position);
            // productId is set to -1 here, so the first branch below always runs and playback
            // needs no user.
            PlayRecord record = new PlayRecord();
            record.productId = -1;
            record.movieId = video.id;
            record.type = -1;
            record.url = video.url;
            record.bitrate = video.bitrate;
            record.name = video.title;

            if (record.productId <= 0) {
                playRecord(record, null);
            } else if (user != null) {
                playRecord(record, user);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("提示")
                        .setMessage("如您购买了本片，请先登录后即可观看");
                builder.setPositiveButton("确定", null);
                builder.create().show();
            }
        } else {
            // Counts only true values, since the array may also hold entries set back to false.
            // For {2: true, 5: false, 7: true} the title shows 2, and unchecking the last row
            // finishes the action mode.
            SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();

            int checkedCount = 0;
            for (int i = 0; i < checkedPositions.size(); i++) {
                if (checkedPositions.valueAt(i)) {
                    checkedCount++;
                }
            }

            if (checkedCount == 0) {
                actionMode.finish();
            } else {
                updateTitle(checkedCount);
            }
            // Rows have no activated state before Honeycomb, so the adapter gets the checked
            // positions and paints the checked background itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                adapter.setCheckedPositions(checkedPositions);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void downloadVideo(int position) {
        // The video is read now, so the runnable uses the tapped row even if it runs later.
        final RadarPoints.RadarVideo video = adapter.getVideo(position);
        MobileDataTipManager.getInstance().checkMobileNetwork(getActivity(), new Runnable() {
            @Override
            public void run() {
                DownloadUtils.addDownloadTask(getActivity(), video.title, video.url, 0);
                refreshCount();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupList();
    }

    @Override
    public void onAttach(Activity activity) {
        if (!(activity instanceof RadarPointDetailActivity)) {
            throw new IllegalStateException(getClass().getSimpleName()
                    + " must be attached to a RadarPointDetailActivity.");
        }

        this.activity = (RadarPointDetailActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments with a non-null "radar_point_videos" array. Each element is cast on its
        // own because the array's runtime type is Parcelable[], which cannot be cast to
        // RadarVideo[] as a whole.
        Parcelable[] parcelableArray = getArguments().getParcelableArray("radar_point_videos");
        videos = new RadarPoints.RadarVideo[parcelableArray.length];
        for (int i = 0; i < videos.length; i++) {
            videos[i] = (RadarPoints.RadarVideo)parcelableArray[i];
        }
        pointName = getArguments().getString("radar_point_name");
        adapter = new RadarVideoAdapter(this, videos);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Order matters, because bindLocalVideoButton reads the action view that addLocalVideoMenu
        // has just created.
        addLocalVideoMenu(menu);
        bindLocalVideoButton(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.radar_point_detail, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending play so that no player opens for a destroyed fragment.
        cancelPlayTask();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (actionMode == null) {
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(pointName);

        // Refresh only re-reads the download count; the video rows stay as they are.
        adapter.refresh();
    }
}
