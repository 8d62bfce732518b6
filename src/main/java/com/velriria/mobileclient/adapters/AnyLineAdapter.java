/*
 * Starts the in-app scan activity with two extras taken from the options, plus the options'
 * mapping serialized to JSON. It launches under the shared request code that ArPlugin watches for.
 */
package com.velriria.mobileclient.adapters;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.velriria.mobileclient.augmentedsdks.Anyline.AnyLineScanView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class AnyLineAdapter extends BaseAdapter
{
    public AnyLineAdapter(JSONObject options)
    {
        super(options);
    }

    @Override
    public void startArView(CordovaInterface cordova, CordovaPlugin plugin, Context context) throws JSONException
    {
        Intent anylineIntent = new Intent(context, AnyLineScanView.class);
        // With SINGLE_TOP, if the scan activity is already on top it receives this intent instead
        // of a second copy being created.
        anylineIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Gson gson = new Gson();
        // This throws JSONException when the options lack a mapping object, and the config and
        // scantypeorder reads below throw when missing or empty, each before the activity starts.
        String mappingJson = gson.toJson(getMappingFromOptions());
        anylineIntent.putExtra("mapping", mappingJson);
        //anyline configuration from options
        anylineIntent.putExtra("config", parseArgsForOption(getOptions(), "config"));
        //order of scan types from options
        anylineIntent.putExtra("scantypeorder", parseArgsForOption(getOptions(), "scantypeorder"));

        //start anyline
        if(cordova != null)
            cordova.startActivityForResult(plugin, anylineIntent, PLUGIN_RESULT_CODE);
    }
}
