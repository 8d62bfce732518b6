/*
 * Cordova plugin that lets JavaScript read and write the application settings held by
 * VelririaApplication. Each call is queued on the Cordova thread pool, where the action name picks
 * getSetting, setSetting or pushSettings and the result goes back to the same callback. Parse
 * errors become JSON_EXCEPTION, other failures ERROR, and unknown names INVALID_ACTION.
 */
package com.velriria.mobileclient.nativesettings;

import android.util.Log;

import com.velriria.mobileclient.VelririaApplication;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova Plugin : Native Settings (Get and set settings on mobile)
 */
public class NativeSettings extends CordovaPlugin {
    private final String TAG = "NativeSettings";

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        try {
            // True is returned at once and the answer comes from the pool thread; false only when
            // queuing the work throws.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
            PluginResult result = NativeSettings.this.execute(action, args, callbackContext.getCallbackId());
                callbackContext.sendPluginResult(result);
                }
            });
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error : " + e.getMessage());
            return false;
        }
    }

    public PluginResult execute(String action, JSONArray args, String callbackId) {
        try {

            // Names are matched without regard to case, so GETSETTING also selects getSetting.
            if (action.equalsIgnoreCase("getSetting")) {
                return getSetting(args);
            } else if (action.equalsIgnoreCase("setSetting")) {
                return setSetting(args);
            } else if (action.equalsIgnoreCase("pushSettings")) {
                return pushSettings(args);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            return new PluginResult(PluginResult.Status.JSON_EXCEPTION);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return new PluginResult(PluginResult.Status.ERROR);
        }

        return new PluginResult(PluginResult.Status.INVALID_ACTION);
    }

    /**
     * Expects args[0] to be an object with a name key, or JSONException follows. An unknown name
     * yields ERROR with the not-found message in the value field, so callers must check the status
     * before reading value.
     */
    private PluginResult getSetting(JSONArray args) throws JSONException {
        JSONObject res = new JSONObject();
        String name = args.getJSONObject(0).getString("name");
        if (VelririaApplication.hasSetting(name)) {
            res.put("value", VelririaApplication.getSetting(name));
            return new PluginResult(PluginResult.Status.OK, res);
        } else {
            res.put("value", "Setting '" + name + "' not found!");
            return new PluginResult(PluginResult.Status.ERROR, res);
        }
    }


    private PluginResult setSetting(JSONArray args) throws JSONException {
        JSONObject options = args.getJSONObject(0);
        String name = options.getString("name");
        String value = options.getString("value");
        // getString throws for a missing name or value; an empty name gives INVALID_ACTION and
        // leaves the settings unchanged.
        if (name != null && value != null && !name.isEmpty()) {
            VelririaApplication.setSetting(name, value);
            return new PluginResult(PluginResult.Status.OK);
        }
        return new PluginResult(PluginResult.Status.INVALID_ACTION);
    }

    /**
     * Writes each key of args[0] as a string setting; a null args array skips all writes but still
     * returns OK.
     */
    private PluginResult pushSettings(JSONArray args) throws JSONException, Exception {
        Log.d(TAG, "NativeSettings.pushSettings called");
        if (args != null) {
            JSONObject settings = args.getJSONObject(0);

            Log.i(TAG, settings.length() + " settings are pushed from Javascript to native");

            Iterator<?> keys = settings.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                VelririaApplication.setSetting(key, settings.getString(key));
            }
            // reload the external settings
            VelririaApplication.loadExternalSettings();
        }
        return new PluginResult(PluginResult.Status.OK);
    }
}
