/*
 * Fetches the first page of movies for one key through DataProxy off the main thread, and reports
 * to the listener on the main thread. onSearchStart runs before the fetch. Afterwards exactly one
 * of onSearchResult or onSearchError is called, unless the task was cancelled or has no listener.
 */
package com.alnolia.phone.search;

import android.os.AsyncTask;

import com.alnolia.log.Logger;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.MovieList;
import com.alnolia.util.StringUtils;

import java.util.Arrays;
import java.util.List;

class SearchResultTask extends AsyncTask<Void, Void, Void> {
	
	private static final Logger logger = Logger.getLogger(SearchResultTask.class);
	
	private String key;
	private List<Movie> results;
	
	// 0: success, 1: request failed, 2: no data
	private int errorCode;
	
	private SearchResultListener listener;
	
	public static interface SearchResultListener {
		
		void onSearchStart();
		
		void onSearchResult(List<Movie> result);
		
		void onSearchError(int errorCode);
		
	}
	
	public SearchResultTask(String key, SearchResultListener listener) {
		// Only checked when Java assertions are enabled.
		assert !StringUtils.isEmpty(key);
		
		logger.debug("key={}", key);
		
		this.key = key;
		this.listener = listener;
		
		errorCode = 0;
	}
	
	protected Void fetchMovies(Void... param) {
		try {
			MovieList movies = DataProxy.getInstance().getMovies(key, 1);
			if(movies == null) {
				errorCode = 2;
			} else {
				// If items is null, Arrays.asList throws, and the catch below reports code 1.
				results = Arrays.asList(movies.items);
			}
		} catch(Exception e) {
			logger.warn("load search result failed. err={}", e);
			errorCode = 1;
		}
		return null;
	}
	
	protected void deliverResult(Void p) {
		// Cancelled tasks report nothing.
		if (!isCancelled() && listener != null) {
			if (errorCode == 0) {
				listener.onSearchResult(results);
			} else {
				listener.onSearchError(errorCode);
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		return fetchMovies(params);
	}

	@Override
	protected void onPostExecute(Void p) {
		deliverResult(p);
	}

	@Override
	protected void onPreExecute() {
		if(listener != null) {
			listener.onSearchStart();
		}
	}

}
