/*
 * Cordova plugin that opens an AR view chosen by the JavaScript caller and reports back through
 * the same callback. execute hands the work to the thread pool. For startArView, the callback is
 * stored, an adapter is chosen from the first argument's type name and launched, and a kept
 * NO_RESULT is sent. When the launched activity finishes, onActivityResult matches the shared
 * request code and sends the final OK or ERROR result on the stored callback.
 */
package com.velriria.mobileclient.arplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.velriria.mobileclient.adapters.AdapterFactory;
import com.velriria.mobileclient.adapters.AdapterFactory.SupportedAdapters;
import com.velriria.mobileclient.adapters.BaseAdapter;
import com.velriria.mobileclient.exceptions.UnsupportedArAdapterException;
import com.velriria.mobileclient.interfaces.IArViewAdapter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArPlugin extends CordovaPlugin
{
    private final String TAG = ArPlugin.class.getSimpleName();
    /**
     * Set by each startArView call and used later by onActivityResult; a newer call replaces it,
     * so only the latest caller gets the activity result.
     */
    private CallbackContext callbackContext;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
    {
        try
        {
            // Work runs off the calling thread, and getPluginResult turns exceptions into a
            // result, so each run sends one.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    PluginResult res = getPluginResult(action, args, callbackContext);
                    callbackContext.sendPluginResult(res);
                }
            });

        }
        catch(Exception e)
        {
            Log.e(TAG, "Error : " + e.getMessage());
            // Only a failure to submit the task lands here; returning false tells Cordova the
            // action was not handled.
            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes fall through to the parent handler untouched.
        if(requestCode == BaseAdapter.PLUGIN_RESULT_CODE)
        {
            JSONObject returnResults = new JSONObject();
            try
            {
                returnResults.put("resultCode", resultCode);
                if(resultCode == Activity.RESULT_OK)
                {
                    // On RESULT_OK, the mapping extra is copied as a string next to the result
                    // code, for example {resultCode: -1, mapping: ...}.
                    String mappingValues = data.getStringExtra("mapping");
                    returnResults.put("mapping", mappingValues);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, returnResults));
                }
                else
                {
                    // A cancel or other code reports ERROR with the activity's error text when the
                    // extras hold one. Otherwise it still reports OK with just the result code,
                    // for example {resultCode: 0} for a cancel.
                    if(data != null && data.getExtras() != null && data.getExtras().containsKey("error"))
                    {
                        String errorMessage = data.getStringExtra("error");
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorMessage));
                    }
                    else
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, returnResults));
                }

            } catch (JSONException e)
            {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private PluginResult getPluginResult(String action, JSONArray args, CallbackContext callbackContext)
    {
        final String START_ARVIEW_ACTION = "startArView";
        PluginResult result;

        try {
            if (action.equals(START_ARVIEW_ACTION))
            {
                this.callbackContext = callbackContext;
                result = startArView(args);
                // Keeps the callback open so the later activity result can still be delivered
                // after this first NO_RESULT.
                result.setKeepCallback(true);
            } else
                result = new PluginResult(PluginResult.Status.INVALID_ACTION);
        }
        catch(Exception e)
        {
            result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
        }

        return result;
    }

    private PluginResult startArView(JSONArray args) {

        try
        {
            // Both reads use the first element of args, which holds the type name and the options
            // that the adapter reads.
            SupportedAdapters type = parseTypeFromArgs(args.getJSONObject(0));
            IArViewAdapter iArViewAdapter = getAdapterFromType(type, args.getJSONObject(0));
            iArViewAdapter.startArView(cordova, this, cordova.getActivity().getApplicationContext());
        }
        catch (UnsupportedArAdapterException | JSONException e)
        {
            return new PluginResult(PluginResult.Status.ERROR, e.getMessage());
        }
        catch(IllegalArgumentException e)
        {
            // Enum valueOf throws this for an unknown or differently cased name, for example
            // "anyline" instead of "ANYLINE".
            return new PluginResult(PluginResult.Status.ERROR, "Adapter provided is not support");
        }
        // A successful launch sends no data yet; the real outcome comes later from
        // onActivityResult.
        return new PluginResult(PluginResult.Status.NO_RESULT);
    }

    // Build Adapter for AR component
    private IArViewAdapter getAdapterFromType(SupportedAdapters type, JSONObject options) throws UnsupportedArAdapterException
    {
        AdapterFactory factory = new AdapterFactory();
        return factory.getAdapter(type, options);
    }

    // Get Adapter type
    private SupportedAdapters parseTypeFromArgs(JSONObject args) throws JSONException
    {
        String type = args.getString("type");
        checkStringIsNullOrEmpty(type, "type");

        return SupportedAdapters.valueOf(type);
    }

    // Validate Options objects is non-null and non-empty
    private void checkStringIsNullOrEmpty(String str, String name) throws JSONException
    {
        if (str == null)
            throw new JSONException(name + " does not exist in options");

        if (str.isEmpty())
            throw new JSONException(name + "type is empty in options");
    }
}
