/*
 * Adapter whose startArView does nothing, so selecting it launches no view and sends no activity
 * result.
 */
package com.velriria.mobileclient.adapters;

import android.content.Context;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class WikitudeAdapter extends BaseAdapter{

    public WikitudeAdapter(JSONObject options)
    {
        super(options);
    }

    @Override
    public void startArView(CordovaInterface cordova, CordovaPlugin plugin, Context context) throws JSONException {
    }
}
