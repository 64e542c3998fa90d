/*
 * Sends form-encoded POST requests through AppController's queue and stores response bodies as
 * files in the app's files directory, named by getCacheKey from the URL and modification date.
 * When a date is given and its file exists, the saved body is returned at once with no request.
 * Otherwise a usable response clears older files for that URL and is saved if asked. Requests are
 * tagged with the calling context's class name plus the URL, which cancelRequest rebuilds to
 * cancel them.
 */
package com.android.volley.my;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class MyNetworkRequest {
    private static MyNetworkRequest network_reques;

    public static synchronized MyNetworkRequest getInstance() {

        if (network_reques == null) {
            network_reques = new MyNetworkRequest();
        }
        return network_reques;
    }

    /**
     * Builds the charset name for both reading and writing cache files from a table of char codes,
     * so the two sides always agree.
     */
    private String getUTF8() {
        String s = "";
        int[] i = {85, 84, 70, 45, 56};
        for (int j = 0; j < i.length; j++) {

            s += (char) i[j];
        }
        return s;
    }

    /**
     * Passing the URL as cancel rebuilds the same tag that makeStringRequest uses.
     */
    public void cancelRequest(Context context, String cancel) {
        cancelRequest(context.getClass().getSimpleName() + cancel);
    }

    public void cancelRequest(String cancel) {
        // Volley matches tags by identity, so both sides use the interned string.
        AppController.getInstance().getRequestQueue().cancelAll(cancel.intern());
    }

    /**
     * Each line is trimmed and lines are joined with no separator, so the saved body loses its
     * line breaks and the whitespace at each line's ends. A missing file or any read error yields
     * "".
     */
    public String getCache(Context context, String filename) {
        try {
            File mFileTemp = new File(context.getFilesDir(), filename);
            if (mFileTemp.exists()) {
                FileInputStream fis = new FileInputStream(mFileTemp);
                InputStreamReader isr = new InputStreamReader(fis, getUTF8());
                BufferedReader bufferedReader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line.trim());
                    }
                } finally {
                    bufferedReader.close();
                    fis.close();
                }
                return sb.toString();

            }
        } catch (Exception e) {
        }
        return "";
    }

    public void makeStringRequest(final Context context, final String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final boolean auto_cached) {
        makeStringRequest(context, url, null, null, listener, errorListener, auto_cached);
    }

    public void makeStringRequest(final Context context, final String url, final String datemodified, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final boolean auto_cached) {
        makeStringRequest(context, url, datemodified, null, listener, errorListener, auto_cached);
    }

    public void makeStringRequest(final Context context, final String url, final String datemodified, final Map<String, String> params, final Response.Listener<String> listener, final Response.ErrorListener errorListener, final boolean auto_cached) {
        try {
            final String filename = MyFunctionVolley.getInstance().getCacheKey(url, datemodified);
            File mFileTemp = new File(context.getFilesDir(), filename);
            // With a null date nothing is read from disk and every call goes to the network,
            // although auto_cached still writes a file under the "####" key.
            if (mFileTemp.exists() && datemodified != null) {
                listener.onResponse(getCache(context, filename));
            } else {
                StringRequest mStringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The literal text "null" and empty bodies count as no data: they are not
                        // cached and do not clear old files, but they still reach listener.
                        if (response != null && !response.equals("null") && response.length() > 0) {
                            if (datemodified != null) {
                                // Runs before saveCache because the new file shares the URL prefix
                                // and would otherwise be deleted as well.
                                MyFunctionVolley.getInstance().delectOldFiles(context.getFilesDir(), filename);
                            }
                            if (auto_cached) {
                                saveCache(context, url, datemodified, response);
                            }
                        }
                        listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // errorListener must not be null.
                        errorListener.onErrorResponse(error);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/x-www-form-urlencoded");
                        return headers;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        // Returned as given; the shorter overloads pass null, meaning no form
                        // fields.
                        return params;
                    }
                };

                // Interned so that cancelRequest's interned string is the same object.
                AppController.getInstance().addToRequestQueue(mStringRequest, (context.getClass().getSimpleName() + url).intern());

            }

        } catch (Exception e) {
            // Errors such as a URL too short for getCacheKey end here, and neither listener is
            // called.
            e.printStackTrace();
        }
    }

    /**
     * Overwrites any file with the same key. Write failures are ignored and do not affect the
     * request's result.
     */
    public void saveCache(final Context context, final String url, final String datemodified, String str) {
        try {
            String filename = MyFunctionVolley.getInstance().getCacheKey(url, datemodified);
            File mFileTemp = new File(context.getFilesDir(), filename);
            Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mFileTemp), getUTF8()));
            try {
                output.write(str);
            } finally {
                output.close();
            }
        } catch (Exception e) {
        }
    }
}
