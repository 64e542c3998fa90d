/*
 * Sets up the settings screen: a toolbar with a close icon, the app version, a notification
 * switch, and three rows that open the about screen, an email chooser or a store search. The
 * switch and its row both write StringKeys.enabled and call AppUtils.saveSettings on each change.
 * onCreate sets up each part in its own try block, so a missing view disables only that part, and
 * bindClickListener gives the three rows one shared listener that picks its action by the clicked
 * view's id.
 */
package com.lornelin.kdrama;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.StringKeys;

public class ActivitySetting extends ActivityController {
    /**
     * Bind click listener to a select layout
     *
     * @param layout Linear layout.
     */
    private void bindClickListener(View layout) {
        try {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // One listener serves all three rows by switching on the clicked view's id;
                    // any other id does nothing.
                    switch (view.getId()) {
                        case R.id.linear_about:
                            // The about screen is started with no extras.
                            AppUtils.getInstance().startActivityWithExtras(
                                    ActivitySetting.this, ActivityAbout.class, null);
                            break;

                        case R.id.linear_feedback: {
                            Context context = ActivitySetting.this;
                            String subject = getString(R.string.mail_subject);
                            try {
                                // ACTION_SENDTO with a mailto URI offers only apps that handle
                                // mailto links; the recipient comes from R.string.email, and the
                                // body starts empty.
                                Intent intent = new Intent(Intent.ACTION_SENDTO,
                                        Uri.fromParts("mailto", context.getString(R.string.email), null));
                                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                intent.putExtra(Intent.EXTRA_TEXT, "");
                                context.startActivity(Intent.createChooser(intent, "Send mail..."));
                            } catch (Exception e) {
                                // Any exception while building or starting the mail intent is
                                // reported with this toast.
                                Toast.makeText(context, "There are no email clients installed.",
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }

                        case R.id.linear_more: {
                            Context context = ActivitySetting.this;
                            try {
                                Uri uri = Uri.parse("https://play.google.com/store/search?q=pub%3ASample%20Apps&c=apps");
                                // The store search opens in whichever app handles ACTION_VIEW for
                                // that URI; a failure is ignored.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            } catch (Exception e) {
                            }
                            break;
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        try {
            Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
            // Installing the toolbar as the action bar is what makes getSupportActionBar return it
            // below.
            setSupportActionBar(mToolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The up button is shown with the close icon in place of the default arrow.
                actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close);
            }

            TextView textView = (TextView) findViewById(R.id.tv_title);
            textView.setText(R.string.settings);
        } catch (Exception e) {
        }

        // Set version
        try {
            TextView tvVersion = (TextView) findViewById(R.id.tv_version);
            // The version name from AppUtils fills the placeholder in the kdrama_for_android
            // string.
            tvVersion.setText(getString(R.string.kdrama_for_android,
                    AppUtils.getInstance().getVersionName(this)));
        } catch (Exception e) {
        }

        // Set notification settings
        try {
            final Switch notificationSwitch = (Switch) findViewById(R.id.switch_notification);
            // The switch starts from the in-memory StringKeys.enabled value.
            notificationSwitch.setChecked(StringKeys.enabled);
            try {
                notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Each change of the switch copies its new state into StringKeys.enabled
                        // and then calls saveSettings with this activity.
                        if (compoundButton.getId() == R.id.switch_notification)
                            StringKeys.enabled = isChecked;
                        AppUtils.getInstance().saveSettings(ActivitySetting.this);
                    }
                });
            } catch (Exception e) {
            }
            try {
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_notification);
                try {
                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // setChecked fires the switch's own listener, which already stores the
                            // value and saves; the lines below then store the same value and save
                            // a second time.
                            notificationSwitch.setChecked(!notificationSwitch.isChecked());

                            if (view.getId() == R.id.linear_notification)
                                StringKeys.enabled = notificationSwitch.isChecked();

                            AppUtils.getInstance().saveSettings(ActivitySetting.this);
                        }
                    });
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        // Bind click listeners
        try {
            // Each row gets the same dispatching listener. If a row's view is missing,
            // bindClickListener's own try block absorbs the error and the remaining rows are still
            // bound.
            bindClickListener(findViewById(R.id.linear_about));
            bindClickListener(findViewById(R.id.linear_feedback));
            bindClickListener(findViewById(R.id.linear_more));
        } catch (Exception e) {
        }
    }
}
