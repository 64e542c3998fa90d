/*
 * Volley error callback for the drama request that keeps a reference to the home activity, but its
 * handler changes nothing.
 */
package com.lornelin.kdrama;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class DramasErrorListener implements Response.ErrorListener {
    final ActivityHome activity;

    DramasErrorListener(ActivityHome homeactivity) {
        activity = homeactivity;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyerror) {
    }
}
