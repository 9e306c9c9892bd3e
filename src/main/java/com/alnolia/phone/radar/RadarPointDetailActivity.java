/*
 * Shows RadarPointDetailFragment as its content once the base activity's own onCreate has run.
 */
package com.alnolia.phone.radar;

import android.os.Bundle;

import com.alnolia.phone.BaseActivity;

public class RadarPointDetailActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(RadarPointDetailFragment.class);
	}
}
