/*
 * Bridges Cordova JavaScript calls to a bound sync service and forwards the service's local
 * broadcasts back to stored JavaScript callbacks. Requests from execute run on Cordova's thread
 * pool. Until the service connection reports itself bound, each request is parked in a shared
 * queue and answered with a kept NO_RESULT. When onServiceConnected fires, ASyncExecutor drains
 * that queue and replays every item through handleExecute on the UI thread. Subscribe actions
 * store their CallbackContext in fields, which the _syncResponse receiver later uses to push
 * status, stats, schema and blacklist updates. Binding follows the activity: initialize and
 * onResume bind, and onPause unbinds.
 */
package com.velriria.mobileclient.sync;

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

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velriria.mobileclient.CommServiceConnection;
import com.velriria.mobileclient.VelririaApplication;
import com.velriria.mobileclient.pushnotifications.RegisterClient;

import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is its own ServiceConnection and is handed to CommServiceConnection at bind time, so the connect
 * and disconnect callbacks below decide when queued requests run.
 */
public class SyncPlugin extends CordovaPlugin implements ServiceConnection
{
	private final String TAG = "SyncPlugin";
	/**
	 * Each callback field holds the latest JavaScript callback for one subscription: a new
	 * subscribe call replaces the previous one, and the field stays null until its subscribe
	 * action has been handled.
	 */
	private CallbackContext _callbackSyncStatus;
	/**
	 * Set by the sync action and cleared again once a finished or failed status broadcast has
	 * answered it, so each sync request is answered once.
	 */
	private CallbackContext _callbackSyncNow;
	/**
	 * Set by onNewAppointment; used as the callback for startAppointment items that the
	 * appointment broadcast receiver queues.
	 */
	private CallbackContext _callbackNewIntent;
	private CallbackContext _callbackDataArrived;
	private CallbackContext _callbackPriorityOrderArrived;
	private CallbackContext _callbackSchemaUpdateArrived;
	private CallbackContext _callbackBlacklistArrived;
	private Context _context;
	/**
	 * Filled from Cordova pool threads and from the appointment receiver, and drained by
	 * ASyncExecutor; the concurrent queue lets adds and polls overlap without extra locking.
	 */
	private ConcurrentLinkedQueue<ASyncExecuteItem> _queue = new ConcurrentLinkedQueue<ASyncExecuteItem>();
	/**
	 * Null means no connection object exists; bindSyncService uses that to decide whether to bind
	 * again, while executeAsync also checks getIsCommServiceBound because the object exists before
	 * the bind completes.
	 */
	private CommServiceConnection _commService = null;
	private ASyncExecutor _executor;
        private FirebaseMessaging firebaseMessaging;
        /**
         * Created lazily on the first execute call and removed in onDestroy.
         */
        private BroadcastReceiver receiver;
	private RegisterClient registerClient;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{	
		super.initialize(cordova, webView);
		// The application context is used for binding and local broadcasts, so they are not tied
		// to one activity instance.
		_context = cordova.getActivity().getApplicationContext();
		bindSyncService();
	}

	@Override
	public void onDestroy()
	{
		// Only the appointment receiver is removed here; _syncResponse is unregistered together
		// with the service in unbindSyncService.
		if (receiver != null) {
			try {
	            LocalBroadcastManager.getInstance(webView.getContext()).unregisterReceiver(receiver);
	        } catch (Exception e) {
	            Log.e(TAG, "Error unregistering register receiver: " + e.getMessage(), e);
	        } finally {
	            // Cleared in finally so that a later execute registers a fresh receiver even if
	            // unregistering threw.
	            receiver = null;
	        }
		}
	}
	
	@Override
	public void onResume(boolean multitasking)
	{
		// Does nothing while a connection object still exists, so initialize followed by onResume
		// binds only once.
		bindSyncService();
	}
	
	@Override
	public void onPause(boolean multitasking) 
	{		
		// Unregistering and unbinding happen only when the connection reports itself bound.
		unbindSyncService();
	}
	
