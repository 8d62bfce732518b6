/*
 * Bridges a Cordova web view and two bound Android services. JavaScript calls arrive in execute,
 * run on Cordova's thread pool, and either pass a file description to the file service connection
 * or store a callback context that is kept open. Binding happens in initialize and onResume and
 * unbinding in onDestroy, with the local broadcast receiver registered together with the file
 * service binding. Status and arrived-file broadcasts are unpacked by the receiver, moved to the
 * UI thread, and sent as JSON strings through the stored callbacks.
 */
package com.velriria.mobileclient.filesync;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velriria.mobileclient.CommServiceConnection;
import com.velriria.mobileclient.FileServiceConnection;
import com.velriria.mobileclient.Utils;

import java.io.FileNotFoundException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that hands files to the file service and reports file status changes and arrived files.
 */
public class FileSyncPlugin extends CordovaPlugin implements ServiceConnection {
	/* Android fields */
	private final String                                        TAG                          = "FileSyncPlugin";
	/**
	 * Cached by getContext so that bindService and unbindService always use the same application
	 * context object.
	 */
	private Context 			                                _context;
	/**
	 * Open callback for file status changes; the subscribe handler sets it together with
	 * _callbackIdFileStatusChanges, and a later subscription replaces both.
	 */
	private CallbackContext                                     _callbackContext             = null;
	private CallbackContext                                     _callbackFileArrivedContext   = null;
	/**
	 * Only tested for null in dispatchNewFileStatus to decide whether a subscriber exists; results
	 * go through _callbackContext.
	 */
	private String                                              _callbackIdFileStatusChanges;
	private String                                              _callbackIdFileArrived;
	private FileServiceConnection                               _fileServiceConnection;
	private CommServiceConnection                               _syncServiceConnection;

	/**
	 * Receives the local broadcasts registered in bindFileService and hands them to the dispatch
	 * methods, which must run on the UI thread.
	 */
	private BroadcastReceiver _fileSyncResponse = new BroadcastReceiver()
	{
		// Shadows the outer TAG so receiver messages can be told apart in the log.
		private final String TAG = "FileSyncPlugin::BR";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String actionName = intent.getAction();

			// The two checks are independent, and an action matching neither is ignored.
			if (actionName.equals("FileSyncServiceStatus"))
				ProcessActionFileSyncStatus(intent);
			if (actionName.equals("SyncServiceFileArrived"))
				ProcessActionFileArrived(intent);
		}

		private void ProcessActionFileArrived(Intent intent) {
			// Bundle.getString returns null for any missing key, so absent ids reach
			// dispatchFileArrived as null.
			Bundle extras = intent.getExtras();

			if(extras != null)
			{
				String fileName = extras.getString("FileSyncServiceArgFileName");
				String relativePath = extras.getString("FileSyncServiceArgRelativePath");
				String activityId = extras.getString("FileSyncServiceArgActivityId");
				String customerId = extras.getString("FileSyncServiceArgCustomerId");

				String assetId = extras.getString("FileSyncServiceArgAssetId");
				String historyItemId = extras.getString("FileSyncServiceArgHistoryItemId");
				String workOrderId = extras.getString("FileSyncServiceArgWorkOrderId");
				String answerId = extras.getString("FileSyncServiceArgAnswerId");
				String quoteId = extras.getString("FileSyncServiceArgQuoteId");
				String questionId = extras.getString("FileSyncServiceArgQuestionId");

				ProcessActionFileArrivedOnUIThread(fileName, relativePath, activityId, customerId, assetId, historyItemId, workOrderId, answerId, quoteId, questionId);
			}
			else
			{
				Log.e(TAG, "_fileSyncResponse::onReceive: no arguments on ACTION_FILE_ARRIVED");
			}
		}

