/*
 * Shows the about screen: the toolbar becomes the action bar with an up arrow and the about title,
 * and a version label is filled with the version string formatted around AppUtils' version name.
 */
package com.lornelin.kdrama;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lornelin.kdrama.utilities.AppUtils;

public class ActivityAbout extends ActivityController {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		try {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			TextView tvTitle = (TextView) findViewById(R.id.tv_title);
			tvTitle.setText(R.string.about);
		} catch (Exception e) {
		}

		// A separate try block, so a failure in the toolbar setup still lets the version label be
		// filled.
		try {
			TextView tvVersion = (TextView) findViewById(R.id.tv_version);
			// The label is optional in the layout; without it the version is not shown.
			if (tvVersion != null) {
				tvVersion.setText(getString(R.string.version, AppUtils.getInstance().getVersionName(this)));
			}
		} catch (Exception e) {
		}
	}

}
