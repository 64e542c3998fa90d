/*
 * Sends a plain-text share intent through the system chooser, reached through a lazily made shared
 * instance.
 */
package com.lornelin.kdrama.utilities;

import android.content.Context;
import android.content.Intent;

/**
 * Shares a line of text through the system chooser.
 */
public final class ShareHelper {

    private static ShareHelper instance;

    public static ShareHelper getInstance() {
        // Created on the first call and reused after that. shareText keeps no state in it.
        if (instance == null)
            instance = new ShareHelper();
        return instance;
    }

    public void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, null));
    }
}
