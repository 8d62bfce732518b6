/*
 * Cordova plugin that answers JavaScript calls with device and app facts (a random UUID, the
 * installed package's version name, a stored server version, a device label) and passes wake-lock
 * acquire and release requests to VelririaApplication. The Cordova-facing execute hands each call
 * to the Cordova thread pool and returns at once. The worker then calls the string-based execute,
 * which picks a branch by case-insensitive action name, builds one PluginResult and sends it back
 * through the caller's CallbackContext. Two actions keep the JavaScript callback open with
 * NO_RESULT instead of completing it.
 */
package com.velriria.mobileclient.nativeutilities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.velriria.mobileclient.VelririaApplication;

import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeUtilities extends CordovaPlugin {
    private final String TAG = "NativeUtilities";
    /**
     * Action names as sent from JavaScript. They are compared with equalsIgnoreCase, so
     * "GETUUIDSTRING" selects the same branch as ACTION_UUID.
     */
    public static final String ACTION_UUID = "getUUIDString";
    public static final String ACTION_UPGRADE_APK = "upgradeAPK";
    public static final String ACTION_SUBSCRIBE_PROGRESS = "subscribeOnDownloadProgress";
    public static final String ACTION_ACQUIRE_WAKE_LOCK = "acquireWakeLock";
    public static final String ACTION_RELEASE_WAKE_LOCK = "releaseWakeLock";
    public static final String ACTION_GET_NATIVE_VERSION = "getNativeVersion";
    public static final String ACTION_GET_SERVER_VERSION = "getServerVersion";
    public static final String ACTION_GET_DEVICE_NAME = "getDeviceName";

    /**
     * Overwritten by each worker run with the context of the call that just finished, so it holds
     * the most recently completed caller.
     */
    private CallbackContext _callbackContext = null;
    /**
     * Holds the callback id string, not a CallbackContext, of the last subscribeOnDownloadProgress
     * call; a later subscription replaces it.
     */
    private String _callbackProgress;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {

        try
        {
            // Returning true only means the action was queued. Even an unknown action is accepted
            // here, and its INVALID_ACTION result arrives later through sendPluginResult. The
            // false path is taken only if scheduling itself throws.
            cordova.getThreadPool().execute(
                    new Runnable() {
                        public void run() {

                            PluginResult result = execute(action, args, callbackContext.getCallbackId());
                            callbackContext.sendPluginResult(result);

                            _callbackContext = callbackContext;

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

    /**
     * Returns exactly one result per call, because every branch, including the final else, assigns
     * result. Payloads are wrapped as {"value": ...} in a fresh JSONObject.
     */
    public PluginResult execute(String action, JSONArray args, String callbackContext) {
        PluginResult result = null;
        JSONObject obj = new JSONObject();

        if (action.equalsIgnoreCase(ACTION_UUID)) {
            try {
                obj.put( "value", getUUID());
                result = new PluginResult(PluginResult.Status.OK, obj);
            }
            catch(org.json.JSONException ex) {
                result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
            } catch (Resources.NotFoundException ex) {
                try {
                    obj.put( "value", "Error resolving resource string");
                } catch (JSONException e) {
                    Log.e(TAG, "Error generating UUID", e);
                }
                result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, obj);
            }
        } else if (action.equalsIgnoreCase(ACTION_UPGRADE_APK)) {
            result = new PluginResult(PluginResult.Status.NO_RESULT);
            // NO_RESULT with keep-callback leaves the JavaScript callback registered, so later
            // results can still be delivered on the same callback id.
            result.setKeepCallback(true);
        } else if (action.equalsIgnoreCase(ACTION_SUBSCRIBE_PROGRESS)) {
            _callbackProgress = callbackContext;
            result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
        }
        else if (action.equalsIgnoreCase(ACTION_ACQUIRE_WAKE_LOCK)) {
            try {
                JSONObject obj1 = args.getJSONObject(0);
                // Arguments must start with a JSON object, for example [{"timeout": 60000}]. A
                // missing key falls back to 300000, while an empty args array makes getJSONObject
                // throw and yields JSON_EXCEPTION.
                int timeout = obj1.optInt("timeout", 300000);
                boolean wakeLockAcquired = VelririaApplication.acquireWakeLock(timeout);
                if (wakeLockAcquired) {
                    result = new PluginResult(PluginResult.Status.OK);
                } else {
                    result = new PluginResult(PluginResult.Status.ERROR);
                }
            } catch (JSONException e) {
                Log.e(TAG, "AcquireWakeLock: Error parsing arguments", e);
                result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
            }
        }
        else if (action.equalsIgnoreCase(ACTION_RELEASE_WAKE_LOCK)) {
            boolean wakeLockReleased = VelririaApplication.releaseWakeLock();
            if (wakeLockReleased) {
                result = new PluginResult(PluginResult.Status.OK);
            } else {
                result = new PluginResult(PluginResult.Status.ERROR);
            }

        }
        else if (action.equalsIgnoreCase(ACTION_GET_NATIVE_VERSION)) {
            try {
                obj.put("value", getNativeVersion());
                result = new PluginResult(PluginResult.Status.OK, obj);
            } catch (JSONException ex) {
                result = new PluginResult(PluginResult.Status.ERROR);
            }
        }
        else if (action.equalsIgnoreCase(ACTION_GET_SERVER_VERSION)) {
            try {
                obj.put("value", getServerVersion());
                result = new PluginResult(PluginResult.Status.OK, obj);
            } catch (JSONException ex) {
                result = new PluginResult(PluginResult.Status.ERROR);
            }
        }
        else if (action.equalsIgnoreCase(ACTION_GET_DEVICE_NAME)) {
            try {
                obj.put("value", getDeviceName());
                result = new PluginResult(PluginResult.Status.OK, obj);
            } catch (JSONException ex) {
                result = new PluginResult(PluginResult.Status.ERROR);
            }
        }
        else {
            result = new PluginResult(PluginResult.Status.INVALID_ACTION);
        }

        return result;
    }

    private String getNativeVersion() {
        // Starts empty, so a NameNotFoundException for the app's own package returns "" rather
        // than null.
        String versionName = "";
        try {
            PackageInfo pInfo = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error getting apk version", e);
        }
        return versionName;
    }

    private String getServerVersion() {
        String serverVersion;
        try {
            // A null setting and any exception both end as "", so callers always receive a string.
            serverVersion = VelririaApplication.getSetting("serverVersion");
            if (serverVersion == null) {
                serverVersion = "";
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error getting the server version", e);
            return "";
        }
        return serverVersion;
    }

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-sensitive prefix check avoids repeating the manufacturer. With manufacturer
        // "M1", model "M1 X" is returned as is, and model "X" becomes "M1 X".
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    private String getUUID() {
        // Creates a new random UUID on each call, 36 characters with hyphens; nothing is stored,
        // so repeated calls return different values.
        return UUID.randomUUID().toString();
    }
}
