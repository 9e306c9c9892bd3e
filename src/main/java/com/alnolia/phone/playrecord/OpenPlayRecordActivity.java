package com.alnolia.phone.playrecord;

import android.os.Bundle;

/**
 * 会把播放记录页面当成一个Fragment填充到Activity中<br>
 */
public class OpenPlayRecordActivity extends PlayRecordActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PlayRecordFragment casts its activity to PlayRecordActivity, so this entry point is one;
        // its onCreate shows the fragment, with the same action bar and Back-key handling.
        super.onCreate(savedInstanceState);
    }
}
