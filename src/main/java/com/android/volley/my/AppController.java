/*
 * Application subclass that holds the single Volley request queue and an ImageLoader whose bitmap
 * cache lives on disk. onCreate publishes the instance through getInstance, and the queue and
 * loader are built lazily on first use, so callers need the application to exist first. Cache
 * lookups read files named by the cache key from the external cache directory, falling back to the
 * internal one. Fresh bitmaps are written back to the same place by saveImage.
 */
package com.android.volley.my;

import android.annotation.TargetApi;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class AppController extends Application {

    private final String TAG = AppController.class.getSimpleName();
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private static AppController mInstance;

    /**
     * Returns null on a miss or on any decode failure, OutOfMemoryError included, and the
     * ImageLoader then treats the lookup as a miss and fetches from the network. When the file is
     * in neither directory, files sharing the key's text before its first "-" are removed from
     * both.
     */
    private Bitmap getImage(String key) {
        Bitmap b = null;
        try {
            File file = new File(getExternalCacheDir(), key);
            if (!file.exists()) {
                file = new File(getCacheDir(), key);
            }
            if (file.exists()) {
                b = BitmapFactory.decodeFile(file.getAbsolutePath());
            } else {
                MyFunctionVolley.getInstance().delectOldFiles(getExternalCacheDir(), key);
                MyFunctionVolley.getInstance().delectOldFiles(getCacheDir(), key);
            }
        } catch (Exception | OutOfMemoryError e) {
        }
        return b;
    }

    /**
     * Null until onCreate has run.
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    /**
     * Keeps nothing in memory: each lookup decodes a file and each put compresses one to disk.
     */
    private class LruBitmapCache implements ImageLoader.ImageCache {

        @Override
        public Bitmap getBitmap(String key) {
            return getImage(key);
        }

        @Override
        public void putBitmap(String key, Bitmap value) {
            saveImage(value, key);
        }

    }

    /**
     * Writes at quality 100 into getCacheDirectory, which uses the same external-then-internal
     * order that getImage reads. Failures are swallowed, so a bitmap that fails to save is simply
     * fetched again next time.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void saveImage(Bitmap bm, String key) {
        try {
            File file = new File(MyFunctionVolley.getInstance().getCacheDirectory(this), key);
            FileOutputStream fileOutputStream;
            fileOutputStream = new FileOutputStream(file);
            Bitmap.CompressFormat compress;
            if (Build.VERSION.SDK_INT < 14) {
                compress = key.toLowerCase(Locale.US).endsWith((".png").hashCode() + "") ? Bitmap.CompressFormat.PNG
                        : Bitmap.CompressFormat.JPEG;
            } else
                compress = Bitmap.CompressFormat.WEBP;
            try {
                bm.compress(compress, 100, fileOutputStream);
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception | OutOfMemoryError e) {
        }
    }

    /**
     * Built once from the application context, so the queue holds no Activity.
     */
    protected RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    protected <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);

        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) cancels these
        // requests too.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        getRequestQueue().add(req);
    }

    protected void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    protected ImageLoader getImageLoader() {
        // Ensures mRequestQueue is non-null before the field is passed directly below.
        getRequestQueue();

        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(this.mRequestQueue, new LruBitmapCache());
        }

        return this.mImageLoader;
    }
}
