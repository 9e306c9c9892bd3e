/*
 * Shows one movie's detail page: a background task fetches the movie, then the user's product
 * authority if the movie has a price, then episodes, recommendations and the first comment page,
 * and the fragment binds them into a single ListView. The list carries two fixed, non-selectable
 * headers, a container for MovieDetailHeaderFragment and a DetailTabsView, and each tab selection
 * swaps the list adapter, footer view and scroll listener. Episode taps from the adapter and from
 * the header's play button go through one listener, which either plays a finished download or
 * starts online playback. Comment paging is driven by a scroll listener that asks
 * CommentPageLoader for the next page and waits for commentHandler before sending another request.
 * Fetched data is kept in fields, so when onActivityCreated runs again with firstLoad already
 * false the views are rebuilt from those fields instead of reloading.
 */
package com.alnolia.phone.detail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.image.ImageLoader;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.util.StringUtils;
import com.alnolia.log.Logger;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.BaseFragment;
import com.alnolia.phone.comment.CommentAdapter;
import com.alnolia.phone.comment.CommentPageLoader;
import com.alnolia.phone.data.Channel;
import com.alnolia.phone.data.Comment;
import com.alnolia.phone.data.CommentInfo;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.ProductAuthority;
import com.alnolia.phone.data.RecommendResponse;
import com.alnolia.phone.download.DownloadUtils;
import com.alnolia.phone.local.DownloadedVideoFragment;
import com.alnolia.phone.local.LocalVideoTabFragment;
import com.alnolia.phone.player.AuthorityMerger;
import com.alnolia.phone.player.PlaybackState;
import com.alnolia.phone.player.PlayerLauncher;
import com.alnolia.phone.recommend.ChannelAdapter;
import com.alnolia.phone.user.AccountManager;
import com.alnolia.phone.user.User;
import com.alnolia.phone.util.DeviceUtils;
import com.alnolia.phone.util.NetworkUtil;
import com.alnolia.ui.DialogUtils;
import com.xunlei.kankan.vivo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Detail page for one movie. One ListView holds the episode fragment and the tab strip as
 * non-selectable headers. Each tab swaps the adapter and footer. Play events come back from
 * MovieDetailHeaderFragment through PlayerListener.
 */
public class MovieDetailFragment extends BaseFragment implements MovieDetailHeaderFragment.PlayerListener{
    private final static Logger LOG=Logger.getLogger(MovieDetailFragment.class);
    
    private int movieId;
    private String movieTitle;
    private int productId;
    private int vipFlag;
    /**
     * Set in readArguments when productId is positive or isVip is 1, and passed to both the detail
     * request and the episode request.
     */
    private boolean hasProductAccess;
    private int movieType;
    private Movie movie;
    private EpisodeList episodeList;
    private RecommendResponse recommendResponse;
    private CommentInfo commentInfo;
    private DataProxy dataProxy;
    /**
     * Fetched only when the movie has a price and a current user exists, otherwise it stays null;
     * isChargeable and the retry check in onProgressUpdate treat null as "no authority".
     */
    private ProductAuthority productAuthority;
    
    /**
     * True only until the first onActivityCreated; later calls keep the loaded fields and skip
     * readArguments.
     */
    private boolean firstLoad = true;
    
    private TextView directorView;
    private TextView artistView;
    private TextView typeView;
    private TextView yearView;
    private TextView areaView;
    private TextView introTextView;
    
    private View loadingView;
    private View emptyView;
    private LinearLayout noCommentView;
    private LinearLayout introView;
    private ListView listView;
    private AlertDialog authorFailDialog;
    
    /**
     * At most one task is tracked; startLoading cancels the previous one before creating the next,
     * and onDestroy cancels whatever is left.
     */
    private LoadMovieTask loadTask;
    
    private EpisodeAdapter episodeAdapter;
    private ChannelAdapter recommendAdapter;
    private CommentAdapter commentAdapter;
    private CommentPageLoader commentPager;
    /**
     * Number of the last comment page requested, starting at 1 because page 1 arrives with
     * commentInfo in the load task.
     */
    private int commentPage;
    /**
     * Last visible row recorded at the previous scroll-state change, so resting at the same bottom
     * row does not request a page twice.
     */
    private int lastVisiblePosition;
    private LinearLayout commentLoadingView;
    /**
     * Written by onScroll and read by onScrollStateChanged to decide whether to show the loading
     * indicator.
     */
    private boolean isAtListEnd;
    /**
     * False while a comment page request is outstanding; commentHandler sets it back to true on
     * success and on error, so only one request is out at a time.
     */
    private boolean commentLoadReady = true;
    private DetailTabsView tabsView;
    private MovieDetailHeaderFragment headerFragment;
    
