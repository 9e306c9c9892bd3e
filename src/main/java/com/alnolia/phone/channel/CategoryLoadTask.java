/*
 * Fetches a Category off the UI thread by passing the first execute argument to the DataProxy
 * singleton. It then hands the result to the listener on the UI thread, unless the task was
 * cancelled first.
 */
package com.alnolia.phone.channel;

import android.os.AsyncTask;

import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.DataProxy;

/**
 * 频道中类别加载的线程类
 * 
 */
public class CategoryLoadTask extends AsyncTask<String, Integer, Category> {

	private CategoryListener listener;

	public CategoryLoadTask(CategoryListener listener) {
		this.listener = listener;
	}

	@Override
	protected Category doInBackground(String... params) {
		return loadCategory(params);
	}

	@Override
	protected void onPostExecute(Category result) {
		notifyCategoryLoaded(result);
	}

	protected Category loadCategory(String... params) {
		// Needs at least one argument; any extra arguments are ignored.
		return DataProxy.getInstance().getCategory(params[0]);
	}

	protected void notifyCategoryLoaded(Category data) {
		if (isCancelled()) {
			return;
		}

		listener.onCategoryLoaded(data);
	}

	public interface CategoryListener {

		void onCategoryLoaded(Category data);
	}
}
