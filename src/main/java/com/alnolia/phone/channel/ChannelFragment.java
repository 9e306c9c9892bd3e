/*
 * Shows one channel's movies in a grid, with new/hot/good order buttons and a filter popup.
 * onCreate reads the arguments and builds the adapter, the MovieLoader and a Handler. onCreateView
 * binds the views, and onActivityCreated wires the listeners and starts a category task; the
 * task's callback sets up orders and default filters, then requests movies. Load results come back
 * as Messages to handleLoadMessage, which switches among four state views and re-enables scroll
 * paging. The shared paging state is page, orderIndex, pageByOrder and pageLoaded. While the
 * sliding menu is open, results are held in pendingMessage and replayed from onClosed.
 */
package com.alnolia.phone.channel;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.image.ImageLoader;
import com.alnolia.data.MovieType;
import com.alnolia.log.Logger;
import com.alnolia.phone.BaseFragment;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.Filter;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.network.MobileDataTipManager;
import com.alnolia.phone.player.PlaybackState;
import com.alnolia.phone.player.PlayerLauncher;
import com.alnolia.phone.statistics.VvStatistics;
import com.alnolia.phone.util.DeviceUtils;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.xunlei.kankan.vivo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Channel page showing a grid of movies with order and filter options.
 * arguments:
 * TITLE: title(CharSequence)
 * channel_tab_info: channel id(String)
 * URL(String): category url
 * isMoreClick(boolean)
 */
