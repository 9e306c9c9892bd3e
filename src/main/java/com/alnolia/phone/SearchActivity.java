/*
 * Hosts SearchFragment under a custom action bar whose back button hides the soft keyboard and
 * then pops the fragment back stack, finishing the activity once the stack is empty. onCreate
 * shows the fragment and sets the bar background; onCreateOptionsMenu installs the custom view on
 * the platform action bar each time the menu is built.
 */
package com.alnolia.phone;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.alnolia.log.Logger;
import com.alnolia.phone.search.SearchFragment;
import com.alnolia.phone.util.DeviceUtils;
import com.xunlei.kankan.vivo.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SearchActivity extends BaseActivity {

    
    private static final Logger LOG = Logger.getLogger(SearchActivity.class);// 日志 标识
    private View actionBarView = null;

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DeviceUtils.hideSoftInput(SearchActivity.this);
            FragmentManager manager = getSupportFragmentManager();
            // With one or more entries Back steps to the previous fragment; with zero it leaves
            // the activity.
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            } else {
                finish();
            }
        }
    };
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(SearchFragment.class);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));
	}
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		
		// This is the platform ActionBar (API 11+), not the Sherlock one, which is why the class
		// is marked @TargetApi(Build.VERSION_CODES.HONEYCOMB).
		ActionBar actionBar = getActionBar();
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        // The view is inflated and its back listener attached only once; later menu builds reuse
        // the same view, so the button keeps a single listener.
        if (actionBarView == null) {
            actionBarView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
            View backButton = actionBarView.findViewById(R.id.actionbar_back);
            backButton.setOnClickListener(backClickListener);
        }
        actionBar.setCustomView(actionBarView, layout);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
    
		return super.onCreateOptionsMenu(menu);
	}
}
