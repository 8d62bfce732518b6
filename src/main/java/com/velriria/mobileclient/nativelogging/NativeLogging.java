/*
 * Cordova plugin that gives JavaScript native logging: it uploads diagnostics through a bound
 * sync-service connection, returns collected log files, and forwards log lines broadcast inside
 * the app to a subscribed JavaScript callback. Each Cordova call first binds the service and
 * registers the receiver, then runs the action on the Cordova thread pool. The upload runs in an
 * AsyncTask that answers later, on the callback id of the call that started it. The subscription
 * id and the service connection are shared by the action handler, the receiver and that task, and
 * pause, resume and destroy unbind or rebind the service.
 */
package com.velriria.mobileclient.nativelogging;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velriria.mobileclient.CommServiceConnection;
import com.velriria.mobileclient.R;
import com.velriria.mobileclient.Spinner;
import com.velriria.mobileclient.Utils;
import com.velriria.mobileclient.sync.SyncLoggingHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class NativeLogging extends CordovaPlugin implements ServiceConnection {

    private static final String TAG = "NativeLogging";
    /**
     * Set only by subscribeNativeLogEvent; while it is null, broadcast log lines are dropped, and
     * a later subscription replaces the earlier one.
     */
    private String _callbackIdNativeLogEvent; // The callbackID of callback for the nativeLogEvent

    private Context _context; // Application context
    private SyncLoggingHelper _logHelper; // Used for collecting the log files
    /**
     * Non-null from the first bind until an unbind that finds it bound or a service disconnect;
     * while it is null, uploads report ERROR.
     */
    private CommServiceConnection _commService = null;

    public NativeLogging() {
    }

    /**
     * Called at the start of every execute, so the context, the binding and the receiver are in
     * place before any action runs.
     */
    public void setContext(CordovaInterface myContext) {
        this._context = myContext.getActivity().getApplicationContext();
        bindSyncService();
        // Prepare the property for receiving the log line broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_LOG");
        // Removed first, so that repeated calls register the receiver only once.
        LocalBroadcastManager.getInstance(this._context).unregisterReceiver(this._logReceiver);
        LocalBroadcastManager.getInstance(this._context).registerReceiver(this._logReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(_context).unregisterReceiver(_logReceiver);
        unbindSyncService();
    }

    @Override
    protected void pluginInitialize() {
        // Created before the base initialization, so the helper exists before any action runs.
        _logHelper = new SyncLoggingHelper();
        super.pluginInitialize();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        try {
            setContext(cordova);
            // True is returned at once; the result reaches JavaScript from the pool thread when
            // the action finishes.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    PluginResult result = NativeLogging.this.execute(action, args, callbackContext.getCallbackId());
                    callbackContext.sendPluginResult(result);
                }
            });
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error : " + e.getMessage());
            return false;
        }
    }

    /**
     * Dispatches one action and builds its PluginResult; parse errors become JSON_EXCEPTION, and
     * any other failure, such as a rejected log path, becomes ERROR.
     */
    public PluginResult execute(String action, JSONArray args, String callbackId) {
        PluginResult result;
        try {
            //send log files to the server
            if (action.equalsIgnoreCase("sendDiagnosticsToServer")) {
                JSONObject options = args.getJSONObject(0);
                if (options != null) {
                    // getBoolean throws when showAlert or includeDatabase is missing, so both are
                    // required, while a missing logFilePath becomes an empty string that resolves
                    // to the files folder itself.
                    if (options.getBoolean("showAlert")) {
                        Spinner.start(cordova.getActivity(), cordova.getActivity().getString(R.string.spinner_sending));
                    }

                    final String logFilePath = options.optString("logFilePath");
                    final boolean shouldIncludeDatabase = options.getBoolean("includeDatabase");

                    new ASyncSender(callbackId).execute(logFilePath, String.valueOf(shouldIncludeDatabase));
                }

                // Keeping the callback open lets ASyncSender send OK or ERROR to the same callback
                // id later.
                result = new PluginResult(PluginResult.Status.NO_RESULT);
                result.setKeepCallback(true);
                return result;
            } else if (action.equals("subscribeNativeLogEvent")) {
                //store the callback ID so we can pass data back to JS via events
                _callbackIdNativeLogEvent = callbackId;

                // Keeping the callback open lets it receive any number of forwarded log lines.
                result = new PluginResult(PluginResult.Status.NO_RESULT);
                result.setKeepCallback(true);
                return result;

            } else if (action.equals("getLogFiles")) {
                final String logFilePath = args.getJSONObject(0).optString("logFilePath");

                final String androidLogcatFile = Utils.copyLogCatToSD(_context);
                String fileToZipName = resolveLogPath(logFilePath);

                JSONObject logArr = _logHelper.collectLogging(androidLogcatFile, fileToZipName, 0,
                        false, SyncLoggingHelper.LoggingInclude.LOGS_ONLY);

                result = new PluginResult(PluginResult.Status.OK, logArr);
                // Unlike the upload, this answer is final, so the callback is closed.
                result.setKeepCallback(false);
            } else {
                result = new PluginResult(PluginResult.Status.INVALID_ACTION);
            }
            return result;
        } catch (JSONException e) { //If the JSON cannot be parsed
            Log.e(TAG, "Error parsing arguments", e);
            result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
        } catch (Exception e) {
            Log.e(TAG, "Error during SendDiagnosticsToServer", e);
            result = new PluginResult(PluginResult.Status.ERROR);
        }
        return result;
    }

    @Override
    public void onResume(boolean multitasking) {
        bindSyncService();
    }

    @Override
    public void onPause(boolean multitasking) {
        unbindSyncService();
    }


    // Builds the path of a log file below the external files folder of the app
    private String resolveLogPath(String relativePath) throws IOException {
        File baseDir = _context.getExternalFilesDir(null);
        String path = baseDir.getAbsolutePath() + "/" + relativePath;
        String basePath = baseDir.getCanonicalPath();
        // Canonical paths resolve .. and links, so ../other/app.log, which leaves the folder, is
        // rejected while logs/app.log is accepted.
        String targetPath = new File(path).getCanonicalPath();
        // The separator is part of the prefix test, so a sibling folder such as files2 next to
        // files does not count as inside it.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Log file path is outside the files folder: " + relativePath);
        }
        // The joined path is returned, not its canonical form.
        return path;
    }

    private void bindSyncService() {
        // A connection that is already there is kept, so that it is bound only once.
        if (_commService != null) {
            return;
        }
        _commService = new CommServiceConnection(this);
        Intent serviceIntent = _commService.getServiceIntent(_context);
        _context.bindService(serviceIntent, _commService, Context.BIND_AUTO_CREATE);
    }

    private void unbindSyncService() {
        // A connection not yet reported bound is left in place, so a later bindSyncService reuses
        // it instead of binding a second time.
        if (_commService != null && _commService.getIsCommServiceBound()) {
            _context.unbindService(_commService);
            _commService = null;
        }

    }


    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Clearing the reference lets the next bind create a new connection.
        this._commService = null;
    }

    // receives the log line broadcasts and passes them on to JS
    private BroadcastReceiver _logReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_LOG")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    final String logMessage = extras.getString("LOG_MESSAGE");
                    // The subscription is checked on the UI thread, at the moment of sending, not
                    // when the broadcast arrives.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (_callbackIdNativeLogEvent != null) {
                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, logMessage);
                                pluginResult.setKeepCallback(true);
                                webView.sendPluginResult(pluginResult, _callbackIdNativeLogEvent);
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Runs the upload off the UI thread; its parameters are the log path and the include-database
     * flag as text, and the outcome goes to the stored callback id.
     */
    private class ASyncSender extends AsyncTask<String, Integer, Boolean> {
        private final String _callbackId; // The callback of the call that started the upload

        ASyncSender(String callbackId) {
            _callbackId = callbackId;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays false when no parameters are given or no service connection exists, so
            // onPostExecute then reports ERROR.
            boolean success = false;
            boolean includeDatabase = true;
            if (params.length > 0) {
                String filePath = params[0];
                if (params[1] != "true")
                    includeDatabase = false;

                if (_commService != null) {
                    String androidLogcatFile = Utils.copyLogCatToSD(_context);
                    String fileToZipName;
                    try {
                        // A path outside the files folder ends the task with false before anything
                        // is sent.
                        fileToZipName = resolveLogPath(filePath);
                    } catch (IOException e) {
                        Log.e(TAG, "Error : " + e.getMessage());
                        return false;
                    }

                    success = _commService.sendLogging(androidLogcatFile, fileToZipName, includeDatabase);
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread; the spinner is stopped whether or not showAlert started it.
            try {
                Spinner.stop();
                if (result)
                    webView.sendPluginResult(new PluginResult(PluginResult.Status.OK), _callbackId);
                else
                    webView.sendPluginResult(new PluginResult(PluginResult.Status.ERROR), _callbackId);
            } catch (Exception e) {
                // A failure here is only logged, so the JavaScript callback may stay unanswered.
                Log.e(TAG, "Error : " + e.getMessage());
            }
        }
    }
}
