/*
 * Hosts the play-record list as a fragment and supplies a custom action bar with a back button and
 * an edit button, which the fragment reaches through getCustomActionBar. The edit button and the
 * Back key are routed to the fragment found in R.id.content_frame, so that fragment must be a
 * PlayRecordFragment.
 */
package com.alnolia.phone.playrecord;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.alnolia.phone.BaseActivity;
import com.xunlei.kankan.vivo.R;

/**
 * 播放记录页面<br>
 */
public class PlayRecordActivity extends BaseActivity {

    /**
     * Inflated on the first options-menu creation and reused after that; it is null until then,
     * and callers of getCustomActionBar must allow for that.
     */
    private View customActionBar = null;

    public View getCustomActionBar() {
        return customActionBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts the list fragment into the content frame, where the edit listener and onKeyDown
        // later look it up by id.
        showFragment(PlayRecordFragment.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getActionBar();
        // MATCH_PARENT in both dimensions, so the custom view fills the whole action bar.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        // This guard stops a rebuilt options menu from inflating a second bar, which would lose
        // the listeners and visibility already set on the first.
        if (customActionBar == null) {
            this.customActionBar = LayoutInflater.from(this)
                    .inflate(R.layout.custom_actionbar, null);

            customActionBar.findViewById(R.id.actionbar_back).setOnClickListener(backClickListener);

            // The download button stays hidden. The edit button also starts hidden, and the
            // fragment shows it once the list has records.
            this.customActionBar.findViewById(R.id.download_video).setVisibility(View.GONE);
            this.customActionBar.findViewById(R.id.download_video_edit).setVisibility(View.GONE);
            this.customActionBar.findViewById(R.id.download_video_edit).setOnClickListener(
                    editClickListener);
        }

        actionBar.setCustomView(this.customActionBar, lp);
        // setDisplayOptions replaces all display flags, so only the custom view is shown, with no
        // title or home icon.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);

        return super.onCreateOptionsMenu(menu);
    }

    View.OnClickListener backClickListener = new View.OnClickListener() { // 返回按钮的监听器

        @Override
        public void onClick(View v) {
            FragmentManager fm = getSupportFragmentManager();
            // Pops one fragment back-stack entry if there is one; with an empty stack the back
            // button closes the activity.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                PlayRecordActivity.this.finish();
            }
        }
    };

    View.OnClickListener editClickListener = new View.OnClickListener() { // 编辑按钮的监听器

        @Override
        public void onClick(View v) {
            PlayRecordFragment fragment = (PlayRecordFragment)PlayRecordActivity.this
                    .getSupportFragmentManager().findFragmentById(R.id.content_frame);
            fragment.enterEditMode();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            PlayRecordFragment fragment = (PlayRecordFragment)getSupportFragmentManager().findFragmentById(
                    R.id.content_frame);
            // While editing, Back only leaves edit mode and is reported as handled; otherwise the
            // default key handling runs.
            if (fragment.isEditing()) {
                fragment.exitEditMode();
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
}
