/*
 * Volley callback that passes a JSON array reply, with the query given at construction, to the
 * home activity's showResults, unless the activity has set ignoreResponses.
 */
package com.lornelin.kdrama;

import com.android.volley.Response;

import org.json.JSONArray;

final class DramasResponseListener implements Response.Listener<JSONArray> {
    final ActivityHome activity;
    final String query;

    DramasResponseListener(ActivityHome homeactivity, String query) {
        activity = homeactivity;
        this.query = query;
    }

    @Override
    public final void onResponse(JSONArray jsonarray) {
        try {
            // While the flag is set, the array is dropped. Any exception from showResults is
            // swallowed.
            if (activity.ignoreResponses) {
                return;
            }
            activity.showResults(jsonarray, query);
        } catch (Exception exception) {
        }
    }

}
