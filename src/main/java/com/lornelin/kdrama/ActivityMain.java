/*
 * Launch activity that decides, from two server payloads, whether the app may open its home
 * screen. onCreate checks the network, then sends a first request whose answer acts as a version
 * stamp; only when the stamp differs from the cached one does it fetch the full payload and cache
 * both, and any failure falls back to the cached payload. handleConfig parses that payload and
 * either shows a maintenance or update dialog or repeats the same two-step fetch under different
 * keys. That second fetch ends in openHome, which forwards an optional category id to ActivityHome
 * and closes this screen. The dialogs' try-again buttons call recreate(), which reruns the whole
 * sequence from onCreate.
 */
package com.lornelin.kdrama;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.my.MyNetworkRequest;
import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.StringKeys;
import com.lornelin.kdrama.utilities.StyledAlertDialog;

import org.json.JSONObject;

import java.util.HashMap;

public class ActivityMain extends ActivityController
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try
        {
            // A cached token that is not empty and not "1" is passed on to registerDeviceToken. If
            // readCache returned null, length() would throw, and the empty catch would skip
            // registration without stopping startup.
            String token = AppUtils.getInstance().readCache(this, "token");
            if(token.length() > 0 && !token.equals("1"))
            {
                AppUtils.getInstance().registerDeviceToken(this, token);
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            // check network
            if (!AppUtils.getInstance().isNetworkConnected(this))
            {
                (new StyledAlertDialog(this, getString(R.string.no_internet_title), getString(R.string.no_internet_msg), getString(R.string.try_again), getString(R.string.close) ,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // recreate() rebuilds the activity, so onCreate runs again and
                                // re-checks the connection.
                                recreate();
                            }
                        } ,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                finish();
                            }
                        })).show();
                // Returning here skips all network requests while offline; the dialog's buttons
                // are the only way forward.
                return;
            }
            // GET SETTINGS
            try
            {
                final HashMap<String, String> params = new HashMap<>();
                // The value at keys[10] goes into the request params and also ends the version
                // cache key, so the version stamp and stored payload belong to this request.
                params.put(StringKeys.keys[9], StringKeys.keys[10]);
                String url = StringKeys.keys[0] + StringKeys.keys[1] + StringKeys.keys[3] + StringKeys.keys[7];
                final String cacheName = StringKeys.keys[0] + StringKeys.keys[1] + StringKeys.keys[3] + StringKeys.keys[10];
                // The payload's cache key is the hash of the version key's string, so the two
                // entries never collide. For example, "ab".hashCode() is 97*31+98 = 3105, giving
                // the key "3105"; a negative hash gives a key starting with "-".
                final String cacheUrl = String.valueOf(cacheName.hashCode());
                MyNetworkRequest.getInstance().makeStringRequest(this, url, null, params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response)
                    {
                        // Process only if OK
                        if (response != null && !response.equals("-1"))
                        {
                            // Fetch the data only when the version differs from the cached one
                            if(!response.equals(AppUtils.getInstance().readCache(ActivityMain.this, cacheName)))
                            {
                                String url = StringKeys.keys[0] + StringKeys.keys[1] + StringKeys.keys[3] + StringKeys.keys[8];
                                // Second step: the same params go to a different endpoint, and the
                                // version string just received is passed as the third argument,
                                // where the first request passes null.
                                MyNetworkRequest.getInstance().makeStringRequest(ActivityMain.this, url, response, params, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String result) {
                                        // Process only if OK
                                        if (result != null && !result.equals("null") && result.length() > 0)
                                        {
                                            // The version is written only after a usable payload
                                            // arrives. If this fetch fails, the old version stays
                                            // cached, so the next launch sees a mismatch and
                                            // retries the fetch.
                                            AppUtils.getInstance().writeCache(ActivityMain.this, cacheName, response);
                                            AppUtils.getInstance().writeCache(ActivityMain.this, cacheUrl, result);
                                            // The cache is written before handleConfig runs, so a
                                            // later fallback read finds this payload.
                                            handleConfig(result);
                                        }
                                        // failure case
                                        else
                                        {
                                            // An empty or "null" body is treated like a network
                                            // error, and the last stored payload is used instead.
                                            handleConfig(AppUtils.getInstance().readCache(ActivityMain.this, cacheUrl));
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        handleConfig(AppUtils.getInstance().readCache(ActivityMain.this, cacheUrl));
                                    }
                                }, false);
                            }
                            else
                            {
                                // The version matches the cached one, so the stored payload is
                                // reused without a second request.
                                handleConfig(AppUtils.getInstance().readCache(ActivityMain.this, cacheUrl));
                            }
                        }
                        // A failed answer falls back to the stored payload, as a failed request does.
                        else
                        {
                            handleConfig(AppUtils.getInstance().readCache(ActivityMain.this, cacheUrl));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        handleConfig(AppUtils.getInstance().readCache(ActivityMain.this, cacheUrl));
                    }
                }, false);
            }
            catch (Exception e)
            {
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Acts on the first payload. It expects a JSON object with four string fields, read through
     * keys[11] to keys[14]. A missing field or an unparsable version number throws, and the outer
     * catch ends the method with no dialog and no navigation.
     */
    final void handleConfig(String data)
    {
        try
        {
            // show failure dialog
            if (data == null || data.length() <= 0)
            {
                final String cacheName = StringKeys.keys[0] + StringKeys.keys[1] + StringKeys.keys[3] + StringKeys.keys[10];
                // Clearing the cached version means the next attempt cannot match it, so try-again
                // always forces a fresh payload fetch rather than reusing the missing one.
                AppUtils.getInstance().writeCache(ActivityMain.this, cacheName, "");
                (new StyledAlertDialog(ActivityMain.this, getString(R.string.error), getString(R.string.error_msg), getString(R.string.try_again), getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                recreate();
                            }
                        } ,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                AppUtils.getInstance().finishWithFade(ActivityMain.this);
                            }
                        })).show();
                return;
            }
            // JSONObject.getString throws JSONException when a key is absent, so every field below
            // is required even if its branch is not taken.
            JSONObject mainObject = new JSONObject(data);
            String current = mainObject.getString(StringKeys.keys[11]);
            String newVersion = mainObject.getString(StringKeys.keys[12]);
            String isMaintenance = mainObject.getString(StringKeys.keys[13]);
            final String forceUpdate = mainObject.getString(StringKeys.keys[14]);

            // Only the exact string "1" means maintenance; any other value lets startup go on.
            if(isMaintenance.equals("1"))
            {
                (new StyledAlertDialog(this, getString(R.string.maintenance_title), getString(R.string.maintenance_msg), getString(R.string.try_again),
                        getString(R.string.close) , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        recreate();
                    }
                } , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        AppUtils.getInstance().finishWithFade(ActivityMain.this);
                    }
                })).show();
                return;
            }

            // The field at keys[11] must be a whole number. It is compared with the installed
            // version code, so with "12" from the server and version code 11 installed, the update
            // dialog appears.
            int serverVersion = Integer.parseInt(current);
            if(serverVersion > AppUtils.getInstance().getVersionCode(this))
            {
                // With forced updates ("1") the second button reads "close"; with any other value
                // it reads "not now".
                String negative = forceUpdate.equals("1") ? getString(R.string.close) : getString(R.string.not_now);
                (new StyledAlertDialog(this, getString(R.string.update_title), String.format(getString(R.string.update_msg), newVersion), getString(R.string.update), negative , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // open the store page of this app
                        Context context = ActivityMain.this;
                        String packageName = getPackageName();
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setPackage("com.android.vending");
                            // FLAG_ACTIVITY_NEW_TASK lets the store open in its own task, because
                            // this activity finishes right after.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("market://details?id=" + packageName));
                            context.startActivity(intent);
                        }
                        catch (Exception e)
                        {
                        }
                        // The activity finishes whether or not the store opened, so the user
                        // cannot get past this dialog into the app.
                        AppUtils.getInstance().finishWithFade(ActivityMain.this);
                    }
                } , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only "0" lets the user skip the update and go to ActivityHome with no
                        // extras. "1" or any other value just closes the app, and the second
                        // payload is never fetched.
                        if(forceUpdate.equals("0"))
                        {
                            AppUtils.getInstance().startActivityWithExtras(ActivityMain.this, ActivityHome.class, null);
                        }
                        dialogInterface.dismiss();
                        AppUtils.getInstance().finishWithFade(ActivityMain.this);
                    }
                })).show();
                return;
            }
            // GET SETTINGS DETAILS
            try
            {
                // Second fetch, same two-step pattern as in onCreate but keyed by keys[15], so its
                // version and payload are cached apart from the first pair.
                final HashMap<String, String> params = new HashMap<>();
                params.put(StringKeys.keys[9], StringKeys.keys[15]);
                String url = StringKeys.keys[0] + StringKeys.keys[1] + StringKeys.keys[3] + StringKeys.keys[7];
                final String cacheName = StringKeys.keys[0] + StringKeys.keys[1] + StringKeys.keys[3] + StringKeys.keys[15];
                final String cacheUrl = String.valueOf(cacheName.hashCode());
                MyNetworkRequest.getInstance().makeStringRequest(this, url, null, params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response)
                    {
                        // Process only if OK
                        if (response != null && !response.equals("-1"))
                        {
                            // Fetch the data only when the version differs from the cached one
                            if(!response.equals(AppUtils.getInstance().readCache(ActivityMain.this, cacheName)))
                            {
                                String url = StringKeys.keys[0] + StringKeys.keys[1] + StringKeys.keys[3] + StringKeys.keys[8];
                                MyNetworkRequest.getInstance().makeStringRequest(ActivityMain.this, url, response, params, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String result) {
                                        // Process only if OK
                                        if (result != null && !result.equals("null") && result.length() > 0)
                                        {
                                            // As before, the version is stored only with a valid
                                            // payload, so a failed fetch is retried on the next
                                            // launch.
                                            AppUtils.getInstance().writeCache(ActivityMain.this, cacheName, response);
                                            AppUtils.getInstance().writeCache(ActivityMain.this, cacheUrl, result);
                                            // Success and every failure path all call openHome. An
                                            // empty result there shows the error dialog, so at
                                            // least one earlier successful fetch is needed for the
                                            // app to start offline from this step.
                                            openHome(result);
                                        }
                                        // failure case
                                        else
                                        {
                                            openHome(AppUtils.getInstance().readCache(ActivityMain.this, cacheUrl));
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        openHome(AppUtils.getInstance().readCache(ActivityMain.this, cacheUrl));
                                    }
                                }, false);
                            }
                            else
                            {
                                openHome(AppUtils.getInstance().readCache(ActivityMain.this, cacheUrl));
                            }
                        }
                        // A failed answer falls back to the stored payload, as a failed request does.
                        else
                        {
                            openHome(AppUtils.getInstance().readCache(ActivityMain.this, cacheUrl));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        openHome(AppUtils.getInstance().readCache(ActivityMain.this, cacheUrl));
                    }
                }, false);
            }
            catch (Exception e)
            {
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Final step: data is checked only for being present; its content is never read. An empty
     * value means neither the network nor the cache gave a payload.
     */
    final void openHome(String data)
    {
        try
        {
            // show failure dialog
            if (data == null || data.length() <= 0)
            {
                final String cacheName = StringKeys.keys[0] + StringKeys.keys[1] + StringKeys.keys[3] + StringKeys.keys[15];
                // Clears the second version stamp so try-again fetches this payload again instead
                // of trusting the cache.
                AppUtils.getInstance().writeCache(ActivityMain.this, cacheName, "");
                (new StyledAlertDialog(ActivityMain.this, getString(R.string.error), getString(R.string.error_msg), getString(R.string.try_again), getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                recreate();
                            }
                        } ,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                AppUtils.getInstance().finishWithFade(ActivityMain.this);
                            }
                        })).show();
                return;
            }
            // Start home

            // checking extras
            int categoryId = 0;
            Intent intent = getIntent();
            // The category id arrives as an int extra under keys[53], and 0 doubles as "absent"
            // because it is getIntExtra's default here.
            if (intent != null && intent.hasExtra(StringKeys.keys[53]))
            {
                categoryId = intent.getIntExtra(StringKeys.keys[53], 0);
            }
            final HashMap<String, String> extras = new HashMap<>();
            if(categoryId != 0)
            {
                // The id is sent on as a String, so ActivityHome receives it under the same key
                // but in text form. If the id is 0, the map stays empty and no extra is sent.
                extras.put(StringKeys.keys[53], String.valueOf(categoryId));
            }
            AppUtils.getInstance().startActivityWithExtras(this, ActivityHome.class, extras);
            // Finishing right after starting ActivityHome keeps this launch screen off the back
            // stack.
            AppUtils.getInstance().finishWithFade(ActivityMain.this);
        }
        catch (Exception e)
        {
        }
    }

}
