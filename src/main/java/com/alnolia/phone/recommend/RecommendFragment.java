/*
 * Shows a home page made of a carousel header above an expandable list of channels, each expanded
 * into a movie grid. When the activity is created without a cached page, it loads one in the
 * background through DataProxy and shows a loading view. If no page comes back it shows an empty
 * view that retries on touch; on success it binds the carousel and channels half a second later.
 * The loaded page, both adapters and the list setup live in fields, so a re-created view can be
 * bound again without reloading. On resume it may fetch a trial account for the device and show a
 * dialog that logs in with it. Dismissing that dialog records in shared preferences that the
 * account need not be fetched again.
 */
package com.alnolia.phone.recommend;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.image.ImageLoader;
import com.alnolia.log.Logger;
import com.alnolia.phone.BaseFragment;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.MenuCallbacks;
import com.alnolia.phone.carousel.CarouselAdapter;
import com.alnolia.phone.carousel.CarouselView;
import com.alnolia.phone.config.ApiConstants;
import com.alnolia.phone.data.Channel;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.HomePage;
import com.alnolia.phone.data.InvalidApiVersionException;
import com.alnolia.phone.data.KonkaUserInfo;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.radar.RadarPointsTask;
import com.alnolia.phone.user.AccountManager;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.xunlei.kankan.vivo.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class RecommendFragment extends BaseFragment {
    private static final Logger LOG = Logger
            .getLogger(RecommendFragment.class);

    /**
     * The loading and empty views are switched by LoadDataTask around each load.
     */
    private View loadingView;
    private View emptyView;

    private AdvancedExpandableListView listView;

    private CarouselView carouselView;

    private CarouselAdapter carouselAdapter;
    private RecommendExpandableAdapter adapter;

    /**
     * The load currently in progress, if any; cancelLoadTask clears it.
     */
    private LoadDataTask loadDataTask;

    protected DataProxy dataProxy;
    /**
     * Null until a load yields a page; kept across view re-creation so onActivityCreated can bind
     * it directly.
     */
    protected HomePage homePage;
    /**
     * Inflated anew in each onCreateView.
     */
    private LinearLayout headerView;

    private MenuCallbacks menuCallbacks;

    /**
     * Set in onResume and cleared in onPause, so the trial-account dialog appears only while the
     * fragment is resumed.
     */
    private boolean resumed = false;

    private KonkaUserInfo konkaUserInfo;
    private AlertDialog vipDialog;
    private UserInfoTask userInfoTask;

    private void initViews(View view) {
        listView = (AdvancedExpandableListView) view.findViewById(R.id.lvVideoList);
        // Touches on the header are not intercepted, so the carousel in it can handle gestures
        // itself.
        listView.setHeaderViewsScrollable(false);
        listView.setGroupIndicator(null);
        // Returning true consumes group clicks, so groups cannot be collapsed; bindChannels
        // expands them all.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int position, long id) {
                return true;
            }
        });
        loadingView = view.findViewById(R.id.recommend_loading_progress);
        emptyView = view.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        // Any touch event on the empty view starts a new load, and loadData first cancels a
        // running one.
        emptyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                loadData();
                return true;
            }
        });
    }

    /**
     * Clearing the cached page and both adapters makes bindCarousel and bindChannels rebuild from
     * the fresh data.
     */
    private void refreshHomePage() {
        dataProxy.setHomePage(null);
        carouselAdapter = null;
        adapter = null;
        loadData();
    }

    @TargetApi(11)
    private void loadData() {
        LOG.debug("start load data.");
        // Only one load runs at a time; an existing task is cancelled before the new one starts.
        cancelLoadTask();
        loadDataTask = new LoadDataTask();
        // From API 11, execute runs tasks one by one on a shared serial executor, so the thread
        // pool is asked for explicitly there; earlier versions already use a pool.
        if (Build.VERSION.SDK_INT < 11) {
            loadDataTask.execute();
        } else {
            loadDataTask.executeOnExecutor(LoadDataTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void cancelLoadTask() {
        // cancel(true) may interrupt the background work, and onDataLoaded skips all view updates
        // for a cancelled task.
        if (loadDataTask != null && !loadDataTask.isCancelled()) {
            LOG.debug("stop load data.");
            loadDataTask.cancel(true);
            loadDataTask = null;
        }
    }

    @SuppressLint("NewApi")
    private void loadHomePage() {
        // Without arguments the defaults are "android" and "0". With arguments the channel falls
        // back to "movie", and style is null if PAGE_STYLE is absent.
        String channel = "android";
        String style = "0";
        Bundle args = getArguments();
        if (args != null) {
            channel = args.getString("channel_tab_info", "movie");
            style = args.getString("PAGE_STYLE");
        }
        // Runs on LoadDataTask's background thread; readHomePage picks up the result.
        dataProxy.loadHomePageWithType(channel, style);
    }

    private void startUserInfoTask() {
        String deviceId = ((TelephonyManager) getActivity().getSystemService(
                Context.TELEPHONY_SERVICE)).getDeviceId();
        // A null or empty device id becomes "0".
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "0";
        }
        // At most one user-info task is kept: a new one starts only when there is none or the last
        // one has finished, and a pending or running one is left alone.
        if (userInfoTask == null) {
            userInfoTask = new UserInfoTask();
            userInfoTask.execute(deviceId);
        } else if (userInfoTask.getStatus() == AsyncTask.Status.FINISHED) {
            userInfoTask = new UserInfoTask();
            userInfoTask.execute(deviceId);
        }
    }

    private class UserInfoTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(String... params) {
            return loadUserInfo(params);
        }

        protected Void loadUserInfo(String... params) {
            // Written on the background thread and read in onPostExecute on the UI thread.
            konkaUserInfo = dataProxy.getKonkaUserInfo(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onUserInfoLoaded(result);
        }

        protected void onUserInfoLoaded(Void result) {
            // If the fragment is not resumed when the result arrives, no dialog is shown.
            if (konkaUserInfo != null && resumed) {
                showVipDialog();
            }
        }
    }

    private void showVipDialog() {
        // The dialog is built once, so it keeps the credentials captured the first time.
        if (vipDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final String username = konkaUserInfo.userName;
            final String password = konkaUserInfo.loginPwd;
            builder.setTitle("提示")
                    .setMessage("尊敬的用户\n        我们为您提供了示例影视付费频道"
                            + konkaUserInfo.vipDays
                            + "天的体验特权。您可以进入付费频道观看任一部影片。（观看任意一部付费影片激活体验特权）\n       您的体验账户为：\n       帐号："
                            + username + "\n       密码：" + password)
                    .setPositiveButton("立即体验",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    AccountManager.getInstance().login(username, password);
                                    vipDialog.dismiss();
                                }
                            });
            vipDialog = builder.create();
            // It cannot be cancelled, outside touches are ignored and the back key is swallowed
            // below, so only the button closes it.
            vipDialog.setCancelable(false);
            vipDialog.setCanceledOnTouchOutside(false);
            vipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any dismissal clears the flag, so needGetKonkaInfo returns false and
                    // onResume stops fetching the account.
                    SharedPreferences preferences = getActivity().getSharedPreferences(
                            "KonkaUserInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("NeedGetKonkaInfo", false);
                    editor.commit();
                }
            });
            vipDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
        }
        if (!vipDialog.isShowing()) {
            vipDialog.show();
        }
    }

    private boolean needGetKonkaInfo() {
        SharedPreferences preferences = getActivity().getSharedPreferences(
                "KonkaUserInfo", Context.MODE_PRIVATE);
        // True until the trial dialog has been dismissed once.
        boolean needGetKonkaUserInfo = preferences.getBoolean("NeedGetKonkaInfo",
                true);
        return needGetKonkaUserInfo;
    }

    private void cancelUserInfoTask() {
        if (userInfoTask != null && !userInfoTask.isCancelled()) {
            userInfoTask.cancel(true);
            userInfoTask = null;
        }
    }

    protected void readHomePage() {
        homePage = dataProxy.getHomePage();
    }

    /**
     * Called from LoadDataTask's background thread. On an API version error the warning is logged
     * and shown, and readHomePage is skipped, so homePage keeps its previous value.
     */
    public void fetchHomePage() {
        try {
            LOG.debug("mHomePage=null");
            loadHomePage();
            readHomePage();
        } catch (InvalidApiVersionException e) {
            LOG.warn(e);
            showToast("请检查更新，升级后便可使用", Toast.LENGTH_LONG);
        }
    }

    public void bindCarousel() {
        try {
            // The carousel adapter is built only once per page and only when the page has movies.
            if (carouselAdapter == null) {
                Movie[] movies = homePage.movies;
                if (movies != null && movies.length > 0) {
                    ImageLoader imageLoader = getImageLoader(R.drawable.poster_holder);

                    // Wrap with the last and first items so the carousel can loop.
                    LinkedList<Movie> list = new LinkedList<Movie>();
                    // For example, movies A B C become C A B C A, while a single movie stays as
                    // just A.
                    if (movies.length > 1) {
                        list.add(movies[movies.length - 1]);
                        for (Movie item : movies) {
                            list.add(item);
                        }
                        list.add(movies[0]);
                    } else {
                        list.add(movies[0]);
                    }

                    carouselAdapter = new CarouselAdapter(list, imageLoader);
                }
            }

            if (carouselAdapter != null) {
                carouselView.setAdapter(carouselAdapter);
                // Index 1 is the first real movie, because index 0 holds the copy of the last one.
                carouselView.setCurrentItem(1);
            }

        } catch (Exception e) {
            // Any exception while binding is printed and swallowed, leaving the carousel as it
            // was.
            e.printStackTrace();
        }
    }

    public void bindChannels() {
        // The header is added at most once per list. PAGE_STYLE "0" adds it, and a missing or
        // empty PAGE_STYLE or no arguments also adds it. Any other value leaves the list without a
        // header; for example, "1" reaches only removeHeaderView.
        if (listView.getHeaderViewsCount() == 0) {
            Bundle args = getArguments();
            if (args != null) {
                if ("0".equals(getArguments().getString("PAGE_STYLE"))) {
                    listView.addHeaderView(headerView);
                } else {
                    listView.removeHeaderView(headerView);
                }
            }
            if (getArguments() == null
                    || TextUtils.isEmpty(getArguments().getString("PAGE_STYLE"))) {
                listView.addHeaderView(headerView);
            }
        }
        // The adapter is built once from homePage.channels; Arrays.asList gives a fixed-size list
        // backed by that array.
        if (adapter == null) {
            ImageLoader imageLoader = ImageLoader.from(getActivity());
            imageLoader.setDisplayOptions(getImageCacheConfig());
            imageLoader.setPlaceholder(R.drawable.common_movie_place_holder);
            adapter = new RecommendExpandableAdapter(getActivity(), imageLoader,
                    menuCallbacks);
            List<Channel> channels = Arrays.asList(homePage.channels);
            adapter.setChannels(channels);
        }
        // The header is added before setAdapter, which list views before API 19 require.
        listView.setAdapter(adapter);
        // Every group is expanded, since group clicks are consumed and could not open them.
        for (int i = 0; i < adapter.getGroupCount(); i ++) {
            listView.expandGroup(i);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LOG.debug("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // A first creation loads the page; a re-created view with a cached page binds it at once.
        if (homePage == null) {
            loadData();
        } else {
            bindCarousel();
            bindChannels();
        }
        Bundle extras = getArguments();
        if (extras != null) {
            boolean hasTitle = !TextUtils.isEmpty(extras.getCharSequence("TITLE"));
            if (hasTitle) {
                setActionBarTitle(extras.getCharSequence("TITLE"));
            } else {
                setActionBarTitle("首页");
            }
        } else {
            setActionBarTitle("首页");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, or the cast throws.
        menuCallbacks = ((MainActivity) activity).getMenuController();
        dataProxy = DataProxy.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.removeItem(4);
        addSearchMenu(menu);
        addPlayRecordMenu(menu);
        // The radar item appears only once a loaded page enables it; the menu is rebuilt after
        // each successful load.
        if (homePage != null && homePage.radarEnabled) {
            menu.add(0, 98, 98, R.string.radar);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.debug("onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_recommend, container, false);
        // A header per view: the one of an earlier view still belongs to that view's list.
        headerView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.recommend_image_poster, null);
        carouselView = (CarouselView) headerView.findViewById(R.id.carousel);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        LOG.debug("onDestroy");
        super.onDestroy();
        // Both background tasks are cancelled when the fragment is destroyed.
        cancelLoadTask();
        cancelUserInfoTask();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 102:
            refreshHomePage();
            return true;
        case 99:
            menuCallbacks.openLocalVideo();
            return true;
        case 98:
            // 以最近一次网络定位查找附近的雷达点
            Location location = ((LocationManager) getActivity().getSystemService(
                    Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Null when no network location is cached, in which case a short toast is shown
            // instead.
            if (location != null) {
                new RadarPointsTask(getActivity(), location.getLatitude(), location.getLongitude())
                        .execute();
            } else {
                showTitleRes(R.string.radar_no_video, Toast.LENGTH_SHORT);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Image loading pauses while the fragment is not visible. The carousel is excluded from
        // the sliding menu's gestures only between onResume and onPause.
        resumed = false;
        if (adapter != null && adapter.getImageLoader() != null) {
            adapter.getImageLoader().setPaused(true);
        }
        ((SlidingFragmentActivity) getActivity()).getSlidingMenu().removeIgnoredView(carouselView);
    }

    @Override
    public void onResume() {
        LOG.debug("onResume");
        super.onResume();
        resumed = true;
        if (adapter != null && adapter.getImageLoader() != null) {
            adapter.getImageLoader().setPaused(false);
        }
        ((SlidingFragmentActivity) getActivity()).getSlidingMenu().addIgnoredView(carouselView);
        // The trial account is fetched only when the feature check passes, none is loaded yet, the
        // dialog has never been dismissed and a network is active.
        if (ApiConstants.isFeatureEnabled(getActivity(), 4,
                true)
                && (konkaUserInfo == null) && needGetKonkaInfo()
                && MobileDataTipManager.getInstance().hasActiveNetwork()) {
            startUserInfoTask();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return fetchData(params);
        }

        protected Boolean fetchData(Void... params) {
            fetchHomePage();
            // Success means a page is available after the fetch, which may be one kept from an
            // earlier load.
            return homePage != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDataLoaded(result);
        }

        protected void onDataLoaded(Boolean result) {
            // A cancelled task leaves the views untouched.
            if (!isCancelled()) {
                if (result) {
                    // Rebuilds the options menu so the radar item follows the new page.
                    getSherlockActivity().supportInvalidateOptionsMenu();
                    // The Handler is created on the UI thread, so the delayed binding runs there.
                    // The loading view is hidden right away, so the list appears after the 500 ms
                    // delay.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The view may be gone by now; a recreated one binds the page itself.
                            if (getView() == null) {
                                return;
                            }
                            listView.setVisibility(View.VISIBLE);
                            bindCarousel();
                            bindChannels();
                        }
                    }, 500);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                loadingView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            // Everything but the progress view is hidden until the load ends.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

}
