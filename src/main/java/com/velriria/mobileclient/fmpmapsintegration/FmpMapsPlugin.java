/*
 * Passes two in-app broadcasts on to JavaScript callbacks that stay open. JavaScript first calls
 * execute with subscribeCreateWork or subscribeOpenWork; the plugin stores that CallbackContext
 * and replies NO_RESULT with keepCallback so the callback is not closed. A LocalBroadcastManager
 * receiver, registered at plugin initialization, then sends an OK result to the stored callback
 * for each matching broadcast. For open-work broadcasts the result carries the "fmpMapsProfile"
 * extra string when one is present. The callback fields are written from a pool thread and read by
 * the receiver, and onDestroy unregisters the receiver.
 */
package com.velriria.mobileclient.fmpmapsintegration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class FmpMapsPlugin extends CordovaPlugin {
    private final String TAG="FmpMapsPlugin";
    private CallbackContext _callbackCreateWork;
    private CallbackContext _callbackOpenWork;
    private BroadcastReceiver _fmpMapsReceiver;

    @Override
    public void pluginInitialize() {
        initFmpMapsReveiver();
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        try {

            // The action runs on Cordova's thread pool, and its result is sent from there.
            // Returning true at once tells Cordova the action was accepted. False is returned only
            // when submitting the task throws.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    PluginResult result = executeAsync(action, args, callbackContext);
                    callbackContext.sendPluginResult(result);
                }
            });
            return true;
        } catch (Exception e) {
            Log.e(TAG,"Error : " + e.getMessage());
            return false;
        }
    }

    public PluginResult executeAsync(String action, JSONArray args, final CallbackContext callbackContext) {
        if (action.equalsIgnoreCase("subscribeCreateWork")) {

            // Storing the context replaces any earlier subscriber, so only the most recent
            // subscriber gets create-work events. Broadcasts that arrive before any subscription
            // are dropped, because the receiver finds a null callback.
            _callbackCreateWork = callbackContext;
            // NO_RESULT with keepCallback leaves the JavaScript callback open, so the receiver can
            // send any number of later results on it.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            return result;
        }
        else if(action.equalsIgnoreCase("subscribeOpenWork")){
            _callbackOpenWork = callbackContext;
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            return result;

        }
        else {
            // Unknown names, compared ignoring case, are answered with INVALID_ACTION, and no
            // callback is stored.
            return new PluginResult(PluginResult.Status.INVALID_ACTION, "Unsupported Operation: " + action);
        }

    }

    private void initFmpMapsReveiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(FmpMapsProfile.ACTION_OPEN_WORK);
        filter.addAction(FmpMapsProfile.ACTION_CREATE_WORK);

        _fmpMapsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PluginResult result;
                String profile;

                if (intent != null) {
                    // These are two separate ifs, but one intent has a single action, so at most
                    // one branch runs per broadcast.
                    if (intent.getAction().equals(FmpMapsProfile.ACTION_CREATE_WORK)) {
                        if (_callbackCreateWork != null) {
                            result = new PluginResult(PluginResult.Status.OK);
                            result.setKeepCallback(true);
                            _callbackCreateWork.sendPluginResult(result);
                        }
                    }
                    if (intent.getAction().equals(FmpMapsProfile.ACTION_OPEN_WORK)) {
                        if (_callbackOpenWork != null) {
                            result = new PluginResult(PluginResult.Status.OK);
                            // If the intent has no extras, or no "fmpMapsProfile" string, a bare
                            // OK without a message is sent. Otherwise the result built below
                            // replaces it and carries the profile string.
                            Bundle bundle = intent.getExtras();

                            if (bundle != null) {
                                profile = bundle.getString("fmpMapsProfile");

                                if (profile != null) {
                                    result = new PluginResult(PluginResult.Status.OK, profile);
                                }
                            }

                            // keepCallback must be set on each result as well, or the first event
                            // would close the subscription.
                            result.setKeepCallback(true);
                            _callbackOpenWork.sendPluginResult(result);
                        }
                    }
                }
            }
        };

        // The container sends these broadcasts inside the app only.
        LocalBroadcastManager.getInstance(webView.getContext()).registerReceiver(_fmpMapsReceiver, filter);

    }

    @Override
    public void onDestroy() {
        if (_fmpMapsReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(webView.getContext()).unregisterReceiver(_fmpMapsReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering network receiver: " + e.getMessage(), e);
            } finally {
                // Clearing the field in finally makes a repeated onDestroy do nothing, even when
                // unregistering threw.
                _fmpMapsReceiver = null;
            }
        }
    }
}
