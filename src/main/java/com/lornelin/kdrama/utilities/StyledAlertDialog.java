/*
 * Builds an AlertDialog with a title, message and two buttons, and gives its text the app font.
 * The constructor sets up the dialog and styles the buttons when it appears. show() must run after
 * construction: it blocks dismissal, shows the dialog, then restyles the title and message and
 * hides the title divider.
 */
package com.lornelin.kdrama.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.TextView;

import com.lornelin.kdrama.R;

public final class StyledAlertDialog {
    AlertDialog dialog;
    Typeface typeface;
    private Context context;

    public StyledAlertDialog(Context context, String title, String message,
                             final String positiveButtom, final String negativeButton,
                             DialogInterface.OnClickListener positiveListener,
                             DialogInterface.OnClickListener negativeListener) {
        this.context = context;

        // Loaded once and shared by the buttons, title and message.
        typeface = ResourcesCompat.getFont(context, R.font.font_en);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        dialog = builder.setPositiveButton(positiveButtom, positiveListener).create();
        // The builder keeps the positive button, so this second create() gives a dialog with both
        // buttons and replaces the first one.
        dialog = builder.setNegativeButton(negativeButton, negativeListener).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // A button is styled only when its label was given.
                if (positiveButtom != null)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(typeface);
                if (negativeButton != null)
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(typeface);
            }
        });
    }

    public void show() {
        try {
            // Back presses and outside touches cannot dismiss the dialog, so it closes only
            // through a button listener.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // The title and message views exist only after show(), so they are looked up here by
            // platform id.
            int alertTitleId = context.getResources().getIdentifier
                    ("alertTitle", "id", "android");
            TextView alertTitle = dialog.findViewById(alertTitleId);
            // If the title view is not found, this throws, and the message and divider are left as
            // they are.
            alertTitle.setTypeface(typeface);
            TextView messageText = dialog.findViewById(android.R.id.message);
            messageText.setTypeface(typeface);

            int dividerId = context.getResources().getIdentifier
                    ("titleDivider", "id", "android");
            View divider = dialog.findViewById(dividerId);
            // The divider may be absent, so it is hidden only when found.
            if (divider != null)
                divider.setVisibility(View.GONE);

        } catch (Exception e) {
        }
    }
}
