/*
 * Opens straight onto the search screen by showing the search fragment through the base activity's
 * showFragment.
 */
package com.alnolia.phone;

import android.os.Bundle;

import com.alnolia.log.Logger;
import com.alnolia.phone.search.SearchFragment;

public class OpenSearchActivity extends BaseActivity {
	private static final Logger LOG = Logger
			.getLogger(OpenSearchActivity.class);

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(SearchFragment.class);
	}
}
