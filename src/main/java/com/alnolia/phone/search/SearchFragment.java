/*
 * Runs the search screen. It hands its input box, result list, clear icon and search button to
 * searchController, then shows one of five state views as searches start, fail or return. Results
 * arrive through resultCallback and are filtered to movies of type 1 whose joined director list is
 * non-empty. They are then bound into a SearchResultAdapter, which onCreate creates before
 * onActivityCreated looks up the views. Tapping a result opens DetailActivity with the movie's
 * keys, unless the movie has a price and DeviceUtils.supportsNeon() is false; then a reusable
 * notice dialog appears. Touching the network-error view runs the current search key again.
 */
package com.alnolia.phone.search;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.alnolia.log.Logger;
import com.alnolia.phone.BaseFragment;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.search.SearchController.SearchStateListener;
import com.alnolia.phone.search.SearchResultTask.SearchResultListener;
import com.alnolia.phone.util.DeviceUtils;
import com.alnolia.util.StringUtils;
import com.xunlei.kankan.vivo.R;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements
		SearchStateListener, OnClickListener {

	private static final Logger logger = Logger.getLogger(SearchFragment.class);

	private SearchResultAdapter adapter;

	private ListView resultList;

	private View noResultView;
	private ProgressBar loadingBar;
	private View networkErrorView;
	private View noRecordView;

	private SparseArray<View> stateViews;
	private EditText searchInput;
	private ImageView clearButton;
	private Button searchButton;
	private AlertDialog dialog;

	/**
	 * Keeps a movie only when its type is 1 and its directors join to a non-empty string, in the
	 * input order, and leaves the input list unchanged. For example, three movies of types 1, 2
	 * and 1, where the second type-1 movie has no directors, give a one-element list.
	 */
	private List<Movie> filterMovies(List<Movie> movies) {
		List<Movie> kept = new ArrayList<Movie>();
		for (Movie movie : movies) {
			boolean dropped = movie.type != 1
					|| StringUtils.isEmpty((StringUtils.join(movie.directors)));
			if (!dropped) {
				kept.add(movie);
			}
		}
		return kept;
	}

	/**
	 * Shows the view registered under the given state and sets every other registered view to
	 * GONE, so an unknown state hides all five. Visibility is only written when it differs from
	 * the wanted value.
	 */
	private void showState(int state) {
		for (int index = 0; index < stateViews.size(); index++) {
			int key = stateViews.keyAt(index);
			View view = stateViews.get(key);

			if (key == state) {
				if (view.getVisibility() != View.VISIBLE) {
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (view.getVisibility() == View.VISIBLE) {
					view.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Runs from onCreate, so the adapter exists before initViews or any result callback uses it.
	 * It starts with an empty list that setMovies fills later.
	 */
	private void initAdapter() {
		adapter = new SearchResultAdapter(getActivity(),
				new ArrayList<Movie>());
		adapter.setImageLoader(getImageLoader(R.drawable.common_movie_place_holder));
	}

	/**
	 * Uses getView(), so it only works once onCreateView has returned the layout, which is why
	 * onActivityCreated calls it.
	 */
	private void initViews() {
		resultList = (ListView) getView().findViewById(R.id.lv_search);
		noResultView = getView().findViewById(R.id.search_no_result);
		loadingBar = (ProgressBar) getView().findViewById(
				R.id.search_loading_progress);
		networkErrorView = getView().findViewById(R.id.search_network_wrong);
		networkErrorView.setOnTouchListener(refreshTouchListener);

		noRecordView = getView().findViewById(R.id.search_no_record);
		searchInput = (EditText) getView().findViewById(R.id.search_input);
		clearButton = (ImageView) getView().findViewById(R.id.search_clear_btn);
		clearButton.setOnClickListener(this);
		searchButton = (Button) getView().findViewById(R.id.search_btn);
		searchButton.setOnClickListener(this);

		// Must follow the lookups above, because createStateViews stores whatever the view fields
		// hold at that moment.
		stateViews = createStateViews();

		// 设置标题.
		setTitle("搜索");

		searchController.setEditText(searchInput);
		searchController.setListView(resultList);
		searchController.setClearIcon(clearButton);
		searchController.setSearchButton(searchButton);
		searchController.setResultListener(resultCallback);
		searchController.setStateListener(this);
		// Called last, so the controller already has every view and both listeners when it first
		// shows the stored records.
		searchController.showSearchRecords();
	}

	// keys: 1 loading, 2 network error, 3 results, 4 no result, 5 no record
	private SparseArray<View> createStateViews() {
		SparseArray<View> views = new SparseArray<View>();

		views.put(1, loadingBar);
		views.put(2, networkErrorView);
		views.put(3, resultList);
		views.put(4, noResultView);
		views.put(5, noRecordView);

		return views;
	}

	private final SearchResultListener resultCallback = new SearchResultListener() {

		@Override
		public void onSearchStart() {

			showState(1);
			// Results count as not loaded while a request runs; only a non-empty filtered result
			// sets this back to true.
			searchController.setResultsLoaded(false);
		}

		@Override
		public void onSearchError(int code) {
			showState(2);
		}

		@Override
		public void onSearchResult(List<Movie> movies) {
			// A null list is treated as a failure (state 2). An empty list, or one where
			// filterMovies drops every movie, shows the no-result view (state 4).
			if (movies != null) {
				if (movies.size() > 0) {
					List<Movie> results = filterMovies(movies);

					if (results.size() > 0) {
						// Highlights with the controller's search key, and falls back to the raw
						// input text when that key is empty.
						if (StringUtils.isEmpty(searchController.getSearchKey())) {
							adapter.setSearchKey(searchController.getInputText());
						} else {
							adapter.setSearchKey(searchController.getSearchKey());
						}

						adapter.setMovies(results);

						resultList.setAdapter(adapter);
						resultList.setOnItemClickListener(itemClickListener);
						showState(3);
						searchController.setResultsLoaded(true);
					} else {

						logger.debug("movie not found.");
						showState(4);
					}
				} else {
					showState(4);
				}
			} else {
				logger.debug("load search result failed.");
				showState(2);
			}
			// Runs for every outcome, including failures, so the keyboard is hidden whenever a
			// response arrives.
			DeviceUtils.hideSoftInput(getActivity());
		}
	};

	private final OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> list, View item, int position,
				long id) {
			// A position past the adapter's items gives null, and the tap then does nothing.
			Movie movie = position < adapter.getCount() ? (Movie) adapter
					.getItem(position) : null;

			if (movie != null) {
				// A movie priced above zero opens only when DeviceUtils.supportsNeon() returns
				// true; otherwise the dialog is shown and no activity starts.
				if (movie.price > 0.00d && !DeviceUtils.supportsNeon()) {
					showPayDialog();

				} else {
					// The extras carry the movie's id, type, product id and title, plus a fixed
					// referer string for DetailActivity.
					Bundle args = new Bundle();
					args.putInt("id", movie.id);
					args.putInt("type", movie.type);
					args.putInt("productId", movie.productId);
					args.putString("title", movie.title);
					args.putString("referer", "102");

					openActivity(DetailActivity.class, args);
				}
			}
		}
	};

	/**
	 * Builds the dialog once and keeps it in the field so later taps reuse it. The title and
	 * message are set again before every show.
	 */
	private void showPayDialog() {
		if (dialog == null) {
			Builder builder = new Builder(getActivity());
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
		}

		dialog.setTitle(R.string.tip);
		dialog.setMessage(getString(R.string.tips_unsurport_for_pay));
		dialog.show();
	}

	/**
	 * Runs on every touch event on the network-error view and searches again with the controller's
	 * current key. Returning false leaves the event unconsumed.
	 */
	private final OnTouchListener refreshTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			logger.debug("refresh. key={}", searchController.getSearchKey());
			searchController.search(searchController.getSearchKey());
			return false;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	@Override
	public void onActivityCreated(Bundle saved) {
		super.onActivityCreated(saved);
		initViews();
	}

	/**
	 * The clear button empties the input, marks results as not loaded and raises the keyboard. The
	 * search button searches only when the input text is non-empty.
	 */
	@Override
	public void onClick(View view) {
		if (view == clearButton) {
			searchInput.setText("");
			searchInput.requestFocus();
			searchController.setResultsLoaded(false);
			DeviceUtils.showSoftInput(getActivity(), searchInput);
		} else if (view == searchButton) {
			String key = searchController.getInputText();
			if (!TextUtils.isEmpty(key)) {
				searchController.search(key);
			}
		}
	}

	/**
	 * The controller drives the same state keys, 1 to 5, that createStateViews registers.
	 */
	@Override
	public void onStateChanged(int state) {
		showState(state);
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		initAdapter();
	}

    /**
     * The title is also set here, each time the options menu is built, in addition to initViews.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// 设置标题.
		setTitle("搜索");
		
		super.onCreateOptionsMenu(menu, inflater);
    }

}
