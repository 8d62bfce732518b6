/*
 * A Cordova plugin whose only supported action, initializeGps, schedules GpsWorker as unique
 * periodic WorkManager work. execute passes each call to Cordova's thread pool. There, the
 * three-argument execute reads geoTaggingInterval and administrationId from the first argument,
 * and startWorker schedules the work at most once per plugin instance. The class is also a
 * ServiceConnection: on connect it starts an AsyncTask that empties _queue and runs handleExecute
 * on the UI thread for each queued item, in order.
 */
package com.velriria.mobileclient.gps;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsPlugin extends CordovaPlugin implements ServiceConnection {
    public static final String ACTION_GET_READING = "getGPSReading";
    public static final String ACTION_INIT_GPS = "initializeGps";
    private final String TAG = "GpsPlugin";
    private ASyncExecutor _executor;
    /**
     * Holds deferred calls for ASyncExecutor. Items are taken from the head, so they run in the
     * order they were added.
     */
    private LinkedList<ASyncExecuteItem> _queue = new LinkedList<ASyncExecuteItem>();

    /**
     * Set once the work has been enqueued. It lasts only for this plugin instance, but the KEEP
     * policy below also stops a new instance from replacing work that already exists.
     */
    private boolean _initialized;

    private void startWorker(int geoTaggingInterval, int administrationId) {
        if (!_initialized) {
            // These key names must match the ones the GpsWorker constructor reads.
            Data data = new Data.Builder().putInt("administrationId", administrationId).putInt("geoTaggingInterval", geoTaggingInterval).build();
            // The interval is in seconds, so 300 requests a run every 5 minutes. WorkManager
            // raises periodic intervals below its 15-minute minimum up to that minimum.
            PeriodicWorkRequest locationWorkRequest = new PeriodicWorkRequest.Builder(GpsWorker.class, geoTaggingInterval, TimeUnit.SECONDS).setInputData(data).build();
            // Under KEEP, if work named "Location Worker" is already enqueued, this request is
            // ignored. A changed interval or administration id therefore only takes effect once
            // that work is gone.
            WorkManager.getInstance().enqueueUniquePeriodicWork("Location Worker", ExistingPeriodicWorkPolicy.KEEP, locationWorkRequest);
            Log.d(TAG, "Started Location Worker!");
            _initialized = true;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        // A new executor is created on each connection, and it empties the shared queue.
        _executor = new ASyncExecutor();
        _executor.execute(_queue);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }


    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        try {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    PluginResult result = null;

                    try {
                        // This calls the public three-argument overload, not handleExecute. A
                        // JSONException from a missing argument or key becomes a JSON_EXCEPTION
                        // result.
                        result = execute(action, args, callbackContext.getCallbackId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
                    }

                    callbackContext.sendPluginResult(result);
                }
            });
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error : " + e.getMessage());
            return false;
        }
    }

    public PluginResult execute(String action, JSONArray args, String callbackId) throws JSONException {

        PluginResult result = null;
        // Every action needs an object at index 0. With empty args, even an unknown action ends as
        // JSON_EXCEPTION rather than INVALID_ACTION.
        JSONObject params = args.getJSONObject(0);

        if (action.equalsIgnoreCase(ACTION_INIT_GPS)) {
            startWorker(params.getInt("geoTaggingInterval"), params.getInt("administrationId"));
            result = new PluginResult(PluginResult.Status.OK);
        }else{
            result = new PluginResult(PluginResult.Status.INVALID_ACTION);
        }

        return result;
    }

    /**
     * Used only for queued items. When already initialized it returns OK; otherwise it schedules
     * the worker and still returns ERROR.
     */
    private PluginResult handleExecute(String action, JSONArray args, String callbackId) throws JSONException {
        PluginResult result = null;

        if (action.equalsIgnoreCase(ACTION_INIT_GPS)) {

            JSONObject params = args.getJSONObject(0);

            if (_initialized) {

                if (params != null) {

                    result = new PluginResult(PluginResult.Status.OK);
                }
            } else {
                startWorker(params.getInt("geoTaggingInterval"), params.getInt("administrationId"));

                Log.e(TAG, "Action " + ACTION_INIT_GPS + ": gpsService not available");
                result = new PluginResult(PluginResult.Status.ERROR);
            }
        } else {
            result = new PluginResult(PluginResult.Status.INVALID_ACTION);

        }

        return result;
    }

    public void setContext(CordovaInterface cordova) {

    }

    @Override
    public void onPause(boolean multitasking) {


    }

    @Override
    public void onResume(boolean multitasking) {

    }


	/**
	 * One deferred call: the action name, its arguments and the callback id.
	 */
	private class ASyncExecuteItem {
		public String Action;
		public JSONArray Args;
		public String CallbackId;
	}

    /**
     * Empties the first list passed in. Each item is posted to the UI thread, so handleExecute
     * runs there, possibly after this loop has ended. The task returns a null Boolean.
     */
    private class ASyncExecutor extends AsyncTask<LinkedList<ASyncExecuteItem>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(LinkedList<ASyncExecuteItem>... lists) {

            ASyncExecuteItem item;
            LinkedList<ASyncExecuteItem> queue;

            if (lists != null && lists.length > 0) {

                queue = lists[0];

                while (!queue.isEmpty()) {
                    item = queue.removeFirst();

                    // The anonymous Runnable needs an effectively final variable, so a fresh copy
                    // is made for each item.
                    final ASyncExecuteItem itemFinal = item;

                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A JSONException is only printed, and no result is sent for that
                                // item.
                                handleExecute(itemFinal.Action, itemFinal.Args, itemFinal.CallbackId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            return null;
        }
    }
}
