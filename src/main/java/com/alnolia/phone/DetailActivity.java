/*
 * Hosts the movie detail screen: on creation it shows the detail fragment through the base
 * activity. The action bar is replaced with a custom view whose back button pops the fragment back
 * stack, or finishes the activity when the stack is empty. The back key is first offered to a
 * downloaded-video fragment in the content frame, so it can leave edit mode instead of closing the
 * screen.
 */
package com.alnolia.phone;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.alnolia.phone.detail.MovieDetailFragment;
import com.alnolia.phone.local.DownloadedVideoFragment;
import com.xunlei.kankan.vivo.R;

public class DetailActivity extends BaseActivity {
	private View actionBarView = null;

	android.view.View.OnClickListener backClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 0) {
				fm.popBackStack();
			} else {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(MovieDetailFragment.class);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		ActionBar bar = this.getActionBar();
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        // The custom view is inflated once and reused each time the menu is rebuilt, so the back
        // listener is attached only once.
        if (actionBarView == null) {
        	actionBarView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        	actionBarView.findViewById(R.id.actionbar_back).setOnClickListener(backClickListener);
        }	 
        // MATCH_PARENT params let the custom view take the whole action bar. The display options
        // then show only the custom view.
        bar.setCustomView(actionBarView, params);
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setDisplayShowCustomEnabled(true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Fragment fragment = getSupportFragmentManager()
					.findFragmentById(R.id.content_frame);
			// Back is consumed only when a downloaded-video fragment is in edit mode. Every other
			// case falls through to the default key handling.
			if (fragment instanceof DownloadedVideoFragment) {
				DownloadedVideoFragment localVideoFragment = (DownloadedVideoFragment) fragment;
				if (localVideoFragment.isEditing()) {
					localVideoFragment.cancelEditMode();
					return true;
				} else {
					return super.onKeyDown(keyCode, event);
				}
			} else
				return super.onKeyDown(keyCode, event);
		} else
			return super.onKeyDown(keyCode, event);
	}

}
