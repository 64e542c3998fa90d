/*
 * Loads remote images into ImageViews through the shared Volley ImageLoader, with an optional
 * placeholder and progress bar and a fade-in. Each setImage overload fills in defaults and ends at
 * the full version. That version registers one listener that sets the error image, hides the
 * progress bar, skips views now bound to another list position, and passes every callback on to
 * the caller's optional listener. getInstance must first be called after AppController exists,
 * because it takes the ImageLoader from there once.
 */
package com.android.volley.my;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class MyImageLoader {
    /**
     * Taken once from AppController on the first getInstance call and reused after that.
     */
    private static ImageLoader imageLoader;
    private static MyImageLoader myloader;

    public static MyImageLoader getInstance() {
        if (myloader == null) {
            myloader = new MyImageLoader();
            imageLoader = AppController.getInstance().getImageLoader();
        }
        return myloader;
    }

    /**
     * Key under which a view's list position is read. It comes from the hash of the class name, so
     * every call returns the same int.
     */
    public int getPositionTag() {
        return MyImageLoader.class.getSimpleName().hashCode();
    }

    public void setImage(ImageView imageView, String url, String datemodify) {
        // A max width and height of 0 leave the size unbounded in Volley's ImageLoader, and
        // position -1 turns off the position check.
        setImage(imageView, url, datemodify, 0, 0, -1);
    }

    public void setImage(ImageView imageView, String url, String datemodify, int maxWidth, int maxHeight, int position) {
        // Resource ids of 0 mean no placeholder and no error image.
        setImage(imageView, url, datemodify, maxWidth, maxHeight, position, 0, 0);
    }

    public void setImage(ImageView imageView, String url, String datemodify, int maxWidth, int maxHeight, int position, int imageDefault, int imageError) {
        setImage(imageView, url, datemodify, maxWidth, maxHeight, position, imageDefault, imageError, null);
    }

    public void setImage(ImageView imageView, String url, String datemodify, int maxWidth, int maxHeight, int position, int imageDefault, int imageError, ProgressBar pbLoading) {
        setImage(imageView, url, datemodify, maxWidth, maxHeight, position, imageDefault, imageError, pbLoading, null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void setImage(final ImageView imageView, String url, String datemodify, int maxWidth, int maxHeight, final int position, final int defaultimage, final int error, final ProgressBar pbLoading, final ImageLoader.ImageListener imageListener) {
        try {
            // Set before get, because a cached bitmap can be delivered synchronously inside that
            // call.
            if (defaultimage != 0) {
                imageView.setImageResource(defaultimage);
            }
            if (pbLoading != null) {
                pbLoading.setVisibility(View.VISIBLE);
            }
            imageLoader.get(url, new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError arg0) {
                    // With error set to 0 the placeholder, if any, stays in place.
                    if (error != 0) {
                        imageView.setImageResource(error);
                    }
                    if (pbLoading != null) {
                        pbLoading.setVisibility(View.GONE);
                    }
                    if (imageListener != null) {
                        imageListener.onErrorResponse(arg0);
                    }
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
                    try {
                        if (response.getBitmap() != null) {

                            boolean homeImage = true;
                            // Checked only when a tag exists and a real position was passed.
                            // Example: tag "3" with position 5 means the view now shows row 3, so
                            // this bitmap is dropped and does not overwrite it.
                            if (imageView.getTag(getPositionTag()) != null && position != -1) {

                                try {
                                    int positionTemp = Integer.parseInt(imageView.getTag(getPositionTag()).toString());
                                    if (positionTemp != position) {
                                        homeImage = false;

                                    } else {
                                        homeImage = true;
                                    }
                                } catch (Exception e) {
                                    // unreadable position tag: show the image anyway
                                }
                            }
                            if (homeImage) {
                                // ViewPropertyAnimator exists from API 12. Older versions get the
                                // same 500 ms fade from a TransitionDrawable layered over
                                // transparent.
                                if (Build.VERSION.SDK_INT >= 12) {
                                    imageView.setAlpha(0f);
                                    imageView.setImageBitmap(response.getBitmap());
                                    imageView.animate().alpha(1f).setDuration(500);
                                } else {
                                    TransitionDrawable td = new TransitionDrawable(
                                            new Drawable[]{
                                                    new ColorDrawable(Color.TRANSPARENT),
                                                    new BitmapDrawable(imageView.getContext()
                                                            .getResources(), response.getBitmap())
                                            });
                                    imageView.setImageDrawable(td);
                                    td.startTransition(500);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Volley first answers at once with no bitmap; the bar stays until the load ends.
                        if (pbLoading != null && (response.getBitmap() != null || !arg1)) {
                            pbLoading.setVisibility(View.GONE);
                        }
                        // The caller's listener also receives the immediate answer with a null
                        // bitmap, so it must handle getBitmap() returning null.
                        if (imageListener != null) {
                            imageListener.onResponse(response, arg1);
                        }
                    }
                }
            }, maxWidth, maxHeight);
        } catch (Exception e) {
            // Any exception while starting the load is dropped without calling either listener.
            return;
        }

    }

}
