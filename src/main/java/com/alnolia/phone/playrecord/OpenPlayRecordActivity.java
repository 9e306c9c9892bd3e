package com.alnolia.phone.playrecord;

import android.os.Bundle;

import com.alnolia.phone.BaseActivity;

/**
 * 会把播放记录页面当成一个Fragment填充到Activity中<br>
 */
public class OpenPlayRecordActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the same fragment as PlayRecordActivity, but without its custom action bar or
        // Back-key handling.
        showFragment(PlayRecordFragment.class);
    }
}