public class ChannelFragment extends BaseFragment implements View.OnClickListener,
        SlidingMenu.OnClosedListener {

    private static final Logger LOG = Logger.getLogger(ChannelFragment.class);

    /**
     * Read from the "isMoreClick" argument; when true, handleLoadMessage processes results at once
     * whatever the sliding menu is doing, and onClosed does nothing.
     */
    private boolean isMoreClick;
    /**
     * Set to true only in onClosed and onShow, and no code here sets it back to false. Until it is
     * true (and isMoreClick is false), load results are parked in pendingMessage instead of being
     * shown.
     */
    private boolean menuClosed;

    /**
     * Channel id from the "channel_tab_info" argument. It picks the grid layout ("video" and "mtv"
     * get two landscape columns), the statistics referer and the fallback category URL, and it
     * hides the filter button for "dts" and "1080".
     */
    private String channelTab;

    private MovieListAdapter movieAdapter;
    private Category category;
    private MovieLoader movieLoader;

    private GridView gridView;
    private View emptyView;

    private View loadingProgress;
    private RelativeLayout notFoundLayout;
    private View loadingMoreLayout;
    private ViewGroup filterBar;
    private Button newButton;
    private Button hotButton;
    private Button goodButton;
    private Button filterButton;
    private FilterPopup filterPopup;

    /**
     * Selected sort order: 0, 1 and 2 match the new, hot and good buttons. It is also the key into
     * pageByOrder and pageLoaded.
     */
    private int orderIndex;
    /**
     * Current page for orderIndex, starting at 1. Every change from scrolling, a failed page or a
     * filter change is also written to pageByOrder.
     */
    private int page;
    /**
     * Active state constant, with 0 meaning no state view has been chosen yet.
     * setLoadingMoreVisible only shows the footer when this is FINISH_STATE.
     */
    private int state;
    /**
     * Updated by onScroll; true while the last adapter item is on screen.
     */
    private boolean atListEnd;
    /**
     * Last visible position seen at the previous scroll-state change. A page or list update only
     * starts when the end position differs from this, so repeated state changes at the same end
     * trigger nothing. It is reset to 0 after a failed page so the same end can try again.
     */
    private int lastPosition = 0;
    /**
     * Starts false, so scroll paging does nothing until the first load message is handled. It is
     * cleared when a scroll requests a page, which keeps at most one scroll-driven page request in
     * flight.
     */
    private boolean canLoadMore;
    /**
     * Set in onStop and cleared in onCreate; onActivityCreated skips the category load when it is
     * true.
     */
    private boolean wasStopped;

    /**
     * Statistics category mapped from channelTab, passed on to the detail screen and the player.
     */
    private String referer;
    /**
     * Stored and returned through the setter and getter only; nothing in this class reads it.
     */
    private boolean visibleToUser;
    /**
     * Category URL from the "URL" argument; when empty, loadCategory asks DataProxy for one by
     * channelTab.
     */
    private String categoryUrl;
    /**
     * Copy of the latest load result received while the sliding menu was open, resent by onClosed.
     */
    private Message pendingMessage;
    private MessageHandler messageHandler;
    /**
     * Maps each state constant to the view shown for it; built by buildStateViews after bindViews.
     */
    private SparseArray<View> stateViews;
    /**
     * Saved page per order index, so switching back to an order resumes at the page reached there.
     */
    private SparseIntArray pageByOrder;
    /**
     * Per order index, whether a load succeeded. A forced load of an order already loaded skips
     * the full-screen loading state.
     */
    private SparseBooleanArray pageLoaded;
    private SlidingFragmentActivity slidingActivity;
    /**
     * Selected value index for each filter, in category.filters order. The same list object is
     * handed to FilterPopup, so it is cleared and refilled in place, never replaced once the popup
     * exists.
     */
    private List<Integer> selectedFilters;
    private CategoryLoadTask categoryTask;

    /**
     * Created on first use by showPayTips and reused after that.
     */
    private AlertDialog payDialog;

    /**
     * Positions at or past the adapter count are ignored. A priced movie on a device without NEON
     * support shows the pay tip. A short video is played straight away. Anything else opens
     * DetailActivity with id, type, title, productId and referer.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Movie m = null;
            if (position < movieAdapter.getCount()) {
                m = movieAdapter.getMovie(position);
            }
            if (m != null) {
                if (m.price > 0.0 && !DeviceUtils.supportsNeon()) {
                    // 只有不支持neon的手机才弹出该提示
                    showPayTips();
                } else if (MovieType.isShortVideo(m.type)) {
                    playShortVideo(m);
                } else {
                    Bundle detailBundle = new Bundle();
                    detailBundle.putInt("id", m.id);
                    detailBundle.putInt("type", m.type);
                    detailBundle.putString("title", m.title);
                    detailBundle.putInt("productId",
                            m.productId);
                    detailBundle.putString("referer", referer);
                    openActivity(DetailActivity.class, detailBundle);
                }
            }
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // Example: first visible 9 with 6 visible out of 15 total gives 9 + 6 == 15, so the
            // list is at its end.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                atListEnd = true;
            } else {
                atListEnd = false;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            LOG.trace("scroll state changed. state={} view.count={} view.lastVisiblePosition={}",
                    scrollState, view.getCount(), view.getLastVisiblePosition());

            // Paging is skipped while a scroll-driven request is pending or before the loader
            // reports it is ready.
            if (!canLoadMore) {
                return;
            }
            if (!movieLoader.isReady()) {
                return;
            }
            int pageCount = movieLoader.getTotalPages();
            // Example: at the end on page 2 of 5, the "loading more" footer shows; on page 5 of 5
            // it hides. The footer still only appears in FINISH_STATE.
            if (atListEnd && page < pageCount) {
                setLoadingMoreVisible(true);
            } else {
                setLoadingMoreVisible(false);
            }
            int lastVisiblePosition = view.getLastVisiblePosition();
            LOG.debug("lastPosition={},lastVisiblePosition={}",
                    lastPosition, lastVisiblePosition);
            // Only acts when the last adapter item is visible and this end position was not
            // already handled at the previous state change.
            if (view.getCount() - 1 == lastVisiblePosition
                    && lastPosition != lastVisiblePosition) {
                // When the last visible item equals the loader's last position, the next page is
                // requested. Otherwise, if the grid holds fewer items than the loader's total
                // count, updateList pulls more entries into the adapter.
                if (lastVisiblePosition == movieLoader.getLastPosition()) {
                    page++;
                    pageByOrder.put(orderIndex, page);
                    // Example: page 3 of 3 becomes 4, which is over 3, so page is pulled back to 3
                    // and the end-of-list toast shows. A channel with a single page shows no
                    // toast.
                    if (page <= pageCount) {
                        // Blocks further scroll loads until handleLoadMessage sets it back to
                        // true.
                        canLoadMore = false;
                        loadMovies(false, false);
                    } else {
                        page = pageCount;
                        if (page != 1) {
                            // 没有更多视频
                            showToast(getResources().getString(R.string.channel_has_reached_end), 0);
                        }
                    }
                } else {
                    // Load more from the movie info list.
                    if (view.getCount() < movieLoader.getTotalCount()) {
                        setLoadingMoreVisible(false);
                        LOG.debug("update movie info list.");
                        movieLoader.updateList(channelTab);
                    }
                }
            }
            lastPosition = lastVisiblePosition;
        }
    };

    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored until category is loaded and while the loading spinner shows. The
            // button's tag "true" or "false" tracks whether the popup is open.
            if (category != null
                    && loadingProgress.getVisibility() != View.VISIBLE) {
                if ("true".equals(v.getTag())) {
                    v.setTag("false");
                    filterButton.setTextColor(getResources().getColor(
                            R.color.text_large_normal));
                    filterPopup.dismiss();
                } else {
                    v.setTag("true");
                    filterButton.setTextColor(getResources().getColor(
                            R.color.filter_text_color));
                    // The popup is built only on the first open; later opens reuse it.
                    createFilterPopup();
                    filterPopup.showAsDropDown(filterBar, 0, getResources()
                            .getDimensionPixelSize(R.dimen.popup_window_yoffset));
                }
            }
        }
    };

    private FilterPopup.OnFilterChangeListener filterChangeListener = new FilterPopup.OnFilterChangeListener() {
        @Override
        public void onFilterChanged(FilterPopup window, List<Integer> selected) {
            // A null selection counts as unchanged; otherwise the two lists are compared element
            // by element, e.g. [0,2] against [0,1] is a change.
            boolean changed = false;
            if (selected != null) {
                changed = !Arrays.equals(selectedFilters.toArray(),
                        selected.toArray());
            }
            if (changed) {
                // On a change: scroll to the top, copy the selection in place and restart the
                // current order at page 1 (other orders keep their saved pages). Clearing
                // pageLoaded makes the next load of any order show the loading state. Indices go
                // into category.filters up to the shorter of the two lengths, then a forced load
                // runs with fromCache true.
                resetScrollPosition();
                selectedFilters.clear();
                selectedFilters.addAll(selected);
                page = 1;
                pageByOrder.put(orderIndex, page);
                pageLoaded.clear();
                if (category != null) {
                    Filter[] filters = category.filters;
                    for (int i = 0; i < filters.length
                            && i < selectedFilters.size(); i++) {
                        Filter filter = filters[i];
                        filter.setCurrentIndex(selectedFilters.get(i));
                    }
                }
                loadMovies(true, true);
            }
        }
    };

    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            // Any dismissal, including outside taps, resets the tag and colour, so the next click
            // opens the popup again.
            filterButton.setTag("false");
            filterButton.setTextColor(getResources().getColor(
                    R.color.text_large_normal));
        }
    };

    /**
     * Holds the fragment only through a WeakReference, so queued messages do not keep it
     * reachable. Messages that arrive after it has been collected are dropped.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<ChannelFragment> fragRef;

        public MessageHandler(ChannelFragment fragment) {
            super();
            this.fragRef = new WeakReference<ChannelFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ChannelFragment fragment = fragRef.get();
            if (fragment != null) {
                fragment.handleLoadMessage(msg);
            }
        }
    }

    /**
     * what 0 means success: the adapter list is updated, the order is marked loaded and the grid
     * is shown. For what 1, arg1 102 with more than one movie already shown gives a toast and
     * steps page back (page 3 becomes 2) so the next scroll to the end retries it; with fewer
     * movies the error view shows. arg1 101 shows not-found, and other codes keep the current
     * state. The else branch copies the message with Message.obtain because the delivered one is
     * recycled after handleMessage returns.
     */
    private void handleLoadMessage(Message msg) {
        if (menuClosed || isMoreClick) {
            setLoadingMoreVisible(false);
            if (msg.what == 0) {
                movieLoader.updateList(channelTab);
                pageLoaded.put(orderIndex, true);
                showState(FINISH_STATE);
            } else if (1 == msg.what) {
                LOG.warn("load movie error. err={}", msg.arg1);
                if (102 == msg.arg1) {
                    if (movieAdapter.getCount() > 1) {
                        showToast(getResources().getString(R.string.channel_failed_to_get_movies), 0);
                        if (page > 1) {
                            page--;
                            pageByOrder.put(orderIndex, page);
                            LOG.debug("page index restore. index={}", page);
                        }
                        lastPosition = 0;
                    } else {
                        showState(ERROR_STATE);
                    }
                } else if (101 == msg.arg1) {
                    showState(NOTFOUND_STATE);
                }
            }
            canLoadMore = true;
            pendingMessage = null;
        } else {
            // keep the result until the sliding menu is closed
            pendingMessage = Message.obtain(msg);
        }
    }

    /**
     * Called from onCreateView. buildStateViews must run last here because it captures the view
     * references assigned above.
     */
    private void bindViews(View rootView) {
        gridView = (GridView) rootView.findViewById(R.id.gv_channel_list);

        emptyView = rootView.findViewById(R.id.empty_view);
        loadingProgress = rootView
                .findViewById(R.id.channel_loading_progress);
        notFoundLayout = (RelativeLayout) rootView
                .findViewById(R.id.channel_not_found_layout);
        loadingMoreLayout = rootView
                .findViewById(R.id.channel_loading_more_layout);

        filterBar = (ViewGroup) rootView.findViewById(R.id.channel_filter_bar);
        newButton = (Button) rootView.findViewById(R.id.btn_channel_filter_new);
        hotButton = (Button) rootView.findViewById(R.id.btn_channel_filter_hot);
        goodButton = (Button) rootView
                .findViewById(R.id.btn_channel_filter_good);
        filterButton = (Button) rootView
                .findViewById(R.id.channel_filter_button);

        stateViews = buildStateViews();
    }

    /**
     * Hands the episode load to MobileDataTipManager.checkMobileNetwork as a Runnable. A progress
     * dialog covers the load. An empty or missing episode list shows a toast; otherwise playback
     * starts at the first episode's index from offset 0, and the player is launched with the
     * referer and movie.dts.
     */
    private void playShortVideo(final Movie movie) {
        MobileDataTipManager.getInstance().checkMobileNetwork(
                this.getActivity().getApplicationContext(), new Runnable() {
                    @Override
                    public void run() {
                        final EpisodeLoader loader = new EpisodeLoader();
                        loader.load(movie.type, movie.id, new EpisodeLoader.EpisodeListener() {
                            @Override
                            public void onStart() {
                                DialogHelper.showProgressDialog(getActivity(), loader);
                            }

                            @Override
                            public void onComplete(EpisodeList list) {
                                DialogHelper.dismissDialog();
                                if (list == null || list.episodes == null || list.episodes.length == 0) {
                                    showToast("无法播放此视频", 1);
                                } else {
                                    PlaybackState.start(list, list.episodes[0].index, 0);
                                    PlayerLauncher.getInstance().launch(getActivity(), referer, movie.dts);
                                }
                            }
                        });
                    }
                });

    }

    /**
     * Same as requestMovies without clearing the loaded flags.
     */
    private void loadMovies(boolean force, boolean fromCache) {
        requestMovies(force, fromCache, false);
    }

    /**
     * Shows the full loading state when forcing an order that has not loaded yet, or when
     * clearing. Clearing also drops every order's loaded flag. Without a category, the category is
     * loaded first, and its callback calls loadMovies.
     */
    private void requestMovies(boolean force, boolean fromCache,
            boolean clearPageIndexs) {
        if ((force && !pageLoaded.get(orderIndex)) || clearPageIndexs) {
            showState(LOADING_STATE);
            if (clearPageIndexs) {
                pageLoaded.clear();
            }
        }
        if (category != null) {
            movieLoader.setPageIndex(page);
            movieLoader.load(category, orderIndex, force, fromCache,
                    clearPageIndexs);
        } else {
            loadCategory(fromCache);
        }
    }

    /**
     * Always shows loading, but only starts a task while category is null, cancelling any earlier
     * task first. From API 11, execute runs tasks serially, so executeOnExecutor with the thread
     * pool is used there. A null category result shows the error view.
     */
    @TargetApi(11)
    private void loadCategory(final boolean fromCache) {
        showState(LOADING_STATE);
        if (category == null) {
            // load filters info.
            cancelCategoryTask();
            categoryTask = new CategoryLoadTask(
                    new CategoryLoadTask.CategoryListener() {

                        @Override
                        public void onCategoryLoaded(Category c) {
                            category = c;
                            if (category != null) {
                                LOG.debug("start to load movie info url.");
                                setupOrders();
                                resetSelectedFilters();
                                loadMovies(true, fromCache);
                            } else {
                                LOG.warn("can't get channel filter info.");
                                showState(ERROR_STATE);
                            }
                        }
                    });
            String url = categoryUrl;
            if (TextUtils.isEmpty(url)) {
                url = DataProxy.getCategoryUrl(channelTab);
            }
            if (Build.VERSION.SDK_INT < 11) {
                categoryTask.execute(url);
            } else {
                categoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        }
    }

    /**
     * Keys of stateViews; each maps to one view: spinner, retry view, grid and not-found layout.
     */
    private static final int LOADING_STATE = 1;
    private static final int ERROR_STATE = 2;
    private static final int FINISH_STATE = 3;
    private static final int NOTFOUND_STATE = 4;

    /**
     * Makes only the view keyed by state visible and hides the rest, touching visibility only when
     * it differs. The footer is hidden before state changes.
     */
    private void showState(int state) {
        LOG.debug("show focus layout. state={}", state);

        setLoadingMoreVisible(false);
        this.state = state;
        View v = null;
        int key = 0;
        for (int i = 0; i < stateViews.size(); ++i) {
            key = stateViews.keyAt(i);
            v = stateViews.get(key);
            if (state == key) {
                if (v.getVisibility() != View.VISIBLE) {
                    v.setVisibility(View.VISIBLE);
                }
            } else if (v.getVisibility() == View.VISIBLE) {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The footer may only show while the grid is in FINISH_STATE; any other request hides it.
     */
    private void setLoadingMoreVisible(boolean visible) {
        if (visible && state == FINISH_STATE) {
            loadingMoreLayout.setVisibility(View.VISIBLE);
        } else {
            loadingMoreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onCreate, so the adapter and loader exist before setupViews uses them. "video"
     * and "mtv" get the landscape placeholder and 2 columns, others 3; the column count is passed
     * to the loader as its page step. All three orders start at page 1.
     */
    private void readArguments() {
        isMoreClick = getArguments().getBoolean("isMoreClick");
        channelTab = getArguments().getString("channel_tab_info");
        categoryUrl = getArguments().getString("URL");
        referer = VvStatistics.CategoryMapper.mapCategory(channelTab);
        movieAdapter = new MovieListAdapter(getActivity()
                .getApplicationContext(), new ArrayList<Movie>());
        int defaultDrawableRes = R.drawable.common_movie_place_holder;
        int columnCount = 3;
        if ("video".equals(channelTab)
                || "mtv".equals(channelTab)) {
            defaultDrawableRes = R.drawable.channel_movie_pic_default;
            columnCount = 2;
        }
        ImageLoader imageLoader = getImageLoader(defaultDrawableRes);
        movieAdapter.setImageLoader(imageLoader);
        messageHandler = new MessageHandler(this);
        movieLoader = new MovieLoader(movieAdapter, channelTab, messageHandler);
        movieLoader.setPageStep(columnCount);
        orderIndex = 0;
        page = 1;
        state = 0;
        pageByOrder = new SparseIntArray();
        pageByOrder.put(0, 1);
        pageByOrder.put(1, 1);
        pageByOrder.put(2, 1);
        pageLoaded = new SparseBooleanArray();
        selectedFilters = new ArrayList<Integer>();
    }

    /**
     * For "video" and "mtv" the grid is resized to two landscape columns; this assumes the grid's
     * layout params are LinearLayout.LayoutParams. Touching the error view forces a full reload
     * with fromCache false and all loaded flags cleared.
     */
    private void setupViews() {
        Resources res = getResources();
        if ("video".equals(channelTab)
                || "mtv".equals(channelTab)) {
            gridView.setColumnWidth(res
                    .getDimensionPixelSize(R.dimen.channel_movie_pic_lanscape_width));
            gridView.setNumColumns(2);
            gridView.setHorizontalSpacing(res
                    .getDimensionPixelSize(R.dimen.channel_movie_pic_lanscape_horizontal_spacing));
            gridView.setVerticalSpacing(res
                    .getDimensionPixelSize(R.dimen.channel_movie_pic_lanscape_vertival_spacing));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView
                    .getLayoutParams();
            params.leftMargin = res
                    .getDimensionPixelSize(R.dimen.channel_movie_pic_lanscape_margin_left);
            params.rightMargin = res
                    .getDimensionPixelSize(R.dimen.channel_movie_pic_lanscape_margin_right);
            gridView.setLayoutParams(params);
        }
        gridView.setAdapter(movieAdapter);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnScrollListener(scrollListener);

        emptyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                requestMovies(true, false, true);
                return true;
            }
        });

        newButton.setOnClickListener(this);
        hotButton.setOnClickListener(this);
        goodButton.setOnClickListener(this);
        filterButton.setTag("false");
        filterButton.setOnClickListener(filterClickListener);
    }

    /**
     * Sets page and every saved order page back to 1.
     */
    private void resetPages() {
        page = 1;
        int orderId = 0;
        for (int i = 0; i < pageByOrder.size(); ++i) {
            orderId = pageByOrder.keyAt(i);
            pageByOrder.put(orderId, 1);
        }
    }

    /**
     * Cancels the running category task with interruption and drops it so a new one can start.
     */
    private void cancelCategoryTask() {
        if (categoryTask != null) {
            categoryTask.cancel(true);
            categoryTask = null;
        }
    }

    private SparseArray<View> buildStateViews() {
        SparseArray<View> array = new SparseArray<View>();
        array.put(LOADING_STATE, loadingProgress);
        array.put(ERROR_STATE, emptyView);
        array.put(FINISH_STATE, gridView);
        array.put(NOTFOUND_STATE, notFoundLayout);
        return array;
    }

    /**
     * Runs once. It adds one row per filter that is non-null and has values, skipping empty
     * labels, and passes selectedFilters as the popup's initial selection.
     */
    private void createFilterPopup() {
        if (filterPopup == null) {
            filterPopup = new FilterPopup(getActivity()
                    .getApplicationContext(), filterChangeListener,
                    selectedFilters);
            filterPopup.setOnDismissListener(dismissListener);
            if (category != null) {
                Filter[] filters = category.filters;
                if (filters != null) {
                    LOG.debug("filters.length={}", filters.length);
                    List<String> labels = null;
                    Filter.NamedValue[] values = null;
                    String label = null;
                    for (int i = 0; i < filters.length; ++i) {
                        Filter filter = filters[i];
                        labels = new ArrayList<String>();
                        if (filter != null) {
                            values = filter.values;
                            if (values != null) {
                                for (int j = 0; j < values.length; ++j) {
                                    label = values[j].label;
                                    if (!TextUtils.isEmpty(label)) {
                                        labels.add(label);
                                    }
                                }

                                filterPopup.addFilterRow(labels);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Refills selectedFilters with each filter's default index, one entry per element of
     * category.filters.
     */
    private void resetSelectedFilters() {
        if (category == null) {
            return;
        }

        int index;

        Filter[] filters = category.filters;
        if (filters == null) {
            return;
        }
        if (selectedFilters != null) {
            selectedFilters.clear();
        } else {
            selectedFilters = new ArrayList<Integer>();
        }
        for (int i = 0; i < filters.length; ++i) {
            index = filters[i].getDefaultIndex();
            selectedFilters.add(index);
        }
    }

    /**
     * Does nothing without orders. Labels from category.orders go onto the new, hot and good
     * buttons in that order; the good button shows only with at least three orders (two orders
     * hide it). orderIndex starts at the orders' default index.
     */
    private void setupOrders() {
        if (category == null || category.orders == null) {
            return;
        }

        filterBar.setVisibility(View.VISIBLE);
        filterButton.setVisibility(View.VISIBLE);
        newButton.setVisibility(View.VISIBLE);
        hotButton.setVisibility(View.VISIBLE);
        List<Button> orderButtons = new ArrayList<Button>();
        orderButtons.add(newButton);
        orderButtons.add(hotButton);
        orderButtons.add(goodButton);

        Filter.NamedValue[] values = category.orders.values;
        Button button = null;
        for (int i = 0; i < values.length && i < orderButtons.size(); ++i) {
            button = orderButtons.get(i);
            button.setText(values[i].label);
        }
        if (values.length >= 3) {
            goodButton.setVisibility(View.VISIBLE);
        } else {
            goodButton.setVisibility(View.GONE);
        }
        orderIndex = category.orders.getDefaultIndex();
        updateOrderButtons();

        if (channelTab.equals("dts")
                || channelTab.equals("1080")) {
            filterButton.setVisibility(View.GONE);
        } else {
            filterButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks and colours the button for orderIndex; indices outside 0 to 2 leave every button
     * unchanged.
     */
    private void updateOrderButtons() {
        switch (orderIndex) {
        case 0:
            newButton.setSelected(true);
            hotButton.setSelected(false);
            goodButton.setSelected(false);

            newButton.setTextColor(getResources().getColor(
                    R.color.filter_text_color));
            hotButton.setTextColor(getResources().getColor(
                    R.color.text_large_normal));
            goodButton.setTextColor(getResources().getColor(
                    R.color.text_large_normal));
            break;
        case 1:
            newButton.setSelected(false);
            hotButton.setSelected(true);
            goodButton.setSelected(false);

            newButton.setTextColor(getResources().getColor(
                    R.color.text_large_normal));
            hotButton.setTextColor(getResources().getColor(
                    R.color.filter_text_color));
            goodButton.setTextColor(getResources().getColor(
                    R.color.text_large_normal));
            break;
        case 2:
            newButton.setSelected(false);
            hotButton.setSelected(false);
            goodButton.setSelected(true);

            newButton.setTextColor(getResources().getColor(
                    R.color.text_large_normal));
            hotButton.setTextColor(getResources().getColor(
                    R.color.text_large_normal));
            goodButton.setTextColor(getResources().getColor(
                    R.color.filter_text_color));
            break;
        default:
            break;
        }
    }

    /**
     * Only when the grid is scrolled away from item 0, stackFromBottom is switched on and then
     * off, which lays the grid out again from the top.
     */
    private void resetScrollPosition() {
        if (gridView.getFirstVisiblePosition() != 0) {
            if (!gridView.isStackFromBottom()) {
                gridView.setStackFromBottom(true);
            }
            gridView.setStackFromBottom(false);
        }
    }

    /**
     * The dialog is built once; the title and message are set again before every show.
     */
    @TargetApi(11)
    private void showPayTips() {
        if (payDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity(), R.style.Theme_KankanDialog);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            payDialog = builder.create();
        }
        payDialog.setTitle(R.string.tip);
        payDialog.setMessage(getResources().getString(
                R.string.tips_unsurport_for_pay));
        payDialog.show();
    }

    public void setVisibleToUser(boolean flag) {
        visibleToUser = flag;
    }

    public boolean getVisibleToUser() {
        return visibleToUser;
    }

    /**
     * Runs only when the grid has no items. It hides every state view and sets menuClosed so
     * results show at once, then reloads from page 1 with every loaded flag cleared.
     */
    public void onShow() {
        if (movieAdapter.getCount() == 0
                || gridView.getAdapter().getCount() == 0) {
            state = 0;
            for (int i = 0; i < stateViews.size(); ++i) {
                int key = stateViews.keyAt(i);
                View v = stateViews.get(key);
                v.setVisibility(View.GONE);
            }
            menuClosed = true;
            resetPages();
            requestMovies(true, false, true);
        }
    }

    /**
     * When the fragment was stopped since its last onCreate, the category load is skipped here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getArguments().getCharSequence("TITLE"));
        setupViews();
        if (!wasStopped) {
            loadCategory(false);
        }
    }

    /**
     * The three order buttons work the same way with indices 0, 1 and 2. Tapping the current order
     * does nothing. Otherwise the buttons are restyled and that order's saved page is restored and
     * written to category.orders, then the grid scrolls to the top and a forced load runs with
     * fromCache false.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_channel_filter_new:
            if (orderIndex != 0) {
                orderIndex = 0;
                updateOrderButtons();
                page = pageByOrder.get(orderIndex);
                if (category != null) {
                    category.orders.setCurrentIndex(orderIndex);
                }
                resetScrollPosition();
                loadMovies(true, false);
            }
            break;
        case R.id.btn_channel_filter_hot:
            if (orderIndex != 1) {
                orderIndex = 1;
                updateOrderButtons();
                page = pageByOrder.get(orderIndex);
                if (category != null) {
                    category.orders.setCurrentIndex(orderIndex);
                }
                resetScrollPosition();
                loadMovies(true, false);
            }
            break;
        case R.id.btn_channel_filter_good:
            if (orderIndex != 2) {
                orderIndex = 2;
                updateOrderButtons();
                page = pageByOrder.get(orderIndex);
                if (category != null) {
                    category.orders.setCurrentIndex(orderIndex);
                }
                resetScrollPosition();
                loadMovies(true, false);
            }
            break;
        }
    }

    /**
     * Acts only on the first close, and only when isMoreClick is false. menuClosed is set before
     * the resend, so handleLoadMessage processes the parked result instead of parking it again.
     */
    @Override
    public void onClosed() {
        if (!menuClosed && !isMoreClick) {
            menuClosed = true;
            if (pendingMessage != null && messageHandler != null) {
                messageHandler.sendMessage(pendingMessage);
            }
        }
    }

    /**
     * The host activity must be a SlidingFragmentActivity, or this cast throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingActivity = (SlidingFragmentActivity) this.getActivity();
        wasStopped = false;

        readArguments();
    }

    /**
     * Removes item id 4, then adds the search and play record items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.removeItem(4);
        addSearchMenu(menu);
        addPlayRecordMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel, container,
                false);
        bindViews(rootView);
        return rootView;
    }

    /**
     * Stops the loader and category task and closes any progress dialog. Nulling the handler keeps
     * onClosed from resending a parked message.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        movieLoader.cancelLoad();
        cancelCategoryTask();
        DialogHelper.dismissDialog();
        messageHandler = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = true;
        // item 102 reloads the channel from the first page
        if (item.getItemId() == 102) {
            resetPages();
            requestMovies(true, false, true);
        } else {
            consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    /**
     * The close listener is registered only between onResume and onPause, so onClosed is never
     * called while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        slidingActivity.getSlidingMenu().setOnClosedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        slidingActivity.getSlidingMenu().setOnClosedListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Marks the fragment as stopped, so a later onActivityCreated does not start another category
     * load.
     */
    @Override
    public void onStop() {
        super.onStop();
        wasStopped = true;
    }
}