    /**
     * Touching the empty view retries the whole load; returning true consumes the touch so nothing
     * below the empty view reacts to it.
     */
    private final View.OnTouchListener emptyTouchListener = new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            startLoading();
            return true;
        }
    };
    
    private final DetailTabsView.OnTabSelectedListener tabSelectedListener = new DetailTabsView.OnTabSelectedListener() {
        
        @Override
        public void onTabSelected(DetailTabsView tabs, int tabIndex) {
            // 1: description, 0: episodes, 2: comments, 3: recommendations
            if(tabIndex==1){
                showIntroFooter();
            }else if(tabIndex==0){
                showEpisodeList();
            }else if(tabIndex==2) {
                // The comments tab reuses the list that may still carry the intro footer, which is
                // removed first so it does not appear under the comments.
                if (listView.getFooterViewsCount() > 0) {
                    listView.removeFooterView(introView);
                }
                // With no CommentInfo, no comment array or an empty one, the adapter is cleared
                // and the no-comment footer is shown instead.
                if(commentInfo!=null && commentInfo.weibo!=null && commentInfo.weibo.length>0){
                    // The adapter and pager are built once, from the first page already fetched;
                    // the pager gets misc.count as the total and posts results to commentHandler.
                    if(commentAdapter==null){
                        commentAdapter = new CommentAdapter(getActivity(),
                                new ArrayList<Comment>(Arrays.asList(commentInfo.weibo)));
                        commentPager = new CommentPageLoader(commentInfo.misc.count, movieId, commentHandler);
                        commentPage=1;
                    }
                    listView.setAdapter(commentAdapter);
					// Only the comments tab installs a scroll listener; every other tab sets it to
					// null so paging never fires outside this tab.
					listView.setOnScrollListener(commentScrollListener);
                }else{
                    listView.setAdapter(null);
                    listView.addFooterView(noCommentView);
                }
                
            }else if(tabIndex==3){
                if(listView.getFooterViewsCount()>0){
                    listView.removeFooterView(introView);
                    listView.removeFooterView(noCommentView);
                }
                // Built lazily on the first visit to this tab and reused afterwards, so later tab
                // switches only reattach it.
                if(recommendAdapter==null){
                    recommendAdapter = new ChannelAdapter(getActivity(), null);
                    ImageLoader loader = ImageLoader.getInstance(getActivity());
                    loader.setImageCache(getImageCacheConfig());
                    loader.setPlaceholder(R.drawable.common_movie_place_holder);
                    recommendAdapter.setImageLoader(loader);
                    // One channel is added for each of the three lists whose count is nonzero, in
                    // a fixed order; for example total_count 0, total_actor_count 4 and
                    // total_director_count 2 give two channels. If recommendResponse is null the
                    // adapter keeps no channels.
                    if(recommendResponse!=null){
                        List<Channel> chList = new ArrayList<Channel>();
                        if(recommendResponse.total_count!=0){
                            Channel ch = new Channel();
                            ch.title="猜你喜欢";
                            ch.type="movie";
                            ch.movies = recommendResponse.data.items;
                            chList.add(ch);
                        }
                        if(recommendResponse.total_actor_count!=0){
                            Channel ch = new Channel();
                            ch.title="主演相关";
                            ch.type="movie";
                            ch.movies = recommendResponse.data.actor_items;
                            chList.add(ch);
                        }
                        if(recommendResponse.total_director_count!=0){
                            Channel ch = new Channel();
                            ch.title="导演相关";
                            ch.type="movie";
                            ch.movies = recommendResponse.data.director_items;
                            chList.add(ch);
                        }
                        recommendAdapter.setChannels(chList);
                        recommendAdapter.setPage("detail_page");
                    }
                }
                listView.setAdapter(recommendAdapter);
                listView.setOnScrollListener(null);
            }
        }
    };
    
    /**
     * Used on the rebuild path, where the data is already in fields: it shows the list, hides the
     * spinner and gives the stored authority to the header before binding the info.
     */
    private void showContent() {
        listView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        
        headerFragment.setAuthority(productAuthority);
        showMovieInfo();
    }
    
    /**
     * Runs from onResume: it checks each episode again for a finished download and notifies the
     * adapter only when at least one flag flipped.
     */
    private void refreshDownloadState() {
        try {
            boolean changed = false;
            if (episodeList != null && episodeList.episodes != null)
                for (Episode e : episodeList.episodes) {
                    boolean newState = DownloadUtils.findFinishedTask(e, 0) != null;
                    if (newState != e.isDownloaded) {
                        changed = true;
                        e.isDownloaded = newState;
                    }
                }
    
            if (changed && episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            }
            // The header's play-record tip follows its own played flag, which episodeClickListener
            // sets after each play.
            if(headerFragment.isPlayed()){
                headerFragment.updatePlayRecordTip(true);
            }else{
                headerFragment.updatePlayRecordTip(false);
            }
            headerFragment.updateDownloadButton();
            updateSelectedEpisode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Finds which episode to highlight from the stored play record for movieId; -1 means none. A
     * record that is not new is used only if its index is inside the episode array, so with 10
     * episodes a stored index of 12 logs a warning and leaves -1.
     */
    private void updateSelectedEpisode() {
        int index = -1;
        if (movie != null && episodeList != null) {
            PlayRecordDao dao = new PlayRecordDao(getActivity());
            PlayRecord pr = dao.getPlayRecord(movieId);
            if (!pr.isNewRecord()) {
                if (pr.index < episodeList.episodes.length) {
                    index = pr.index;
                } else {
                    LOG.warn("invalid episode index. index={}", pr.index);
                }
            }
        }
    
        if (episodeAdapter != null) {
            episodeAdapter.setPlayingIndex(index);
        }
    }
    
    /**
     * Must run before anything touches the list or the header fragment. Each call inflates new
     * footers and adds both headers to the list found in the current view, so it runs again
     * whenever the view is recreated.
     */
    private void initViews() {
        emptyView = getView().findViewById(R.id.empty_view);
        emptyView.setOnTouchListener(emptyTouchListener);
        loadingView = getView().findViewById(R.id.pd_episode_loading);
        noCommentView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.movie_no_comment_tip, null);
        introView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.movie_intro, null);
        directorView = (TextView) introView.findViewById(R.id.movie_intro_director);
        artistView = (TextView) introView.findViewById(R.id.movie_intro_artist);
        typeView = (TextView) introView.findViewById(R.id.movie_intro_type);
        yearView = (TextView) introView.findViewById(R.id.movie_intro_year);
        areaView = (TextView) introView.findViewById(R.id.movie_intro_area);
        introTextView = (TextView) introView.findViewById(R.id.movie_intro_text);
        
        
        
        listView = (ListView) getView().findViewById(R.id.list);
        // The inflated container holds R.id.fragment, which the replace below targets; adding it
        // as a header with isSelectable false keeps taps on it from being list clicks.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_container, null);
        listView.addHeaderView(v, null, false);
        headerFragment = new MovieDetailHeaderFragment();
        headerFragment.setListener(this);
        // The header fragment receives this fragment's own arguments, so it sees the same id, type
        // and other keys.
        headerFragment.setArguments(getArguments());
        getFragmentManager().beginTransaction().replace(R.id.fragment, headerFragment).commit();
        
        tabsView = new DetailTabsView(getActivity());
        listView.addHeaderView(tabsView,null,false);
        tabsView.setOnTabSelectedListener(tabSelectedListener);
        
        headerFragment.setImageLoader(getImageLoader(R.drawable.common_movie_place_holder));
        
        commentLoadingView = (LinearLayout) getView().findViewById(R.id.comment_loading_more_layout);
    }
    
    /**
     * Fills the intro footer at most once: once the intro text is set the guard returns, so the
     * calls from onProgressUpdate and from showMovieInfo do not bind twice. Each empty line hides
     * its row instead of showing an empty label.
     */
    private void bindMovieInfo(){
        if (movie == null || !TextUtils.isEmpty(introTextView.getText())) {
            return;
        }
        
        String intro = movie.intro;
        String director = buildDirectorLine();
        String artist = buildActorLine();
        String type = buildTypeLine();
        String year = buildYearLine();
        String area = buildAreaLine();
        
        if (TextUtils.isEmpty(director)) {
            directorView.setVisibility(View.GONE);
        } else {
            directorView.setText(director);
        }
        if (TextUtils.isEmpty(artist)) {
            artistView.setVisibility(View.GONE);
        } else {
            artistView.setText(artist);
        }
        if (TextUtils.isEmpty(type)) {
            typeView.setVisibility(View.GONE);
        } else {
            typeView.setText(type);
        }
        if (TextUtils.isEmpty(year)) {
            yearView.setVisibility(View.GONE);
        } else {
            yearView.setText(year);
        }
        if (TextUtils.isEmpty(area)) {
            areaView.setVisibility(View.GONE);
        } else {
            areaView.setText(area);
        }
        
        // The two full-width spaces indent the first line of the synopsis, and they also make the
        // text non-empty, which is what the guard at the top checks.
        introTextView.setText(Html.fromHtml("　　" + intro));
    }
    
    /**
     * Any field that StringUtils reports as empty is shown as the localized "unknown" string
     * instead.
     */
    private String orUnknown(String str) {
        return StringUtils.isEmpty(str) ? getResources().getString(R.string.unknown) : str;
    }
    
    /**
     * Returns label, " : ", and the joined names. Type 5 gives no line. An empty directorName
     * falls back to the actor label and actor list, so that row then shows actors.
     */
    private String buildDirectorLine() {
        String name, director;
        if (movie.type == 5) {
            return "";
        } else if (TextUtils.isEmpty(movie.directorName)) {
            name = movie.actorName;
            director = StringUtils.join(movie.actors);
            director = orUnknown(director);
        } else {
            name = movie.directorName;
            director = StringUtils.join(movie.directors);
            director = orUnknown(director);
        }
        return name + " : " + director;
    }
    
    /**
     * Types 3, 5 and 6 give an empty string, which makes bindMovieInfo hide the actor row.
     */
    private String buildActorLine() {
        String name, actor;
        if (movie.type == 3 
                || movie.type == 5 || movie.type == 6) {
            return "";
        } else {
            name = movie.actorName;
            actor = StringUtils.join(movie.actors);
            actor = orUnknown(actor);
        }
        return name + " : " + actor;
    }
    
    /**
     * Tags are joined and put into the common_movie_type format string, with the "unknown" string
     * when there are none.
     */
    private String buildTypeLine() {
        String tags = StringUtils.join(movie.tags);
        tags = orUnknown(tags);
        return getString(R.string.common_movie_type, tags);
    }
    
    private String buildYearLine() {
        return getString(R.string.common_movie_year, orUnknown(movie.year));
    }
    
    private String buildAreaLine() {
        return getString(R.string.common_movie_area, orUnknown(movie.area));
    }
    
    
    /**
     * Reads the launch arguments. productId defaults to -1 and isVip to 0, so for example
     * productId -1 with isVip 1 grants access, while productId 0 with isVip 0 does not.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            movieId = args.getInt("id");
            movieTitle = args.getString("title");
            movieType = args.getInt("type");
            productId = args.getInt("productId",-1);
            vipFlag = args.getInt("isVip",0);
            if(productId>0 || vipFlag==1){
                hasProductAccess = true;
            }else{
                hasProductAccess = false;
            }
            
            // The title may carry HTML markup, so it is rendered through Html.fromHtml rather than
            // shown raw.
            if (!TextUtils.isEmpty(movieTitle)) {
                setTitle(Html.fromHtml(movieTitle));
            }
        }
    }
    
    /**
     * Retry entry point for the empty-view touch and the dialog's retry button. It hides the list
     * and the empty view and replaces any running task.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startLoading() {
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        cancelLoadTask();
        loadTask = new LoadMovieTask();
        // From Honeycomb on, execute() runs AsyncTasks one at a time, so the thread pool executor
        // is used to keep this load from waiting behind other tasks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            loadTask.execute();
        } else {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    /**
     * Loads in two stages: doInBackground publishes progress after the detail and authority
     * requests, so basic info shows while episodes, recommendations and comments are still
     * loading, and onPostExecute then builds the tabs.
     */
    private class LoadMovieTask extends AsyncTask<Void,Void,Void>{
        
        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        /**
         * Shows the basic movie info early but keeps the tabs disabled until onPostExecute enables
         * them.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            if(isCancelled()){
                return;
            }
            if(movie!=null){
                LOG.debug("load movie detail info success.");
                bindMovieInfo();
                showMovieInfo();
                tabsView.setEnabled(false);
                listView.setVisibility(View.VISIBLE);
            }else{
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }
            // For a logged-in user and a paid movie, a missing authority or a nonzero state opens
            // the blocking retry dialog.
            if(movie!=null && AccountManager.getInstance()!=null && AccountManager.getInstance().isLoggedIn() ){
                if(movie.price>0.0 && (productAuthority==null || productAuthority.state!=0)){
                    showRetryDialog();
                }
            }
        }

        /**
         * Needs both the movie and the episode list: more than one episode opens the episodes tab;
         * otherwise the intro footer is shown and the episodes tab is hidden. Any failure falls
         * back to the empty view.
         */
        @Override
        protected void onPostExecute(Void r) {
            
            try {
                if(isCancelled()){
                    return;
                }
                loadingView.setVisibility(View.GONE);
                if(episodeList!=null && movie!=null){
                    LOG.debug("load movie multi episode detail info success.");
                    setupEpisodes();
                    if(episodeList.episodes!=null && episodeList.episodes.length>1){
                        showEpisodeList();
                    }else{
                        showIntroFooter();
                        tabsView.setEpisodeListVisible(false);
                    }
                    // Only total_count decides whether the recommendation tab appears, even though
                    // the tab can also build actor and director channels.
                    if(recommendResponse!=null && recommendResponse.total_count > 0)
                        tabsView.setRecommendVisible(true);
                    tabsView.setEnabled(true);
                }else{
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Results go straight into the fragment's fields from the worker thread; the UI thread
         * reads them in onProgressUpdate and onPostExecute. The episode request needs the dts flag
         * from the detail response, so the order matters. Cancellation is checked only after the
         * detail request.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                {
                    movie = dataProxy.getMovieDetail(movieType,movieId, hasProductAccess);
                    if(isCancelled()){
                        return null;
                    }
                    if(movie!=null){
                        boolean isDTS = movie.dts==1;
                        if(movie.price>0){
                            // Authority is requested only when a current user exists, and the
                            // device MAC address from DeviceUtils is sent with it.
                            User user = AccountManager.getInstance().getCurrentUser();
                            if(user!=null){
                                String macAddress = DeviceUtils.getMacAddress(getActivity());
                                productAuthority = dataProxy.getMovieCharge(movie.productId, user, macAddress);
                             }
                        }
                        publishProgress();
                        episodeList = dataProxy.getMovieEpisodes(movieType, movieId, hasProductAccess, isDTS);
                        recommendResponse = dataProxy.getMovieRecommendData(movieId);
                        commentInfo = dataProxy.getMovieCommentData(movieId, 1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }
    
    /**
     * cancel(true) may interrupt the worker thread. A cancelled AsyncTask gets onCancelled instead
     * of onPostExecute, and the isCancelled checks also drop progress delivered after the cancel.
     */
    public void cancelLoadTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }
    
    /**
     * Called from onProgressUpdate and showContent; besides the intro it sets the normalized title
     * and gives the header both the movie and the current authority.
     */
    private void showMovieInfo() {
        if (movie != null) {
            emptyView.setVisibility(View.GONE);
            bindMovieInfo();
            
            setTitle(StringUtils.normalize(movie.title));
            
            
            headerFragment.setMovie(movie);
            headerFragment.refreshAuthority(productAuthority);
        }
    }
    
    /**
     * Only movieType 1 makes the intro view visible here; for other types its inflated default
     * visibility stands.
     */
    private void showIntroView() {
        if (movieType == 1) {
            introView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Requires a non-null episodeList with a non-null episodes array, because it iterates the
     * array. Each call marks download state, replaces the adapter and then highlights the last
     * played episode.
     */
    private void setupEpisodes(){
        headerFragment.setEpisodeList(episodeList);
        for (Episode e : episodeList.episodes) {
            e.isDownloaded = DownloadUtils.findFinishedTask(e, 0) != null;
        }
        episodeAdapter = new EpisodeAdapter(getActivity(), movieType, episodeList, false);
        episodeAdapter.setListener(episodeClickListener);
        updateSelectedEpisode();
    }
    
    /**
     * Shows only the headers and the intro footer: the no-comment footer is removed first if any
     * footer exists, and the adapter and scroll listener are cleared.
     */
    private void showIntroFooter() {
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(introView, null, false);
        } else if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(noCommentView);
            listView.addFooterView(introView, null, false);
        }
        listView.setAdapter(null);
        listView.setOnScrollListener(null);
    }
    
    /**
     * Removes both possible footers and shows the episode adapter; the scroll listener is cleared
     * because episodes do not page.
     */
    private void showEpisodeList() {
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(introView);
            listView.removeFooterView(noCommentView);
        }
        tabsView.setEpisodeListVisible(true);
        listView.setAdapter(episodeAdapter);
        listView.setOnScrollListener(null);
    }
    
    /**
     * Handles every play request. A nonzero pb_vivo shows a tip dialog and stops. A paid movie
     * that is not chargeable, meaning authority is granted, plays from an episode list merged with
     * that authority. A finished download plays from its local file; otherwise PlaybackState
     * starts at the episode with position 0 and the player is launched with the referer argument.
     */
    private final EpisodeAdapter.OnEpisodeClickListener episodeClickListener = new EpisodeAdapter.OnEpisodeClickListener() {
        
        @Override
        public void onEpisodeSelected(Episode episode) {
            if(movie!=null && movie.pb_vivo!=0){
                Context context = getActivity();
                DialogUtils.showDialog(context, context.getString(R.string.tip),
                        context.getString(R.string.tip_copyright_Illegal), null);
                return;
            }
            EpisodeList list = episodeList;
            if(!isChargeable() && movie.price>0){
                list = AuthorityMerger.mergeProductAuthority(productAuthority, episodeList);
            }
            if (list == null || episode == null) {
                showToast("无法播放此视频", 1);
            } else {
                TaskInfo task = DownloadUtils.findFinishedTask(episode, 0);
                if (task != null) {
                    String title = DownloadUtils.stripFileIdPrefix(task.fileName);
                    String filePath = MediaServerManager.getInstance().getPathForTask(task);
                    LocalVideoTabFragment.startPlayer(getActivity(), movie.dts, title, filePath, "104",""+movie.id,""+episode.index);
                } else {
                    PlaybackState.start(list, episode.index, 0,isChargeable(),movie.price>0);
                    
                    String referer = getArguments().getString("referer");
                    
                    PlayerLauncher launcher = PlayerLauncher.getInstance();
                    launcher.launch(getActivity(), referer,movie.dts);

                    
                }
                // Marks the header as played on both the local and online paths, which
                // refreshDownloadState later reads for the play-record tip.
                headerFragment.setPlayed(true);
            }
        }
    };
    
    /**
     * The header's play button plays like an episode tap.
     */
    @Override
    public void onEpisodeSelected(Episode episode) {
        episodeClickListener.onEpisodeSelected(episode);
    }
    
    /**
     * The price is cast to int before comparing, so a price of 0.5 becomes 0 and is not
     * chargeable. A paid movie is also not chargeable when the authority grants code 0; every
     * other case returns true.
     */
    private boolean isChargeable(){
        if((int)movie.price<=0){
            return false;
        }else{
            if(productAuthority!=null
                    && productAuthority.isAutroity(0)){
                return false;
            }
        }
        return true;
    }
    /**
     * The dialog is built once and reused on later calls. It is not cancelable, so the user must
     * pick retry, which reloads through startLoading, or cancel, which presses back on the
     * activity.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showRetryDialog(){
        if(authorFailDialog==null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.Theme_KankanDialog);
            builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startLoading();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().onBackPressed();
                }
            });
            authorFailDialog = builder.create();
        }
        authorFailDialog.setCancelable(false);
        authorFailDialog.setTitle("提示");
        authorFailDialog.setMessage(getResources().getString(R.string.tips_author_faild));
        authorFailDialog.show();
    }
    
    /**
     * The first call reads arguments, builds views and starts the load. Later calls, when the
     * fragment instance is kept but its view is new, rebuild the views and either redraw from the
     * stored data, show the touch-to-retry empty view when there is no network, or load again.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if(firstLoad){
            readArguments();
            initViews();
            showIntroView();
            firstLoad=false;
            loadTask = new LoadMovieTask();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                loadTask.execute();
            } else {
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }else{
            initViews();
            if(episodeList!=null && movie!=null){
                showContent();
                setupEpisodes();
                if(episodeList.episodes!=null && episodeList.episodes.length>1){
                    showEpisodeList();
                }else{
                    showIntroFooter();
                    tabsView.setEpisodeListVisible(false);
                }
                if(recommendResponse!=null && recommendResponse.total_count>0)
                    tabsView.setRecommendVisible(true);
            }else{
                setTitle(movieTitle);
                if(!NetworkUtil.isNetworkAvailable(getActivity())){
                    emptyView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                }else{
                    loadTask = new LoadMovieTask();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        loadTask.execute();
                    } else {
                        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
    }
    
    /**
     * dataProxy is obtained here so it is set before onActivityCreated starts the task that uses
     * it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dataProxy = DataProxy.getInstance();
    }
    
    /**
     * Works on the action bar's custom view: the edit icon is always hidden and the download
     * shortcut is shown only when DeviceUtils reports NEON support. Any exception, such as a
     * missing custom view, is printed and the menu is still created.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            setTitle(movieTitle);
            
            ImageView downloadImage = (ImageView) getActivity().getActionBar().getCustomView().findViewById(R.id.download_video);
            View editImage=getActivity().getActionBar().getCustomView().findViewById(R.id.download_video_edit);
            editImage.setVisibility(View.GONE);
            if (DeviceUtils.supportsNeon()) {
                downloadImage.setVisibility(View.VISIBLE);
                downloadImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFragment(DownloadedVideoFragment.class,null);
                    }
                });
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelLoadTask();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Item id 99 opens the downloaded-videos page, like the download shortcut in the
            // action bar.
            case 99:
                openFragment(DownloadedVideoFragment.class, null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        // Shows the action bar again if it was hidden, then refreshes download flags, since
        // downloads can finish while this page is not in front.
        super.onResume();
        if(!getSherlockActivity().getActionBar().isShowing())
            getSherlockActivity().getActionBar().show();
        refreshDownloadState();
    }
    
    /**
     * onScroll marks the end when the last visible row is the last item; for example first 10, 5
     * visible and total 15 gives true.
     */
    private AbsListView.OnScrollListener commentScrollListener = new AbsListView.OnScrollListener() {
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem + visibleItemCount == totalItemCount) {  
                isAtListEnd = true;  
            }  
            else {  
                isAtListEnd = false; 
            } 
        }
        
        // Does nothing while a request is out. The loading indicator shows only at the end, with
        // pages left and a position change. A page is requested when the last row is visible and
        // differs from last time; for example with 3 pages, reaching the end at page 1 loads page
        // 2, while at page 3 the counter goes to 4, is reset to 3 and a toast says the end is
        // reached, unless there is only one page.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(!commentLoadReady)
                return;
            final int maxPage = commentPager.getPageCount();
            int newLastVisiblePosition = view.getLastVisiblePosition();
            if(isAtListEnd && commentPage<maxPage && lastVisiblePosition!=newLastVisiblePosition){
                commentLoadingView.setVisibility(View.VISIBLE);
            }else{
                commentLoadingView.setVisibility(View.GONE);
            }
            LOG.debug("lastVisiblePosition={},newLastVisiblePosition={}",lastVisiblePosition,newLastVisiblePosition);
            if ((view.getCount() - 1) == newLastVisiblePosition && lastVisiblePosition!=newLastVisiblePosition) {
                ++commentPage;
                if(commentPage<=maxPage){
                    commentLoadReady = false;
                    commentPager.loadPage(commentPage);
                }else{
                    commentPage = maxPage;
                    if(commentPage!=1){
                        showToast(getResources().getString(
                             R.string.channel_has_reached_end), Toast.LENGTH_SHORT);
                    }
                }
            }  
            lastVisiblePosition=newLastVisiblePosition;
        }
    };
    
    /**
     * Built with the default constructor, so it runs on the looper of the thread that creates the
     * fragment. Both outcomes hide the indicator and re-enable paging; what 0 appends the page and
     * moves the selection past the last visible row.
     */
    Handler commentHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            commentLoadingView.setVisibility(View.GONE);
            commentLoadReady = true;
            switch(msg.what){
            case 0://refresh
                CommentInfo commentInfo = (CommentInfo)msg.obj;
                commentAdapter.addComments(commentInfo.weibo);
                commentAdapter.notifyDataSetChanged();
                listView.setSelection(listView.getLastVisiblePosition()+1);
                break;
            case 1:
                // On error the counter steps back, so the next time the end is reached the same
                // page is requested again.
                --commentPage;
                Toast.makeText(getActivity(), "加载出错，请重试", Toast.LENGTH_SHORT).show();
                break;
            default:break;
            }
        }
    };
}
