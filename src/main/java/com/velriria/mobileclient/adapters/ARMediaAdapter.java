/*
 * Launches an AR activity in a separately installed package and passes it the options' mapping as
 * JSON text, with paths, a starting scene and two stored settings added. It reads required strings
 * from the options through the base adapter's helpers and checks that the package has a launch
 * intent. It then starts the activity for a result under the shared request code, so the Cordova
 * plugin's result handler picks up the reply.
 */
package com.velriria.mobileclient.adapters;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.velriria.mobileclient.VelririaApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ARMediaAdapter extends BaseAdapter
{
    @Inject
    public ARMediaAdapter(JSONObject options)
    {
        super(options);
    }

    @Override
    public void startArView(CordovaInterface cordova, CordovaPlugin plugin, Context context) throws JSONException
    {
        // Each of these reads throws JSONException when the key is missing or its value is empty,
        // so a bad option stops the launch before any intent is built.
        String pointCloudPath = parseArgsForOption(getOptions(), "pointcloudpath");
        String assetBundlePath = parseArgsForOption(getOptions(), "assetbundlepath");
        String startingScene = parseArgsForOption(getOptions(), "startingscene");
        String userId = VelririaApplication.getSetting("userid");
        String commServer = VelririaApplication.getSetting("commserver");
        final String MAPPING_CLASS_NAME = "com.inglobetechnologies.armedia.tracker.sdk.ARMedia3DTrackerUnityWrapper";
        final String PACKAGE_NAME = "com.velriria.unity";
        Gson gson = new Gson();

        //check if unity plugin is present
        if(cordova.getActivity().getApplicationContext().getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME) != null)
        {
            Intent unityIntent = new Intent();
            unityIntent.setClassName(PACKAGE_NAME, MAPPING_CLASS_NAME);
            unityIntent.setType("text/plain");
            ArMapping mapping = getMappingFromOptions();
            // The values set here replace any fields of the same name that the options' mapping
            // carried.
            mapping.setEngineerid(userId);
            mapping.setAssetbundlepath(assetBundlePath);
            mapping.setPointcloudpath(pointCloudPath);
            mapping.setStartingscene(startingScene);
            mapping.setCommserver(commServer);

            String output = gson.toJson(mapping);
            unityIntent.putExtra(Intent.EXTRA_TEXT, output);
            if(cordova != null)
                cordova.startActivityForResult(plugin, unityIntent, PLUGIN_RESULT_CODE);
        }
        else
        {
            throw new JSONException("Velriria Unity package is not installed");
        }
    }
}
