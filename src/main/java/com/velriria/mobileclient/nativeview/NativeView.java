/*
 * Cordova plugin that lets JavaScript drive native UI: open an app screen by name, show or hide
 * the loading spinner, open a map or any URI in another app, and launch an installed app by
 * package. The Cordova-facing execute posts each call to the activity's UI thread. There the
 * string-based execute matches the action case-insensitively, fires the needed Intent or Spinner
 * call and returns one PluginResult, which is sent back on the caller's CallbackContext. Branches
 * that neither fail nor return early fall through to the final OK, and unknown actions get ERROR.
 */
package com.velriria.mobileclient.nativeview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.velriria.mobileclient.ActivityLogin;
import com.velriria.mobileclient.ActivityVelririaGap;
import com.velriria.mobileclient.R;
import com.velriria.mobileclient.Spinner;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeView extends CordovaPlugin {

    private final String TAG = "NativeView";

    /**
     * Returns null when the hosting activity is not an ActivityVelririaGap.
     */
    protected ActivityVelririaGap getContext() {
        if (cordova.getActivity() instanceof ActivityVelririaGap) {
            return (ActivityVelririaGap) cordova.getActivity();
        } else {
            return null;
        }
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {

        try
        {
            // Activities and the spinner are started from the UI thread. execute returns true as
            // soon as the work is posted, and the result reaches JavaScript later.
            cordova.getActivity().runOnUiThread(
                    new Runnable() {
                        public void run() {

                            PluginResult result = execute(action, args, callbackContext.getCallbackId());
                            callbackContext.sendPluginResult(result);
                        }
                    });
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error : " + e.getMessage());
            return false;
        }
    }

    public PluginResult execute(String action, JSONArray args, String callbackContext) {
        PluginResult result = null;

        if (action.equalsIgnoreCase("show")) {
            try
            {
                String viewName;
                boolean clearHistory;

                // Expects args such as [{"view": "login", "clear_history": true}]. A missing
                // "view" key throws JSONException, which becomes ERROR.
                JSONObject obj = args.getJSONObject(0);
                if(obj == null) {
                    return new PluginResult(PluginResult.Status.ERROR);
                }
                clearHistory = obj.optBoolean("clear_history", false);
                viewName = obj.getString("view");

                // For "login", GetViewByName finishes the current activity as a side effect,
                // before the new Intent is started below.
                Class<?> activity = GetViewByName(viewName);

                if (activity == null)
                {
                    return new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION);
                }

                Intent intent = new Intent(cordova.getActivity(), activity);
                if (clearHistory) {
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target activity
                    // to the front and finishes the activities above it in the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                cordova.getActivity().startActivity(intent);
            }
            catch(JSONException ex) {
                return new PluginResult(PluginResult.Status.ERROR);
            }
        }
        else if (action.equalsIgnoreCase("startSpinner")) {
            String title = null;
            // Any problem reading the title is logged and ignored, so the spinner still starts,
            // showing only the default loading text.
            try {
                JSONObject obj = args.getJSONObject(0);
                if (obj == null) {
                    title = null;
                } else {
                    title = obj.optString("title", null);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error : " + e.getMessage());
            }
            if (title != null) {
                Spinner.start(cordova.getActivity(), title, cordova.getActivity().getString(R.string.spinner_loading));
            } else {
                Spinner.start(cordova.getActivity(), cordova.getActivity().getString(R.string.spinner_loading));
            }

            return new PluginResult(PluginResult.Status.OK);
        }
        else if (action.equalsIgnoreCase("stopSpinner")) {
            Spinner.stop();

            return new PluginResult(PluginResult.Status.OK);
        }
        else if (action.equalsIgnoreCase("maps")) {
            try {
                JSONObject obj = args.getJSONObject(0);
                if (obj == null) {
                    return new PluginResult(PluginResult.Status.ERROR);
                }
                String location = obj.getString("location");
                // The same text serves as both coordinates and query. For example, location
                // "52.1,4.3" gives "geo:52.1,4.3?q=52.1,4.3". The value is not encoded.
                String uri = "geo:" + location + "?q=" + location;

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                cordova.getActivity().startActivity(intent);
            }
            catch (Exception e) {
                Log.e(TAG, "Error : " + e.getMessage());
                return new PluginResult(PluginResult.Status.ERROR);
            }

            return new PluginResult(PluginResult.Status.OK);
        }
        else if (action.equalsIgnoreCase("navigate")) {
            try {
                JSONObject obj = args.getJSONObject(0);
                if (obj == null) {
                    return new PluginResult(PluginResult.Status.ERROR);
                }
                String location = obj.getString("location");

                // The location is used as a complete URI, so its scheme decides which app opens
                // it.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(location));
                cordova.getActivity().startActivity(intent);
            }
            catch (JSONException | ActivityNotFoundException ex) {
                return new PluginResult(PluginResult.Status.ERROR);
            }
        }
        else if (action.equalsIgnoreCase("startapp")) {
            try {
                PackageManager manager = cordova.getActivity().getApplicationContext().getPackageManager();
                JSONObject obj = args.getJSONObject(0);
                if (obj == null) {
                    return new PluginResult(PluginResult.Status.ERROR);
                }
                String app = obj.getString("appPackage");

                // Returns null when the package manager finds no launch intent for that name.
                Intent i = manager.getLaunchIntentForPackage(app);

                if (i == null) {
                    // No installed package with that name: treat the value as a URI
                    i = new Intent("android.intent.action.VIEW");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Because of this fallback, "appPackage" may hold either a package name or a
                    // URI string.
                    i.setData(Uri.parse(app));
                } else {
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                }

                cordova.getActivity().startActivity(i);
            }
            catch (Exception e) {
                return new PluginResult(PluginResult.Status.ERROR);
            }
        }
        else {
            // Unknown actions get ERROR here, not INVALID_ACTION.
            return new PluginResult(PluginResult.Status.ERROR);
        }

        return new PluginResult(PluginResult.Status.OK);
    }

    /**
     * Maps a view name, case-insensitively, to an activity class. Both "home" and "login" lead to
     * ActivityLogin, but only "login" finishes the current activity first. Any other name returns
     * null, which the show branch turns into CLASS_NOT_FOUND_EXCEPTION.
     */
    private Class<?> GetViewByName(String viewName)
    {
        Class<?> activity;

        if (viewName.equalsIgnoreCase("home"))
        {
            activity = ActivityLogin.class;
        }
        else if (viewName.equalsIgnoreCase("login"))
        {
            cordova.getActivity().finish();
            activity = ActivityLogin.class;
        }
        else
        {
            activity = null;
        }

        return activity;
    }
}
