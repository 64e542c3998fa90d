/*
 * Dialog key listener that lets a back press hide ActivityController's progress while its dialog
 * shows.
 */
package com.lornelin.kdrama;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Back-key handler for progressDialog, which must be non-null. A first, non-repeated back press
 * hides progress. Returning false lets the dialog still handle the key.
 */
final class ProgressKeyListener implements DialogInterface.OnKeyListener {

    final ActivityController controller;


    ProgressKeyListener(ActivityController controller) {
        this.controller = controller;

}

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if(controller.progressDialog.isShowing()) {
            if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                controller.hideProgress();
            }
            // Once the dialog is no longer showing, every key is consumed by returning true.
            return false;
        } else
            return true;
    }
}
