/*
 * Loads pages of movies for a category on a background task and feeds them to a MovieListAdapter
 * in windows of pageSize. Results collect in movies and are cached per filterType, with the end
 * offset saved so a later reset can restore them without a request. The handler gets message 0 on
 * success, or message 1 with arg1 101 (empty) or 102 (failure). updateList then posts the next
 * slice to the adapter, and canUpdate blocks overlapping updates.
 */
package com.alnolia.phone.channel;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.BaseAdapter;

import com.alnolia.log.Logger;
import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.MovieList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MovieLoader {

	private MovieList loadedList;
	private BaseAdapter adapter;
	private Handler handler;
	/**
	 * startIndex and endIndex bound the slice of movies most recently handed to the adapter.
	 */
	private int startIndex;
	private int endIndex;
	private int totalCount;
	private int pageSize;
	/**
	 * When a page is partial, endIndex is rounded down to a multiple of this, so a trailing
	 * incomplete group is held back.
	 */
	private int pageStep;
	private boolean canUpdate;
	private List<Movie> movies;
	/**
	 * Each value is a copy of the whole accumulated list for that filter.
	 */
	private SparseArray<List<Movie>> movieCache; // 类型跟电影的缓存
	private SparseIntArray savedOffsets; // 类型对应的结束位置的缓存，filterType
											// 为key
	private SparseIntArray pageCounts;
	private int filterType;
	private int pageIndex;
	private LoadTask loadTask;
	private String listType;
	private boolean fromCache;
	private boolean refresh;

	private static final Logger logger = Logger.getLogger(MovieLoader.class);

	public MovieLoader(BaseAdapter adapter, String type, Handler handler) {
		this.adapter = adapter;
		this.handler = handler;

		canUpdate = false;
		movies = new ArrayList<Movie>();
		movieCache = new SparseArray<List<Movie>>();
		pageCounts = new SparseIntArray();
		savedOffsets = new SparseIntArray();
		startIndex = 0;
		endIndex = 0;
		totalCount = 0;
		pageSize = 30;
		// Defaults: a window of 30 movies, rounded to groups of 3.
		this.pageStep = 3;
		this.listType = type;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startLoad(Category category) {
		cancelLoad();
		loadTask = new LoadTask();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, execute runs tasks one at a time, so the thread pool is named
			// explicitly to keep loads parallel.
			loadTask.execute(category);
		} else {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					category);
		}
	}

	private void onMovieListLoaded(MovieList list) {
		logger.debug("load movie complete.");
		int result = 0;
		loadedList = list;
		if (loadedList != null) {
			// A response that reports zero total items but carries items is treated as one full
			// page. For example, 12 items become 12 total, 12 per page, and page 1 of 1.
			if (loadedList.totalItems == 0 && loadedList.items != null) {
				loadedList.totalItems = loadedList.items.length;
				loadedList.itemsPerPage = loadedList.totalItems;
				loadedList.pageIndex = 1;
				loadedList.totalPages = 1;
			}
			totalCount = loadedList.totalItems;
			pageCounts.put(filterType, loadedList.totalPages);
			if (loadedList.items != null) {
				List<Movie> items = Arrays.asList(loadedList.items);
				movies.addAll(items);
				List<Movie> saveList = new ArrayList<Movie>();
				saveList.addAll(movies);
				movieCache.put(filterType, saveList);
				if (loadedList.items.length == 0) {
					logger.debug("no movie.");
					// Result codes: 100 means items arrived, 101 means an empty list, and 102
					// means a null list or null items.
					result = 101;
				} else
					result = 100;
			} else {
				logger.warn("network error.");
				result = 102;
			}

		} else {
			logger.warn("network error.");
			result = 102;
		}

		if (handler != null) {
			if (result == 100) {
				handler.sendEmptyMessage(0);
			} else {
				Message msg = handler.obtainMessage(1, result, -1);
				handler.sendMessage(msg);
			}
		}
	}

	public int getTotalPages() {
		// Gives 0 for a filter that has not finished a load yet.
		return pageCounts.get(filterType);
	}

	public void setPageStep(int step) {
		this.pageStep = step;
	}

	public void load(Category category, int filterType, boolean reset,
			boolean refresh, boolean changeFilter) {
		logger.debug("start to load movies. filterType={}", filterType);
		this.filterType = filterType;
		this.refresh = refresh;
		canUpdate = true;
		if (reset) { // replace
			movies.clear();
			((MovieListAdapter) adapter).clearMovies();
			List<Movie> cacheMovies = movieCache.get(filterType);
			// The cache is used only on a plain reset; refresh or a filter change always
			// refetches.
			if (cacheMovies != null && !refresh && !changeFilter) {
				logger.debug("there are movies in cache. size={}",
						cacheMovies.size());
				// Restores how far the adapter had been filled, so updateList can re-add that same
				// prefix.
				endIndex = savedOffsets.get(filterType);
				fromCache = true;
				movies.addAll(cacheMovies);
				if (handler != null) {
					if (cacheMovies.size() > 0) {
						handler.sendEmptyMessage(0);
					} else {
						Message msg = handler.obtainMessage(1, 101, -1);
						handler.sendMessage(msg);
					}
				}
			} else {
				logger.debug("no movie in cache.");
				endIndex = 0;
				fromCache = false;
				totalCount = 0;
				if (refresh || changeFilter) {
					// Clears every filter's cache, not just the current one.
					movieCache.clear();
				}
				startLoad(category);
			}
		} else { // append
			logger.debug("load more.");
			// Appending needs pageIndex already advanced through setPageIndex, since the task
			// reads it when it runs.
			fromCache = false;
			startLoad(category);
		}
	}

	public void updateList(final String type) {
		logger.debug("update movie list.");
		final int size = movies.size();
		// Skipped while the list is empty or an earlier posted update has not yet run.
		if (size != 0 && canUpdate) {
			canUpdate = false;
			if (fromCache) {
				startIndex = 0;
			} else {
				startIndex = endIndex;
				endIndex += pageSize;
				// Example with pageSize 30 and pageStep 3 over 62 loaded movies: calls give 0-30
				// and 30-60, then 60-90 is cut to 62 - 62 % 3 = 60. If all 62 of 62 are loaded,
				// the end becomes 62.
				if (endIndex > size) {
					endIndex = size - size % pageStep;
				}
				if (size == totalCount) {
					endIndex = size;
				}
				savedOffsets.put(filterType, endIndex);
			}

			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (adapter != null && startIndex <= endIndex) {
							((MovieListAdapter) adapter).addMovies(
									movies.subList(startIndex, endIndex), type);
						}
						// Runs on the handler's thread after the slice is added, letting the next
						// update through.
						canUpdate = true;
					}
				});
			}
		} else {
			logger.debug("totalCount is 0 or hasn't finished updating list.");
		}
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setPageIndex(int index) {
		this.pageIndex = index;
	}

	public int getLastPosition() {
		int size = movies.size();
		// Example: 62 loaded of 100 gives 62 - 2 - 1 = 59; if all 100 are loaded, it gives 99.
		return size == totalCount ? totalCount - 1 : size - size % pageStep - 1;
	}

	public boolean isReady() {
		return canUpdate;
	}

	public void cancelLoad() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	private class LoadTask extends AsyncTask<Category, Void, MovieList> {
		protected MovieList loadMovies(Category... params) {
			// Throws on the background thread when the category is null or pageIndex was never set
			// above 0.
			if (params[0] != null && pageIndex > 0) {
				return DataProxy.getInstance().getMovies(params[0],
						listType, pageIndex);
			} else {
				throw new IllegalArgumentException(
						"category is null or pageIndex is out of bounds.");
			}
		}

		protected void deliverResult(MovieList result) {
			// A cancelled load never touches movies or the cache.
			if (isCancelled()) {
				return;
			}
			onMovieListLoaded(result);
		}

		@Override
		protected MovieList doInBackground(Category... params) {
			return loadMovies(params);
		}

		@Override
		protected void onPostExecute(MovieList result) {
			deliverResult(result);
		}

	}
}
