/*
 * Runs a search box built from an EditText, a clear icon, a search button and a ListView. The list
 * shows either saved search history with a clear-history footer, or server suggestions for the
 * typed text. Callers must set the list view, state listener, clear icon and button before text
 * changes arrive, and setEditText installs the listeners. Typing flows from SearchTextWatcher to
 * queryListener to loadSearchTips, and a SuggestionLoadTask then fills the list. Submitting, or
 * clicking an item, calls search, which saves the key and starts a SearchResultTask. stateListener
 * receives 3 whenever the list content is replaced and 5 when history is empty.
 */
package com.alnolia.phone.search;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.alnolia.log.Logger;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Suggestion;
import com.alnolia.phone.data.SuggestionInfo;
import com.xunlei.kankan.vivo.R;

import java.util.ArrayList;
import java.util.List;

public class SearchController {
	private static final Logger logger = Logger.getLogger(SearchController.class);
	
	
	private Context context;
	
	private MenuItem searchMenuItem;
	
	private EditText searchEditText;
	private ImageView clearIcon;
	private Button searchButton;
	
	private SearchResultTask.SearchResultListener resultListener;
	
	private SearchTipsCursorAdapter recordAdapter;
	private SearchSuggestionAdapter suggestionAdapter;
	
	/**
	 * Last key a result task was started for. Together with resultsLoaded, it decides whether
	 * search fetches again.
	 */
	private String searchKey;
	
	private ListView listView;
	
	/**
	 * Keyword handed to the adapters for highlighting. It is set from raw typed text and again
	 * from each finished suggestion task.
	 */
	private String currentKey;
	private SuggestionLoadTask tipsTask;
	private SearchResultTask resultTask;
	/**
	 * Trimmed length of the previous text, used to detect the change from non-empty to empty.
	 */
	private int lastTextLength;
	
	private SearchHistory history;
	
	private SearchStateListener stateListener;
	
	private View recordFooter;
	
	/**
	 * Set from outside through setResultsLoaded, and cleared by every text change.
	 */
	private boolean resultsLoaded;
	
	/**
	 * Set just before a programmatic setText so the watcher skips one suggestion load.
	 */
	private boolean ignoreTextChange = false;
	
	public SearchController(Context context) {
		logger.debug("construction.");
		this.context = context;
		history = new SearchHistory(this.context);
		// An empty cursor with only an _id column gives recordAdapter a cursor before any history
		// is shown.
		MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id" });
		recordAdapter = createRecordAdapter(matrixCursor);
		searchKey = "";
		lastTextLength = 0;
		resultsLoaded = false;
	}
	
	
	public static interface SearchStateListener {
		
		void onStateChanged(int status);
		
	}
	
	private SearchTipsCursorAdapter createRecordAdapter(Cursor cursor) {
		return new SearchTipsCursorAdapter(context, 
				R.layout.search_tip_item, cursor);
	}
	
