/*
 * Shared helpers for naming cache files and pruning old ones. getCacheKey builds names whose text
 * before the first "-" depends on the URL alone, and delectOldFiles deletes every file in a
 * directory that starts with that prefix.
 */
package com.android.volley.my;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class MyFunctionVolley {
    private static MyFunctionVolley function;

    public static MyFunctionVolley getInstance() {
        if (function == null) {
            function = new MyFunctionVolley();
        }
        return function;
    }

    /**
     * A null or unlistable directory throws inside the try and is only printed. Example: key
     * "123-#45#678" gives the prefix "123-", which removes every cached version of that URL
     * whatever its date.
     */
    public void delectOldFiles(File cacheDir, String key) {
        try {
            File[] files = cacheDir.listFiles();
            String[] parts = key.split("-");
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().startsWith(parts[0] + "-")) {
                    files[i].delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The first two hashes have their minus sign turned into '#', so the first "-" is always the
     * separator: hashes -12 and 34 give "#12-34#…". A null date hashes "####" instead. A URL
     * shorter than four characters throws StringIndexOutOfBoundsException.
     */
    public String getCacheKey(String url, String datemodified) {
        if (datemodified == null) {
            datemodified = "####";
        }
        return (url.hashCode() + "").replace("-", "#") + "-" + (datemodified.hashCode() + "").replace("-", "#") + "#" + (url.substring(url.length() - 4).toLowerCase(Locale.US).hashCode());
    }

    protected File getCacheDirectory(Context context) {
        File appCacheDir = context.getExternalCacheDir();
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }
        return appCacheDir;
    }
}