	private void bindSyncService()
	{
		//Ensure that the first thing if cordova start, is to set-up the Sync Service.
		if (_commService == null)
		{
			// The receiver is registered in the same branch as the bind, so it is registered once
			// per connection object and matches the single unregister in unbindSyncService.
			_commService = new CommServiceConnection(this);
			Intent intent =	_commService.getServiceIntent(_context);
			_context.bindService(intent, _commService, Context.BIND_AUTO_CREATE);
			
			//Start listening to new updates from the service
			IntentFilter filter = new IntentFilter();
			// These action names must match the strings that the _syncResponse branches compare
			// against.
			filter.addAction("SyncServiceStatusChanged");
			filter.addAction("SyncServiceDataArrived");
			filter.addAction("SyncServicePriorityOrderArrived");
			filter.addAction("SyncServiceSchemaUpdateArrived");
			filter.addAction("SyncServiceBlacklistArrived");
			LocalBroadcastManager.getInstance(_context).registerReceiver(_syncResponse, filter);
		}		
	}
	
	private void unbindSyncService()
	{
		//ensure that we can call this from cordova without it crashing later
		if (_commService != null && _commService.getIsCommServiceBound())
		{
			//Stop listening to new updates from the service
			LocalBroadcastManager.getInstance(_context).unregisterReceiver(_syncResponse);
						
			//Stop the service			
			_context.unbindService(_commService);
			// Clearing the field lets the next bindSyncService create a new connection and
			// register the receiver again.
			_commService = null;
		}		
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
	{
		try
		{
			setContext(cordova);
			// Copied into final locals so that the anonymous Runnable can capture them.
			final String TEST = action;
			final JSONArray ARGS = args;
			final CallbackContext CALLBACK = callbackContext;
			
			// The work leaves the calling thread; the result of executeAsync, queued or direct, is
			// sent from the pool thread.
			cordova.getThreadPool().execute(new Runnable() 
			{
				public void run() 
				{	
					PluginResult result = executeAsync(TEST, ARGS , CALLBACK);
					CALLBACK.sendPluginResult(result);
				}
			});
			// True only means the action was accepted for processing; an unknown action still
			// reaches JavaScript later as INVALID_ACTION through the callback.
			return true;
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Error : " + ex.getMessage());
			return false;
		}		
	}
	
	public void setContext(CordovaInterface cordova) { }
	
	public PluginResult executeAsync(String action, JSONArray args, final CallbackContext callbackContext) {
		// Registered on the first execute of any action, not only appointment-related ones.
		if (receiver == null) {
            final CallbackContext callback = callbackContext;
            IntentFilter intentFilter = new IntentFilter("com.example.Broadcast");
            receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent)
                {
                    // queue a startAppointment request with the data of the broadcast
                    JSONArray jsonArr = new JSONArray();
                    // The three extras become args 0 to 2 in the order that the startAppointment
                    // branch of handleExecute reads them.
                    jsonArr.put(intent.getExtras().getString("activitytypeid"));
                    jsonArr.put(intent.getExtras().getString("assettypeid"));
                    jsonArr.put(intent.getExtras().getString("asset"));

                    ASyncExecuteItem[] queueItem = null;
                    queueItem = new ASyncExecuteItem[]{ new ASyncExecuteItem() };

                    queueItem[0].Action = "startAppointment";
                    queueItem[0].Args = jsonArr;
                    // This is null if JavaScript has not yet called onNewAppointment.
                    queueItem[0].Callback = _callbackNewIntent;

                    _queue.add(queueItem[0]);
                    // With the service bound, nothing else drains the queue: run it now.
                    if (_commService != null && _commService.getIsCommServiceBound()) {
                        new ASyncExecutor().execute(_queue);
                    }
                }
            };
			// The container sends this broadcast inside the app only.
			LocalBroadcastManager.getInstance(webView.getContext()).registerReceiver(receiver, intentFilter);
        }

