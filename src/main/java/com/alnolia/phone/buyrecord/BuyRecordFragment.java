/*
 * Shows the signed-in user's purchase records, switching between loading, error, empty, VIP-tips
 * and list views. onCreate builds the adapter, onCreateView binds the layout and listeners, and
 * onActivityCreated starts a LoadOrdersTask when an account is logged in. The retry touch and the
 * refresh menu item start it again. The task reports through loadCallback, which picks the state
 * to show and fills the adapter with titled movies. Only one task is tracked: each new load
 * cancels the previous one, and onDestroy cancels the last.
 */
package com.alnolia.phone.buyrecord;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.alnolia.log.Logger;
import com.alnolia.phone.BaseFragment2;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.OrderList;
import com.alnolia.phone.user.AccountManager;
import com.xunlei.kankan.vivo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BuyRecordFragment extends BaseFragment2 {
    
    private static final Logger logger = Logger.getLogger(BuyRecordFragment.class);

    /**
     * Keys into stateViews; showState makes the view under the matching key visible and hides the
     * others.
     */
    private static final int VIEW_LOADING = 1;
    private static final int VIEW_NETWORK_ERROR = 2;
    private static final int VIEW_LIST = 3;
    private static final int VIEW_EMPTY = 4;
    private static final int VIEW_VIP_TIPS = 5;
    /**
     * Has no entry in stateViews, so showing it hides every mapped view and shows none.
     */
    private static final int VIEW_NOT_LOGIN = 6;

    /**
     * Menu item id that onOptionsItemSelected treats as a reload request.
     */
    private static final int MAIN_ITEM_BUY_RECORD_REFRESH = 102;

    private ListView listView;
    private View loadingView;
    private View networkErrorView;
    private View noRecordView;
    private View vipTipsView;
    
    private SparseArray<View> stateViews;
    
    private BuyRecordAdapter adapter;
    private LoadOrdersTask loadTask;

    private LoadOrdersTask.LoadCallback loadCallback = new LoadOrdersTask.LoadCallback() {

        @Override
        public void onLoadStarted() {
            showState(VIEW_LOADING);
        }

        @Override
        public void onLoadCompleted(OrderList orders) {
            logger.debug("load buy record completed.");
            
            // Null orders and a null items array both show the network error view. VIP accounts
            // get the tips view instead of a list.
            if (orders != null) {
                if (orders.isVip) {
                    showState(VIEW_VIP_TIPS);
                } else {
                    if (orders.items != null) {
                        // Movies with a null or empty title are dropped. If none remain, the empty
                        // view is shown and the adapter keeps its previous rows.
                        List<Movie> titled = new ArrayList<Movie>();
                        for (Movie movie : Arrays.asList(orders.items)) {
                            if (!TextUtils.isEmpty(movie.title)) {
                                titled.add(movie);
                            }
                        }
                        if (titled.size() > 0) {
                            adapter.replaceMovies(titled);
                            showState(VIEW_LIST);
                        } else {
                            showState(VIEW_EMPTY);
                        }
                    } else {
                        showState(VIEW_NETWORK_ERROR);
                    }
                }
            } else {
                showState(VIEW_NETWORK_ERROR);
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Movie movie = (position < adapter.getCount()) ? (Movie) adapter.getItem(position) : null;
            final int currentTime = (int) (System.currentTimeMillis() / 1000);
            // Opens the detail screen only when the sale time has passed and the movie is not
            // marked out of sale (expiresTime >= 0), so expired purchases still open. A movie
            // marked out of sale gets a toast, and a not-yet-on-sale movie does nothing.
            if (movie != null && movie.saleTime - currentTime <= 0 && movie.expiresTime >= 0) {
                Bundle data = new Bundle();
                data.putInt("id", movie.id);
                data.putInt("type", movie.type);
                data.putString("title", movie.title);
                data.putInt("productId", movie.productId);
                // Fixed referer value sent along with the movie's id, type, title and product id.
                data.putString("referer", "103");

                openActivity(DetailActivity.class, data);
            } else if (movie.expiresTime < 0) {
                showToast(getString(R.string.out_of_sale), Toast.LENGTH_SHORT);
            }
        }
    };

    private View.OnTouchListener retryTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 如果处于登录状态，则尝试加载。
            if (AccountManager.getInstance().isLoggedIn()) { 
                // onTouch fires for each touch event, so one tap, with its down and up events, can
                // start more than one load. Each new load cancels the one before it.
                loadRecords();
            } else {
                showState(VIEW_NOT_LOGIN);
            }
            // Consumes the event so the rest of the touch sequence keeps arriving here.
            return true;
        }
    };
    
    private void bindViews(View root) {
        listView = (ListView) root.findViewById(R.id.lv_buy_record);
        loadingView = root.findViewById(R.id.iv_loading);
        networkErrorView = root.findViewById(R.id.layout_network_error);
        noRecordView = root.findViewById(R.id.iv_no_buy_record);
        vipTipsView = root.findViewById(R.id.iv_vip_tips);
        
        // Must run after the fields above are assigned, because createStateViews reads them.
        stateViews = createStateViews();
    }
    
    /**
     * Visibility is set only when it differs; non-matching views become GONE, not INVISIBLE.
     */
    private void showState(int state) {
        for(int i = 0; i < stateViews.size(); ++i) {
            final int viewKey = stateViews.keyAt(i);
            final View view = stateViews.get(viewKey);
            
            if(viewKey == state) {
                if(view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if(view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    private void initAdapter() {
        // Created in onCreate, before onCreateView hands it to the ListView in bindListeners.
        adapter = new BuyRecordAdapter(getActivity(), new ArrayList<Movie>());
    }

    private SparseArray<View> createStateViews() {
        SparseArray<View> viewArr = new SparseArray<View>();
        viewArr.put(VIEW_LOADING, loadingView);
        viewArr.put(VIEW_NETWORK_ERROR, networkErrorView);
        viewArr.put(VIEW_LIST, listView);
        viewArr.put(VIEW_EMPTY, noRecordView);
        viewArr.put(VIEW_VIP_TIPS, vipTipsView);
        return viewArr;
    }

    private void bindListeners() {
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        
        networkErrorView.setOnTouchListener(retryTouchListener);
    }

    private void loadRecords() {
        // Cancelling first keeps a single task in flight. A cancelled task never reaches the
        // callback, because deliverResult checks isCancelled.
        cancelLoad();
    
        logger.debug("load buy record.");
        
        loadTask = new LoadOrdersTask(loadCallback);
        // Needs a current user, and every caller checks isLoggedIn first; the user's id is the
        // task's only parameter.
        loadTask.execute(AccountManager.getInstance().getCurrentUser().id);
    }

    public void cancelLoad() {
        if (loadTask != null) {
            // cancel(true) may interrupt the background fetch; clearing the field makes a later
            // cancelLoad do nothing.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When no one is logged in, nothing loads and the state views keep the visibility the
        // layout gives them.
        if (AccountManager.getInstance().isLoggedIn()) {
            loadRecords();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_buy_record, container, false);
        bindViews(layout);
        bindListeners();
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelLoad();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == MAIN_ITEM_BUY_RECORD_REFRESH) {
            if (AccountManager.getInstance().isLoggedIn()) {
                loadRecords();
            }
            // The refresh item counts as handled even when no one is logged in and nothing loads.
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
