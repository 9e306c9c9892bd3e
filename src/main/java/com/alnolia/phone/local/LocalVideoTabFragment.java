/*
 * Shows two child fragments, one for downloaded tasks and one for local videos, placing one at a
 * time into local_fragment_content. Both are created in onCreate; the current one is attached in
 * onResume, removed in onPause, and switched by the tab buttons after the outgoing one's action
 * mode is finished. startPlayer builds the PlayerActivity intent that DownloadedVideoFragment
 * uses.
 */
package com.alnolia.phone.local;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.alnolia.log.Logger;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.BaseFragment;
import com.alnolia.phone.player.PlayerActivity;
import com.xunlei.kankan.vivo.R;

/**
 * 本地视频页面. Hosts the downloaded and local tabs, swapping one child fragment into
 * local_fragment_content.
 */
public class LocalVideoTabFragment extends BaseFragment {

    private static final Logger logger = Logger.getLogger(LocalVideoTabFragment.class);
    private DownloadedVideoFragment downloadFragment;
    private LocalVideoFragment localFragment;
    private Fragment currentFragment;
    private Button downloadedButton;
    private Button localButton;
    /**
     * Optional title argument, applied to the action bar when this screen pauses.
     */
    private String title;

    private final View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.downloaded_video:
                    showDownloadFragment();
                    break;
                case R.id.local_video:
                    showLocalFragment();
                    break;
            }
        }
    };

    /**
     * args must hold title, URL and referer in that order. A fourth and fifth arg are parsed as
     * the movie id and episode index, and each defaults to 0 when absent; for example,
     * DownloadedVideoFragment passes three, so both stay 0. A non-numeric fourth or fifth arg
     * throws NumberFormatException. movieType is sent as movie_is_dts.
     */
    public static void startPlayer(Context context, int movieType, String ...args) {
		String title = args[0];
		String url = args[1];
		String referer = args[2];
		int movieID = 0, episodeIndex = 0;
		if (args.length > 3) {
			movieID = Integer.valueOf(args[3]);
		}
		if (args.length > 4) {
			episodeIndex = Integer.valueOf(args[4]);
		}
		Intent intent = new Intent(context, PlayerActivity.class);
		intent.putExtra("PLAY_MODE", 1);
		intent.putExtra("TITLE", title);
		intent.putExtra("URL", url);
		intent.putExtra("referer", referer);
		intent.putExtra("MOVIE_ID", movieID);
        intent.putExtra("episode_index", episodeIndex);
        intent.putExtra("movie_is_dts", movieType);
		context.startActivity(intent);
	} 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_local, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindTabs();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadFragment = new DownloadedVideoFragment();
        localFragment = new LocalVideoFragment();
        // The downloaded tab is the default. A task argument, when present, is copied into a new
        // bundle for the downloaded fragment only.
        currentFragment = downloadFragment;
        if (getArguments() != null) {
            title = getArguments().getString("title");
            if (getArguments().containsKey("task")) {
                TaskInfo taskInfo = getArguments().getParcelable("task");
                Bundle bundle = new Bundle();
                bundle.putParcelable("task", taskInfo);
                currentFragment.setArguments(bundle);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.removeItem(102);
        menu.removeItem(99);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        currentFragment = null;
        downloadFragment = null;
        localFragment = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle(getText(R.string.local_title));
        // replace swaps in whichever child was current before pausing, and the tab highlight
        // follows currentFragment.
        showFragment(currentFragment);

        if (currentFragment instanceof DownloadedVideoFragment) {
            selectDownloadedTab();
        } else {
            selectLocalTab();
        }
    }

    private void showFragment(Fragment f) {
        getFragmentManager().beginTransaction()
                .replace(R.id.local_fragment_content, f).commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(currentFragment != null){
            // The child is removed here and added again in onResume, so each resume rebuilds its
            // view.
            getFragmentManager().beginTransaction().remove(currentFragment).commit();
        }
        // A non-empty title argument replaces the action bar title on leaving; onResume sets
        // local_title again.
        if (title != null && !title.equals("")) {
            setActionBarTitle(title);
        }
    }

    private void bindTabs() {
        downloadedButton = (Button) getView().findViewById(R.id.downloaded_video);
        downloadedButton.setOnClickListener(tabClickListener);
        localButton = (Button) getView().findViewById(R.id.local_video);
        localButton.setOnClickListener(tabClickListener);
    }

    private void showLocalFragment() {
        // Does nothing when the local tab is already shown. Otherwise the downloaded fragment's
        // action mode is finished before it is replaced.
        if (!(currentFragment instanceof LocalVideoFragment)) {
            downloadFragment.finishActionMode();
            selectLocalTab();
            showFragment(localFragment);
            currentFragment = localFragment;
        }
    }

    private void showDownloadFragment() {
        // Does nothing when the downloaded tab is already shown. Otherwise the local fragment's
        // action mode is finished before the swap.
        if (!(currentFragment instanceof DownloadedVideoFragment)) {
        	localFragment.finishActionMode();
            selectDownloadedTab();
            showFragment(downloadFragment);
            currentFragment = downloadFragment;
        }
    }

    private void selectLocalTab() {
        downloadedButton.setSelected(false);
        localButton.setSelected(true);
    }

    private void selectDownloadedTab() {
        downloadedButton.setSelected(true);
        localButton.setSelected(false);
    }
}