		// If service not bound yet, queue up requests, otherwise run request at once
		if (_commService == null || !_commService.getIsCommServiceBound()) 
		{
			ASyncExecuteItem[] queueItem = null;
			queueItem = new ASyncExecuteItem[]{ new ASyncExecuteItem() };
			queueItem[0].Action = action;
			queueItem[0].Args = args;			 
			queueItem[0].Callback = callbackContext;

			_queue.add(queueItem[0]);			
			
            // Keeping the callback open lets the result produced when the queue is replayed still
            // reach JavaScript; for example, a sync call made before binding is queued here, then
            // replayed by ASyncExecutor once connected.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);

            return pluginResult;
		}
		else
		{      
			return handleExecute(action, args, callbackContext);
		}
    }
	
	/**
	 * Dispatches on the action string. It is called directly from a pool thread when the service
	 * is bound, or from the UI thread when ASyncExecutor replays queued items.
	 */
	private PluginResult handleExecute(String action, JSONArray args, CallbackContext callbackContext)
	{
		//Status callback
		if (action.equals("subscribeSyncStatus"))
		{
			Log.d(TAG, "subscribeSyncStatus recieved with callback id: " + callbackContext.getCallbackId());
			// Subscribe actions only store the callback and keep it open; data arrives later from
			// _syncResponse.
			_callbackSyncStatus = callbackContext;
			PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
			result.setKeepCallback(true); // Keep callback
			return result;
		}
		else if (action.equals("subscribeDataArrived"))
		{
			_callbackDataArrived = callbackContext;
			PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
			result.setKeepCallback(true); // Keep callback
			return result;
		}
		else if (action.equals("subscribePriorityOrderArrived"))
		{
			_callbackPriorityOrderArrived = callbackContext;
			PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
			result.setKeepCallback(true); // Keep callback
			return result;
		}
		else if (action.equals("subscribeSchemaUpdateArrived"))
		{
			_callbackSchemaUpdateArrived = callbackContext;
			PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
			result.setKeepCallback(true); // Keep callback
			return result;
		}
		else if (action.equals("subscribeBlacklistArrived"))
		{
			_callbackBlacklistArrived = callbackContext;
			PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
			result.setKeepCallback(true); // Keep callback
			return result;
		}
		else if (action.equals("onNewAppointment")){
			_callbackNewIntent = callbackContext;
			PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
			result.setKeepCallback(true); // Keep callback
			return result;
		}
		//When sync-ed, track this callback (has to be as a variable accessed during callback)
		else if (action.equals("sync"))
		{
			if (_commService != null) {	
				// The callback is stored before syncNow so that a status broadcast arriving
				// quickly can already find it.
				_callbackSyncNow = callbackContext;
				_commService.syncNow();
	            //When sync is done, the callback will be called.
	            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
	            result.setKeepCallback(true);
	            return result;
            }
            Log.e(TAG, "SyncPlugin called too early into Sync Service while sync. Sync will not be enabled!");
            // Without a service the caller gets ERROR, but the callback is still kept open.
            PluginResult result = new PluginResult(PluginResult.Status.ERROR);
            result.setKeepCallback(true);
            return result;
		}
		//send custom message to the server
		else if (action.equals("send"))
		{
			if (_commService != null) {									
				// optJSONObject yields null when the first argument is missing or is not an
				// object.
				_commService.sendJSON(args.optJSONObject(0));
            } else {
            	Log.e(TAG, "SyncPlugin called too early into Sync Service while send. Sync will not be enabled!");
            }
            // OK is returned even when no service existed and nothing was sent; only the log
            // records that case.
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(true);
            return result;
		}
		//once logged on, notify the sync service
		else if (action.equals("sendLoggedOn"))
		{
			try
			{
				if (_commService != null) {									
					_commService.sendLogOn();
					PluginResult result = new PluginResult(PluginResult.Status.OK);
	                // Unlike sync, this answer closes the JavaScript callback.
	                result.setKeepCallback(false);
	                return result;
	            }
	            Log.e(TAG, "SyncPlugin called too early into Sync Service while sendLoggedOn. Sync will not be enabled!");
				// With no service, the callback is closed with NO_RESULT, so JavaScript gets
				// neither success nor an error.
				PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
	            result.setKeepCallback(false);
	            return result;
			}
			
			catch (Exception ex)
			{
				Log.e(TAG, "Something went wrong during the sendLoggedOn! Sync will not be enabled!");
	            PluginResult result = new PluginResult(PluginResult.Status.ERROR);
	            result.setKeepCallback(false);
	            return result;
			}
		}
		//Enabling Sync Plugin
		else if (action.equals("enable"))
		{
			if (_commService != null) {
				_commService.enable();
            } else {
            	Log.e(TAG, "SyncPlugin called too early into Sync Service! Sync will not be enabled!");
            }
			// Push registration runs even when the service was missing and enable was skipped.
			registerForPushNotifications();
			return new PluginResult(PluginResult.Status.OK);
		}	
		//disabling the SyncPlugin
		else if (action.equals("disable"))
		{
			if (_commService != null) {
                _commService.disable();
            } else {
            	Log.e(TAG, "SyncPlugin called too early into Sync Service! Sync will not be disabled!");
            }				
			return new PluginResult(PluginResult.Status.OK);
		}
		//Check the queue size of the service. For now only works inbound & outbound.
		//Inbound: data coming into the device
		//Outbound: data being send out of the device 
		else if (action.equals("getInboundQueueCount") || action.equals("getOutboundQueueCount"))
		{			
			if (_commService != null) {	
				// Both queue actions share this branch; the action name chooses which counter is
				// read.
				int count = 0;
        		if (action.equals("getInboundQueueCount"))
        			count = _commService.getInboundQueueCount();
        		else if (action.equals("getOutboundQueueCount"))
        			count = _commService.getOutboundQueueCount();      		
         		
        		JSONObject data = new JSONObject();
    		    try {
    		    	// A count of 3 reaches JavaScript as {"value":3}.
    		    	data.put("value", count);
    		    	return new PluginResult(PluginResult.Status.OK, data);
    		    }
    		    catch (Exception ex) { Log.e(TAG, "Error : " + ex.getMessage()); }
            } else {
            	Log.e(TAG, "SyncPlugin called too early into Sync Service while getQueueCount. Sync will not be enabled!");
            	return new PluginResult(PluginResult.Status.ERROR);
            }
			
		}
		//Check if a new appointment has started
		else if (action.equals("startAppointment")){
			try{

				JSONObject jsonObject = new JSONObject();
				// getString throws JSONException when fewer than three arguments are present,
				// which the catch maps to JSON_EXCEPTION.
				final String intentactivitytypeid = args.getString(0);
				final String intentassettypeid = args.getString(1);
				final String intentasset = args.getString(2);

				jsonObject.put("activitytypeid", intentactivitytypeid);
				jsonObject.put("assettypeid", intentassettypeid);
				jsonObject.put("asset", intentasset);

				// The three arguments are echoed back as one object on the kept callback, so
				// repeated appointments reuse the same JavaScript handler.
				PluginResult result = new PluginResult(PluginResult.Status.OK,jsonObject);
				result.setKeepCallback(true); // Keep callback
				return result;
			} catch (JSONException e) {
				Log.e(TAG, "startAppointment needs three arguments: " + e.getMessage());
				return new PluginResult(PluginResult.Status.JSON_EXCEPTION);
			}
		}

	    //Any unsupported operation from within Cordova
	    return new PluginResult(PluginResult.Status.INVALID_ACTION, "Unsupported Operation: " + action);
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// The executor is stored here, but the appointment receiver creates its own executor each
		// time it drains the queue.
		_executor = new ASyncExecutor();
		_executor.execute(_queue);		
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Clearing the field makes executeAsync queue requests again and lets bindSyncService bind
		// a new connection.
		_commService = null;		
	}
		
	/**
	 * Receives the status and data updates broadcast by the sync service.
	 */
	private BroadcastReceiver _syncResponse = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//Check which action is triggering this update
		    String action = intent.getAction();		    
			if (action.equals("SyncServiceStatusChanged"))
			{				
				//Only deal with the status changing here.
				Bundle extras = intent.getExtras();
		        if (extras != null)
		        {
		        	// Bundle getters return 0 when a key is absent, so a broadcast without these
		        	// extras reports 0 for both.
		        	final int status = extras.getInt("SyncServiceStatus");
		        	final long lastSync = extras.getLong("SyncServiceLastSync");
	
	        	    // Results are sent from the UI thread; the broadcast itself supplies only the
	        	    // primitive values captured above.
	        	    cordova.getActivity().runOnUiThread(new Runnable() {
					    public void run() 
					    {	
		    				try
		    				{		    					
		    					JSONObject data = new JSONObject(); 
		    					data.put("status", status);
		    					data.put("lastSync", lastSync);
		    					
		    					// Every status change goes to the subscriber as a JSON string with
		    					// status and lastSync keys, and the callback is kept for the next
		    					// change.
		    					if (_callbackSyncStatus != null)
			    				{
		    						PluginResult result = new PluginResult(PluginResult.Status.OK, data.toString());
		    						result.setKeepCallback(true);
		    						Log.d(TAG, "Calling callback _callbackSyncStatus with callback id: " + _callbackSyncStatus.getCallbackId());
			    					_callbackSyncStatus.sendPluginResult(result);
								}
		    					
		    					if (_callbackSyncNow != null)
		    					{
		    						//If the status has changed to finished syncing data
		    						//Then stop listening to _callbackSyncNow					
		    						if (status == CommServiceConnection.SYNC_STATUS_SYNC_FINISHED)
		    						{
		    							// Only the finished and failed statuses answer a pending
		    							// sync; any other status leaves _callbackSyncNow waiting.
		    							PluginResult result = new PluginResult(PluginResult.Status.OK);
		    	                    	result.setKeepCallback(false);
		    	                    	_callbackSyncNow.sendPluginResult(result);
		    	                    	// Clearing the field means a later finished broadcast
		    	                    	// cannot answer the same request twice.
		    	                    	_callbackSyncNow = null;
		    						}
		    						else if (status == CommServiceConnection.SYNC_STATUS_SYNC_FAILED)
		    						{
		    							PluginResult result = new PluginResult(PluginResult.Status.ERROR);
		    	                    	result.setKeepCallback(false);
		    	                    	_callbackSyncNow.sendPluginResult(result);
		    	                    	_callbackSyncNow = null;
		    						}
		    					}
	    					}
		    				catch (Exception ex) 
				    		{
		    					Log.e(TAG, "Error : " + ex.getMessage());
		    					PluginResult result = new PluginResult(PluginResult.Status.ERROR);
								result.setKeepCallback(true);
								_callbackSyncStatus.sendPluginResult(result);
				    		}
						}
				    });
		        }  
			}
			else if (action.equals("SyncServiceDataArrived") || action.equals("SyncServicePriorityOrderArrived"))
			{
				// The broadcast is handled only when this extra equals the literal marker; any
				// other value drops it silently.
				final String data = intent.getExtras().getString("SyncServiceSyncStats");
				if ("SyncServiceSyncStats".equals(data))
				{
					//This message is for us, so let's create a callback according to the type
					String syncStats = null;
		        	CallbackContext callback = null;
		        	// Without a subscriber the stats are kept for the first one.
		        	if (action.equals("SyncServiceDataArrived") && _callbackDataArrived != null) {
		        		callback = _callbackDataArrived;
		        		// Reading and resetting under the shared object's lock keeps the snapshot
		        		// and the reset atomic against other code that locks the same object, so
		        		// each delivery carries only stats gathered since the previous one.
		        		synchronized(VelririaApplication.CumulativeSyncStats) {
		        			syncStats = VelririaApplication.CumulativeSyncStats.toString();
		        			VelririaApplication.ResetCumulativeSyncStats();
		        		}
		        	} else if (action.equals("SyncServicePriorityOrderArrived") && _callbackPriorityOrderArrived != null) { 
		        		callback = _callbackPriorityOrderArrived;
		        		synchronized(VelririaApplication.NotificationStats) {
		        			syncStats = VelririaApplication.NotificationStats.toString();
		        			VelririaApplication.ResetNotificationStats();
		        		}
		        	} 	        
		        		        	
		        	if (callback == null) {
		        		return;
		        	}
		        	final String finalSyncStats = syncStats;
		        	final CallbackContext finalCallback = callback;
		        	// The snapshot is taken on the receiver thread; only the send is posted to the
		        	// UI thread.
		        	cordova.getActivity().runOnUiThread(new Runnable() {
					    public void run() 
					    {
					    	PluginResult result = new PluginResult(PluginResult.Status.OK, finalSyncStats);
					    	result.setKeepCallback(true);				
							finalCallback.sendPluginResult(result);
						}
				    });
				}
			}
			else if (action.equals("SyncServiceSchemaUpdateArrived"))
			{
				try
				{				
	        		// A malformed payload or a missing schema key throws and is only logged, so
	        		// JavaScript receives nothing for that update.
	        		JSONObject json = new JSONObject(intent.getExtras().getString("SyncServiceSchemaUpdateArrivedData"));
	        		// The schema value is replaced by its string form, so {"schema":{"a":1}}
	        		// reaches JavaScript as {"schema":"{\"a\":1}"}.
	        		json.put("schema", json.get("schema").toString());
	        		final String finalJson = json.toString();
	        		// The callback is captured when the broadcast arrives, and the null check runs
	        		// on the UI thread, so an update with no subscriber is dropped.
	        		final CallbackContext finalCallback = _callbackSchemaUpdateArrived;
	        		cordova.getActivity().runOnUiThread(new Runnable() {
					    public void run() {	
						    PluginResult result = new PluginResult(PluginResult.Status.OK, finalJson);
						    result.setKeepCallback(true);				
							if (finalCallback != null) {
								finalCallback.sendPluginResult(result);
							}
						}
					});	
				}
				catch (Exception ex) { Log.e(TAG, "Error : " + ex.getMessage()); }
			}
			else if (action.equals("SyncServiceBlacklistArrived"))
			{
				try
				{				
	        		// Parsing and reserializing means invalid JSON throws and is logged instead of
	        		// being forwarded.
	        		final String finalBlacklist = new JSONObject(intent.getExtras().getString("SyncServiceBlackistArrivedData")).toString();
	        		final CallbackContext finalCallback = _callbackBlacklistArrived;
	        		cordova.getActivity().runOnUiThread(new Runnable() {
					    public void run() {	
						    PluginResult result = new PluginResult(PluginResult.Status.OK, finalBlacklist);
						    result.setKeepCallback(true);				
							if (finalCallback != null) {
								finalCallback.sendPluginResult(result);
							}
						}
					});	
				} catch (Exception ex) { Log.e(TAG, "Error : " + ex.getMessage()); }
			}			
		}
	};
	
	/**
	 * Custom class to store the passed on arguments from the App to the queue.
	 */
	private class ASyncExecuteItem
	{
		/**
		 * Holds one deferred execute call so it can be replayed later with its original callback.
		 */
		public CallbackContext Callback;	
		public String Action;
		public JSONArray Args;
	}

	/**
	 * Runs the queued requests on the UI thread once the service is connected.
	 */
	private class ASyncExecutor extends AsyncTask<ConcurrentLinkedQueue<ASyncExecuteItem>, Void, Boolean>
	{	
		/**
		 * Runs on a background thread but only polls the queue; each handleExecute runs on the UI
		 * thread, one post per item.
		 */
		@Override
		protected Boolean doInBackground(ConcurrentLinkedQueue<ASyncExecuteItem>... queues)
		{		
			try
			{				
				if (queues != null && queues.length > 0)
				{
					final ConcurrentLinkedQueue<ASyncExecuteItem> queue = queues[0];
					while (!queue.isEmpty())
					{
						// poll can return null if another drainer empties the queue between
						// isEmpty and poll, which the null check covers.
						final ASyncExecuteItem item = queue.poll();
						if (item != null)
						{
							cordova.getActivity().runOnUiThread(new Runnable() {
							    public void run() {								
									item.Callback.sendPluginResult(handleExecute(item.Action, item.Args, item.Callback));
								}
						    });
						}					
					}					
				}				
			}
			catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
			// Returns null whether or not draining succeeded.
			return null;
		}	
	}
	
	private void registerForPushNotifications() {
    	// Falls back to an empty user id when no userid setting exists.
    	String userId = VelririaApplication.hasSetting("userid") ? VelririaApplication.getSetting("userid") : "";
        String commServer = VelririaApplication.getSetting("commserver");	
  
	    //initialise the RegisterClient object
	    registerClient = new RegisterClient(_context, commServer);
	    
	    Log.d(TAG, "registering client");
	    
		// The background step only requests the token; registration happens later in the
		// completion listener.
		new AsyncTask<Object, Object, Object>() {
		    @Override
		    protected Object doInBackground(Object... params) {
		        Log.d(TAG, "doInBackground");
		        try {
					FirebaseMessaging.getInstance().getToken()
				       .addOnCompleteListener(new OnCompleteListener<String>() {
				           @Override
				           public void onComplete(@NonNull Task<String> task) {
				               // On failure the error is logged and no registration is attempted.
				               if (!task.isSuccessful()) {
				                   Log.w(TAG, "Fetching FCM registration token failed", task.getException());
				                   return;
				               }

				               // Get new FCM registration token
				               String regId = task.getResult();

				               Log.d(TAG, "regId: " + regId);

				               // Registers the token for the user with an empty tag set; any
				               // exception is logged and not reported to JavaScript.
				               try {
					                //register user with RegisterClient object
									registerClient.register(userId, regId, new HashSet());
				               } catch (Exception e) {
			            	    	Log.e(TAG, "Exception thrown with message: " + e.getMessage());
				               }
					       }
					   });
		            return null;
		        } catch (Exception ex) {
		            Log.e(TAG, ex.getMessage());
		            return ex;
		        }
		    }
		    @Override
		    protected void onPostExecute(Object result) {
		        // Runs on the UI thread once doInBackground returns, which happens after getToken
		        // has been requested rather than after onComplete has registered the token.
		        Log.i(TAG, "Successfully registered for Push Notifications");
		    }
		}.execute(null, null, null);
	}
}