		private void ProcessActionFileArrivedOnUIThread(final String fileName,
														final String relativePath,
														final String activityId,
														final String customerId,
														final String assetId,
														final String historyItemId,
														final String workOrderId,
														final String answerId,
														final String quoteId,
														final String questionId) {
			// The broadcast is handled on the caller's thread; the callback is sent from the
			// activity's UI thread instead.
			FileSyncPlugin.this.cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						dispatchFileArrived(fileName, relativePath, activityId, customerId, assetId, historyItemId, workOrderId, answerId, quoteId, questionId);
					}
					catch (JSONException ex) {
						Log.e(TAG, "Exception catched from dispatchNewFileStatus. " + ex);
					}
				}
			});
		}

		private void ProcessActionFileSyncStatus(Intent intent)
		{
			Bundle extras = intent.getExtras();

			if(extras != null)
			{
				String fileId = extras.getString("FileSyncServiceArgFileId");
				// Bundle.getInt yields 0 when the key is missing, so a status broadcast without a
				// status is reported as 0.
				int fileStatus = extras.getInt("FileSyncServiceArgFileStatus");

				ProcessActionFileSyncStatusOnUIThread(fileId, fileStatus);
			}
			else
				Log.e(TAG,"_fileSyncResponse::onReceive: no arguments on ACTION_FILESYNC_STATUS");
		}

		private void ProcessActionFileSyncStatusOnUIThread(final String fileId, final int fileStatus)
		{
			FileSyncPlugin.this.cordova.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						dispatchNewFileStatus(fileId, fileStatus);
					}
					catch (JSONException ex)
					{
						Log.e(TAG, "Exception catched from dispatchNewFileStatus. " + ex);
					}
				}
			});
		}
	};

	public void onDestroy() {
		// Releases both service bindings; the receiver is unregistered only if the file service is
		// still bound.
		unbindFileService();
	}

	public void onPause(boolean multitasking) {
	}

	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Binding starts as soon as the plugin is created, before any JavaScript subscribes.
		bindFileService();
	}

	public void onResume(boolean multitasking) {
		// Safe to call repeatedly because bindFileService skips any connection that already
		// exists.
		bindFileService();
	}

	private Context getContext() {
		if (_context == null) {
			_context = cordova.getActivity().getApplicationContext();
		}
		return _context;
	}

	/**
	 * Connect to file/sync service
	 */
	private void bindFileService() {

		// The null check keeps repeated onResume calls from binding twice or registering the
		// receiver twice.
		if (_fileServiceConnection == null) {
			Context context = getContext();

			_fileServiceConnection = new FileServiceConnection(this);
			// BIND_AUTO_CREATE starts the service if it is not running; this connection is passed
			// as the listener to FileServiceConnection.
			context.bindService(_fileServiceConnection.getServiceIntent(context), _fileServiceConnection, Context.BIND_AUTO_CREATE);

			// Register receiver for file status and file arrived broadcasts
			IntentFilter statusIntentFilter = new IntentFilter();
			statusIntentFilter.addAction("FileSyncServiceStatus");
			statusIntentFilter.addAction("SyncServiceFileArrived");
			// Get instance of local broadcast manager
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
			localBroadcastManager.registerReceiver(_fileSyncResponse, statusIntentFilter);
		}

		// The sync service binding is tracked on its own, so it can be recreated even while the
		// file service connection still exists.
		if (_syncServiceConnection == null) {
			Context context = getContext();

			_syncServiceConnection = new CommServiceConnection(this);
			context.bindService(_syncServiceConnection.getServiceIntent(context), _syncServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Unbind from file/sync service
	 */
	private void unbindFileService() {
		// Clearing the field after unbinding lets the next bindFileService build a new connection
		// and register the receiver again.
		if (_fileServiceConnection != null && _fileServiceConnection.getIsFileServiceBound()) {
			Context context = getContext();
			// de-register receiver
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
			localBroadcastManager.unregisterReceiver(_fileSyncResponse);

			context.unbindService(_fileServiceConnection);
			_fileServiceConnection = null;
		}

		if (_syncServiceConnection != null && _syncServiceConnection.getIsCommServiceBound()) {
			Context context = getContext();
			context.unbindService(_syncServiceConnection);
			_syncServiceConnection = null;
		}
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
		try {
			// The work runs off the web view thread; true is returned at once, and the real result
			// is sent later from the pool thread.
			this.cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					PluginResult result = executeAsync(action, args, callbackContext);
					// Whatever executeAsync returns, including ERROR or INVALID_ACTION, is sent
					// through the same callback context.
					callbackContext.sendPluginResult(result);
				}
			});
		} catch (Exception ex) {
			Log.e(TAG, "Error : " + ex.getMessage());
			return false;
		}

		return true;
	}

	public PluginResult executeAsync(String action, final JSONArray args, final CallbackContext callbackContext) {
		PluginResult result;

		try {
			if (action.equals("sendFile")) {
				result = handleSendFileRequest(action, args, callbackContext);
			} else if (action.equals("subscribeOnFileStatusChanges")) {
				result = handleSubscribeOnFileStatusChangesRequest(action, args, callbackContext);
			}
			else if (action.equals("subscribeOnFileArrived")) {
				result = handleSubscribeFileArrivedRequest(action, args, callbackContext);
				Log.w(TAG,"Set file arrived true");
				// After the arrived-file callback is stored, the sync connection is told that a
				// handler is attached.
				_syncServiceConnection.setFileArrivedHandlerAttached(true);
			}else {
				result = new PluginResult(PluginResult.Status.INVALID_ACTION);
			}
		} catch (Exception ex) {
			// Any exception from a handler, such as a missing JSON key or a FileNotFoundException,
			// is returned to JavaScript as ERROR with its message.
			result = new PluginResult(PluginResult.Status.ERROR, ex.getMessage());
		}

		return result;
	}

	private PluginResult handleSubscribeFileArrivedRequest(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		_callbackIdFileArrived = callbackContext.getCallbackId();
		_callbackFileArrivedContext = callbackContext;

		// NO_RESULT with keepCallback leaves the JavaScript callback open, so dispatchFileArrived
		// can later send several OK results through it.
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
		result.setKeepCallback(true);

		return result;
	}

	private PluginResult handleSubscribeOnFileStatusChangesRequest(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		_callbackIdFileStatusChanges = callbackContext.getCallbackId();
		_callbackContext = callbackContext;

		// Same pattern as the arrived-file subscription; the context stays open for repeated
		// status results.
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
		result.setKeepCallback(true);

		return result;
	}

	private PluginResult handleSendFileRequest(String action, JSONArray args, CallbackContext callbackContext) throws Exception
	{
		Log.d(TAG, "handleSendFileRequest called.");

		// The request is expected as a single JSON object in the first argument.
		JSONObject itemToSendFile = args.getJSONObject(0);
		if(itemToSendFile != null)
		{
			// optString with a null fallback makes each of these four ids null when the key is
			// absent.
			String activityId = itemToSendFile.optString("activityId", null);
			String quoteId = itemToSendFile.optString("quoteId", null);
			String assetId = itemToSendFile.optString("assetId", null);
			String assetDebriefId = itemToSendFile.optString("assetDebriefId", null);
			// getString throws JSONException for a missing key, which executeAsync turns into an
			// ERROR result.
			String fileId = itemToSendFile.getString("fileId");
			String sourceFilePath = itemToSendFile.getString("sourceFilePath");

			if(sourceFilePath == null)
			{
				Log.e(TAG,"handleSendFileRequest: no sourceFilePath.");
				throw new Exception("handleSendFileRequest: sourceFilePath is empty.");
			}

			if(fileId == null)
			{
				Log.e(TAG,"handleSendFileRequest: no fileId.");
				throw new Exception("handleSendFileRequest: fileId is empty.");
			}

			// At least one owner id must be present; for example
			// {"fileId":"f1","sourceFilePath":"/p","quoteId":"q1"} passes with only quoteId set.
			if(activityId == null && quoteId == null && assetId == null && assetDebriefId == null)
			{
				Log.e(TAG,"handleSendFileRequest: no activityId, quoteId, assetId, or assetDebriefId.");
				throw new Exception("handleSendFileRequest: activityId, quoteId, assetId, or assetDebriefId is empty.");
			}

			// The path must exist on the device before anything is handed to the file service.
			if(Utils.fileExists(sourceFilePath))
			{
				if(_fileServiceConnection != null)
				{
					Log.d(TAG,"handleSendFileRequest: sending file with arguments " +
							"activityId = <<" + activityId + ">>, " +
							"quoteId = <<" + quoteId + ">>, " +
							"assetId = <<" + assetId + ">>, " +
							"assetDebriefId = <<" + assetDebriefId + ">>, " +
							"fileId = <<" + fileId + ">> and " +
							"sourceFilePath = <<" + sourceFilePath + ">>.");

					// The whole first argument object is forwarded, including any keys not read
					// above.
					_fileServiceConnection.sendFile(args.optJSONObject(0));
				}
				else
				{
					Log.w(TAG,"handleSendFileRequest: no FileServiceConnection available.");
				}

				// keepCallback keeps this callback context open after the OK result.
				PluginResult result = new PluginResult(PluginResult.Status.OK);
				result.setKeepCallback(true);
				Log.d(TAG, "handleSendFileRequest finished with OK.");

				return result;
			}
			else
			{
				throw new FileNotFoundException(sourceFilePath);
			}
		}

		Log.e(TAG, "handleSendFileRequest finished with INVALID_ACTION.");

		return new PluginResult(PluginResult.Status.INVALID_ACTION);
	}

	public void dispatchNewFileStatus(String fileId, int status) throws JSONException
	{
		Log.d(TAG,"dispatchNewFileStatus called.");

		if (_callbackIdFileStatusChanges != null) {

			JSONObject result = new JSONObject();
			// For fileId "f1" and status 2 the payload holds newFileStatusEnumValue 2 and fileId
			// "f1", sent as a JSON string rather than an object.
			result.put("newFileStatusEnumValue", status);
			result.put("fileId", fileId);

			Log.d(TAG, "Calling FileStatusChanges callback with arguments <<" + result.toString() + ">>.");

			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result.toString());
			pluginResult.setKeepCallback(true);

			// Sent on the context saved by the status subscription, which stays open because of
			// keepCallback.
			_callbackContext.sendPluginResult(pluginResult);
		}
		else
		{
			Log.w(TAG,"No callback method specified for FileStatusChanges.");
		}
	}

	public void dispatchFileArrived(String fileName,
									String relativePath,
									String activityId,
									String customerId,
									String assetId,
									String historyItemId,
									String workOrderId,
									String answerId,
									String quoteId,
									String questionId)
			throws JSONException {
		Log.d(TAG, "dispatchFileArrived called.");

		if (_callbackIdFileArrived != null) {

			// JSONObject.put with a null value removes the key, so ids missing from the broadcast
			// are left out of the payload rather than sent as null.
			JSONObject result = new JSONObject();
			result.put("fileName", fileName);
			result.put("relativePath", relativePath);
			result.put("activityId", activityId);
			result.put("customerId", customerId);
			result.put("assetId", assetId);
			result.put("historyItemId", historyItemId);
			result.put("workOrderId", workOrderId);
			result.put("answerId", answerId);
			result.put("quoteId", quoteId);
			result.put("questionId", questionId);

			Log.d(TAG, "Calling FileArrived callback with arguments <<" + result.toString() + ">>.");

			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result.toString());
			pluginResult.setKeepCallback(true);

			// Each arrived file produces one more OK result on the same kept callback.
			_callbackFileArrivedContext.sendPluginResult(pluginResult);
		} else {
			Log.w(TAG, "No callback method specified for FileArrived.");
		}
	}

	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		// Both service connections report here, so the file service is recognised by comparing the
		// component with FileService in this context's package.
		ComponentName compName = new ComponentName(getContext(),FileService.class);
		boolean isFileServiceBoud = compName.compareTo(componentName)==0;
		// Only a file service connection marks the file-arrived handler as attached; the sync
		// service connecting changes nothing.
		if(isFileServiceBoud && _syncServiceConnection != null)
			_syncServiceConnection.setFileArrivedHandlerAttached(isFileServiceBoud);
	}

	public void onServiceDisconnected(ComponentName componentName) {
		ComponentName compName = new ComponentName(getContext(),FileService.class);
		// Only the file service disconnecting clears the file-arrived flag.
		if(compName.compareTo(componentName)==0)
			_syncServiceConnection.setFileArrivedHandlerAttached(false);
		// This is cleared for any disconnected component, so the next bindFileService creates a
		// new file service connection and registers the receiver again. The receiver is removed
		// here, so that it is registered only once.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_fileSyncResponse);
		_fileServiceConnection = null;
	}
}
