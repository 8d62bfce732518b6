package com.velriria.mobileclient.adapters;

import android.content.Context;

import com.google.gson.Gson;
import com.velriria.mobileclient.interfaces.IArViewAdapter;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default adapter whose startArView does nothing. Subclasses override it to launch an activity.
 */
public class BaseAdapter implements IArViewAdapter
{
    /**
     * Request code shared by the adapters so ArPlugin.onActivityResult recognises the returned
     * result.
     */
    public static final int PLUGIN_RESULT_CODE = 15000;
    private JSONObject options;

    public BaseAdapter(JSONObject options)
    {
        this.options = options;
    }

    /**
     * Start the AR view frame work
     * @param cordova - cordova instance
     * @param plugin - plugin instance
     * @param context - context to use
     * @throws JSONException - bad data passed in  options
     */
    @Override
    public void startArView(CordovaInterface cordova, CordovaPlugin plugin, Context context) throws JSONException
    {

    }

    /**
     * Get the options object
     * @return - options
     */
    @Override
    public final JSONObject getOptions()
    {
        return options;
    }

    /**
     * Check if a string object is null or empty
     *
     * @param str  - string to check
     * @param name - name of the parameter
     * @throws JSONException - If the string is null or empty
     */
    @Override
    public final void checkStringIsNullOrEmpty(String str, String name) throws JSONException {
        if (str == null)
            throw new JSONException(name + " does not exist in options");

        // The message reads e.g. "nametype is empty in options" because no space is inserted.
        if (str.isEmpty())
            throw new JSONException(name + "type is empty in options");
    }

    /**
     * Get the mapping given the options parameter
     *
     * @return - mapping parsed out from options
     * @throws JSONException - If json processing fails
     */
    @Override
    public final ArMapping getMappingFromOptions() throws JSONException
    {

        // Round-trips the "mapping" object through its string form so Gson can bind it to
        // ArMapping. Throws JSONException if "mapping" is missing or not an object.
        JSONObject js = options.getJSONObject("mapping");
        String mappingData = js.toString();
        Gson gson = new Gson();
        return gson.fromJson(mappingData, ArMapping.class);
    }

    /**
     * Parse the arguments passed
     *
     * @param args - arguments json object
     * @param name - name of the param to get out from args
     * @return - string representing the value at the given name
     * @throws JSONException - If the value does not exist
     */
    public String parseArgsForOption(JSONObject args, String name) throws JSONException {
        // getString throws when the key is absent and turns non-string values into text. An empty
        // value still throws in the check below.
        String str = args.getString(name);
        checkStringIsNullOrEmpty(str, name);
        return str;
    }
}
