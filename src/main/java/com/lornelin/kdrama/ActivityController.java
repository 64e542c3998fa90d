/*
 * Base activity for the screens: it holds an optional progress dialog and layout, and sends both
 * back and the toolbar's up button to AppUtils.finishWithFade. showProgress creates the dialog
 * once and reuses it on later calls, and hideProgress hides whichever progress views exist.
 */
package com.lornelin.kdrama;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lornelin.kdrama.utilities.AppUtils;

@SuppressLint("Registered")
public class ActivityController extends AppCompatActivity {

	Dialog progressDialog;
	/**
	 * Hidden by hideProgress when set; showProgress does not use it.
	 */
	RelativeLayout progressLayout;

	/**
	 * Shows progressDialog (a ProgressBar, created on first use); back hides it.
	 */
	public final void showProgress() {
		try {
			if (progressDialog == null) {
				progressDialog = new Dialog(this);
				progressDialog.setContentView(new ProgressBar(this));
			}
			// The key listener is set again on every call, including when the dialog is reused.
			progressDialog.setOnKeyListener(new ProgressKeyListener(this));
			progressDialog.show();
		} catch (Exception e) {
		}
	}

	public final void hideProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (progressLayout != null) {
				progressLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppUtils.getInstance().finishWithFade(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up in the toolbar ends the activity through finishWithFade, as back does, and returns
		// true so that the event is handled here.
		if (id == android.R.id.home) {
			AppUtils.getInstance().finishWithFade(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