	private void showCursor(Cursor cursor, boolean isNoData, boolean isRecord) {
		logger.warn("Cursor={}, isNoData={}, isRecord={}", cursor, isNoData, isRecord);
		// A null cursor becomes an empty one, so the list shows the adapter's empty state rather
		// than failing.
		if (cursor == null) {
			cursor = new MatrixCursor(new String[] { "_id" });
		}
		logger.debug("CURSOR:" +cursor);
		recordAdapter = createRecordAdapter(cursor);
		logger.debug("recordAdapter:" +recordAdapter);
		recordAdapter.setNoData(isNoData);
		recordAdapter.setKeyword(currentKey);
		listView.setAdapter(recordAdapter);
		// this is called when tip item is clicked
		listView.setOnItemClickListener(itemClickListener);
		stateListener.onStateChanged(3);
		logger.debug("count:" +recordAdapter.getCount());
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadSearchTips(String key) {
		logger.debug("load search tips. key={}, tipsTask={}", key, tipsTask);
		// The previous tips task is cancelled so a slower, older request cannot replace newer
		// suggestions.
		cancelTipsTask();
		logger.debug("tipsTask:" +tipsTask);
		tipsTask = new SuggestionLoadTask();
		// From Honeycomb on, execute runs tasks serially, so the thread pool is named explicitly
		// to keep suggestions from queuing behind other tasks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			tipsTask.execute(key);
		} else {
			tipsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, key);
		}
	}
	
	private void setupListeners() {

		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Focusing an empty box shows the history list.
					if (TextUtils.isEmpty(getInputText())) {
						showSearchRecords();
					}
				}
			}

		});
		
		searchEditText.addTextChangedListener(new SearchTextWatcher());
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Only the IME search action with non-empty trimmed text starts a search.
				// Returning false lets default editor handling continue.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String key = getInputText();
					
					if (!TextUtils.isEmpty(key)) {
						search(key);
					}
				}
				return false;
			}
		});
	}
	
	private void showEmptySuggestions() {
		showCursor(null, false, false);
	}
	
	private void cancelTipsTask() {
		if (tipsTask != null) {
			logger.debug("cancel search tips.");
			tipsTask.cancel(true);
			tipsTask = null;
		}
		
	}
	
	
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View listItemView, int position, long itemId) {
			
			String text = "";
			// Empty input means the list is showing history, so position indexes the record
			// cursor. Otherwise it indexes the suggestion list.
			if (TextUtils.isEmpty(getInputText())) {
				logger.debug("suggestion clicked. position={}", position);
				if (!recordAdapter.isNoData()) {
					Cursor cursor = (Cursor) recordAdapter.getItem(position);
					text = cursor.getString(cursor.getColumnIndex("record"));
				}
				
			} else {
				text = suggestionAdapter.getSuggestions().get(position).title;
			}
			// The flag must be set before setText, because setText triggers afterTextChanged
			// synchronously.
			ignoreTextChange =true;
			searchEditText.setText(text);
			searchEditText.setSelection(TextUtils.isEmpty(text) ? 0 : text.length());
			search(text);
		}
	};
	
	
	
	private void removeRecordFooter() {
		// Assumes recordFooter is the only footer this list ever gets.
		if (listView.getFooterViewsCount() > 0) {
			listView.removeFooterView(recordFooter);
		}
	}
	
	
	private View createRecordFooter() {
		LinearLayout footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		
		Button clearRecordBtn = new Button(context);
		clearRecordBtn.setBackgroundResource(R.drawable.search_clear_record_btn_bg_selector);
		clearRecordBtn.setText("清空搜索记录");
		clearRecordBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves the list in the same state as the no-records branch of showSearchRecords.
				history.clearHistory();
				showEmptySuggestions();
				removeRecordFooter();
				stateListener.onStateChanged(5);
			}
		});
		clearRecordBtn.setTextSize(15);
		clearRecordBtn.setTextColor(Color.rgb(52, 52, 52));
		// Sizes and margins are raw pixels, not density-independent units.
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(621, 130);
		btnParams.topMargin = 20;
		btnParams.bottomMargin = 20;
		clearRecordBtn.setLayoutParams(btnParams);
		footer.addView(clearRecordBtn);
		return footer;
	}
	
	
	public void collapseSearchView() {
		if (searchMenuItem != null) {
			searchMenuItem.collapseActionView();
		}
	}

	
	
	// field setter	
	public void setSearchButton(Button searchButton) {
		this.searchButton = searchButton;
	}


	public void setEditText(EditText searchEditText) {
		this.searchEditText = searchEditText;
		// Each non-null call adds another text watcher, so calling this twice makes every change
		// handled twice.
		if (this.searchEditText != null) {
			
			setupListeners();
		}
	}


	public void setClearIcon(ImageView clearIcon) {
		this.clearIcon = clearIcon;
	}


	public void setListView(ListView listView) {
		this.listView = listView;
	}
	
	public void setResultListener(SearchResultTask.SearchResultListener resultListener) {
		this.resultListener = resultListener;
	}

	public void setStateListener(SearchStateListener stateListener) {
		this.stateListener = stateListener;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void search(String key) {
		logger.debug("start to load search result.");
		// Pending result and tips tasks are cancelled even when no new fetch starts.
		cancelSearch();
		cancelTipsTask();
		// Every call saves the key, including repeats of the current search.
		history.saveRecord(key);
		// Re-searching "Abc" after "abc" has loaded fetches nothing, because the comparison
		// ignores case. Any text change clears resultsLoaded, which forces a fetch.
		if (!key.equalsIgnoreCase(searchKey) || !resultsLoaded) {
			searchKey = key;
			resultTask = new SearchResultTask(key,
					resultListener);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				resultTask.execute();
			} else {
				resultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		removeRecordFooter();
	}
	
	
	public void setResultsLoaded(boolean resultsLoaded) {
		this.resultsLoaded = resultsLoaded;
	}
	
	public String getSearchKey() {
		return searchKey;
	}
	
	/**
	 * Requires setEditText to have been called.
	 */
	public String getInputText() {
		return searchEditText.getText().toString().trim();
	}
	
	public void cancelSearch() {
		if (resultTask != null) {
			resultTask.cancel(true);
			resultTask = null;
		}
	}
	
	/**
	 * Only the cursor of the current record adapter is closed.
	 */
	public void closeRecordCursor() {
		Cursor cursor = recordAdapter.getCursor();
		if (cursor != null && !cursor.isClosed()) {
			logger.debug("close adapter cursor.");
			cursor.close();
		}
	}
	
	public void showSearchRecords() {
		try {
			// A null cursor leaves the list unchanged. Any exception falls back to an empty list.
			Cursor records = history.queryHistory();
			
			if (records != null) {
				if (records.getCount() > 0) {
					logger.debug("fill dropdown list with records.");
					// The footer is created lazily once and added only when the list has no
					// footer, so repeated calls never stack it.
					if (listView.getFooterViewsCount() == 0) {
						if (recordFooter == null) {
							recordFooter = createRecordFooter();
						}
						listView.addFooterView(recordFooter);
					}
					showCursor(records, false, true);
				} else {
					logger.debug("no record exists.");
					showEmptySuggestions();
					records.close();
					stateListener.onStateChanged(5);
				}
			}
		} catch(Exception e) {
			showEmptySuggestions();
			e.printStackTrace();
		}
		
	}
	
	private class SuggestionLoadTask extends AsyncTask<String, Void, SuggestionInfo> {
		/**
		 * Written on the background thread in loadSuggestions and read in onSuggestionsLoaded on
		 * the main thread, so the result is tied to the key it was loaded for.
		 */
		String[] keywords;
		
		void setKeywords(String... keywords) {
			this.keywords = keywords;
		}
		
		@Override
		protected SuggestionInfo doInBackground(String... params) {
			return loadSuggestions(params);
		}
		
		@Override
		protected void onPostExecute(SuggestionInfo result) {
			onSuggestionsLoaded(result);
		}
		
		@Override
		protected void onPreExecute() {
			logger.debug("tips load start.");
		}
		
		protected SuggestionInfo loadSuggestions(String... params) {
			setKeywords(params);

			return DataProxy.getInstance().getSuggestions(params[0]);
		}
		
		protected void onSuggestionsLoaded(SuggestionInfo result) {
			// A cancelled task leaves the list untouched even if it finished.
			if (!isCancelled()) {
				logger.debug("tips load complete. size={}", result != null && result.items != null ? result.items.length : 0);
				currentKey = keywords[0];
				logger.debug("currentKey:" +currentKey);
				if (result != null && result.items != null && result.items.length > 0) {
					List<Suggestion> suggestions = new ArrayList<Suggestion>();
					for (Suggestion suggestion : result.items) {
						suggestions.add(suggestion);
					}
					// The adapter is created once and then reused. When no items come back, it
					// receives null suggestions.
					if (suggestionAdapter == null) {
						suggestionAdapter = new SearchSuggestionAdapter(context, suggestions);
					} else {
						suggestionAdapter.setSuggestions(suggestions);
					}
				} else {
					if (suggestionAdapter == null) {
						suggestionAdapter = new SearchSuggestionAdapter(context, null);
					} else {
						suggestionAdapter.setSuggestions(null);
					}
				}
				suggestionAdapter.setKeyword(keywords[0]);
				listView.setAdapter(suggestionAdapter);
				listView.setOnItemClickListener(itemClickListener);
				stateListener.onStateChanged(3);
			}
		}
	}
	
	class SearchTextWatcher implements TextWatcher {
		private boolean wasEmpty = true;

		@Override
		public void afterTextChanged(Editable s) {
			// 输入内容有变化，搜索结果需要重新加载
			resultsLoaded = false;

			// Emptiness here is untrimmed, so "  " shows the clear icon and enables the button.
			// queryListener trims and treats the same text as empty.
			boolean isEmpty = TextUtils.isEmpty(s.toString());

			// Views change only on transitions between empty and non-empty. wasEmpty starts true
			// to match an initially empty box.
			if (wasEmpty && !isEmpty) {
				clearIcon.setVisibility(View.VISIBLE);
				searchButton.setEnabled(true);
			} else if (!wasEmpty && isEmpty) {
				clearIcon.setVisibility(View.GONE);
				searchButton.setEnabled(false);
			}
			wasEmpty = isEmpty;
			
			if(!ignoreTextChange) {
				queryListener.onQueryTextChange(s.toString());
			} else {
				// The flag is consumed by exactly one change. Only the length is recorded, so
				// clearing the box later still shows history.
				ignoreTextChange = false;
				if (!TextUtils.isEmpty(s.toString())) {
					lastTextLength = s.toString().length();
				} else {
					lastTextLength = 0;
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
	}
	
	/**
	 * Only onQueryTextChange does work, and SearchTextWatcher calls it directly.
	 */
	private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		
		@Override
		public boolean onQueryTextSubmit(String query) {
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			logger.warn("query text changed. newText={}, searchKey={}, lastTextLength={}",
					newText, searchKey, lastTextLength);
			
			boolean isEmpty = true;
			// currentKey keeps the untrimmed text, while loading and length use the trimmed text.
			currentKey = newText;
			newText = newText.trim();
			int textLength = newText.length();
			
			if (newText != null && newText.length() > 0) {
				isEmpty = false;
			} else if (lastTextLength != 0) {
				cancelTipsTask();
				showSearchRecords();
			}
			if (!isEmpty) {
				// The list is cleared to an empty suggestion view while the new tips load.
				removeRecordFooter();
				showEmptySuggestions();
				loadSearchTips(newText);
			}
			lastTextLength = textLength;
			
			return false;
		}
	};
}
