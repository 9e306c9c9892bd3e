/*
 * Entry point for VIEW links to a movie. It parses type, id, product id and title from the link
 * and stores them as extras on its own intent. It shows the movie detail fragment only when the id
 * and type extras are present, and finishes otherwise. A menu item leads to the main screen.
 */
package com.alnolia.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.detail.MovieDetailFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenDetailActivity extends BaseActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null) {
				String data = uri.getSchemeSpecificPart();
				if (data != null) {
					Pattern pattern = Pattern
							.compile("\\/movies\\/(\\d+)\\/(\\d+)\\/(\\d+)\\/(.+)");
					Matcher matcher = pattern.matcher(data);
					if (matcher.find()) {
						try {
							int type = Integer.parseInt(matcher.group(1));
							int id = Integer.parseInt(matcher.group(2));
							int productId = Integer.parseInt(matcher
									.group(3));
							String title = matcher.group(4);

							intent.putExtra("type", type);
							intent.putExtra("id", id);
							intent.putExtra("productId", productId);
							intent.putExtra("title", title);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// The extras may also come straight from an intent that is not a VIEW link, so this check
		// does not depend on the parsing above.
		if (intent.hasExtra("id")
				&& intent.hasExtra("type")) {
			showFragment(MovieDetailFragment.class);
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(0, 100, 0, "更多影视").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Item 100 opens the main screen and closes this one, so Back does not return here.
		case 100:
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
