/*
 * Binds clients to SyncService through a ServiceConnection that keeps the CommServiceBinder it
 * receives on connect and forwards calls to it. It also defines the action names, extra keys and
 * status codes used with that service's broadcasts. Connect and disconnect callbacks are passed on
 * to an optional host connection. Most forwarding methods do nothing, or return false or 0, while
 * no binder is held. sendJSON instead adds the message to a queue that onServiceConnected empties
 * in order. The queue is locked on itself, so adding to it, direct sends and the emptying never
 * run at the same time.
 */
package com.velriria.mobileclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.velriria.mobileclient.sync.SyncService;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

public class CommServiceConnection implements ServiceConnection {

    ////////////////////////////////////////////////////////////////////////////////////////
    //region Constants

    private static final String TAG = "CommServiceConnection";

    //Broadcast intents:
    public static final String ACTION_DATA_ARRIVED = "SyncServiceDataArrived";
    public static final String ACTION_SCHEMA_UPDATE_ARRIVED = "SyncServiceSchemaUpdateArrived";
    public static final String ACTION_BLACKLIST_ARRIVED = "SyncServiceBlacklistArrived";
    public static final String ACTION_PRIORITY_ORDER_ARRIVED = "SyncServicePriorityOrderArrived";

    //Parameters for the DATA_ARRIVED intent
    public static final String DATA_ARRIVED_TABLE_STATS = "SyncServiceSyncStats";
    public static final String DATA_SCHEMA_UPDATE_ARRIVED = "SyncServiceSchemaUpdateArrivedData";
    public static final String DATA_BLACKLIST_ARRIVED = "SyncServiceBlackistArrivedData";

    //Actions of the service
    public static final String ACTION_FILE_ARRIVED = "SyncServiceFileArrived";
    public static final String ACTION_SYNC_STATUS_CHANGED = "SyncServiceStatusChanged";

    //Parameters for the SYNC_STATUS_CHANGED intent
    public static final String SYNC_STATUS = "SyncServiceStatus";
    public static final String SYNC_STATUS_MSG = "SyncServiceStatusMsg";

    public static final String LAST_SYNC = "SyncServiceLastSync";

    /**
     * Status codes run from 0 to 6 in order. Each value must stay distinct so the statuses can be
     * told apart.
     */
    public static final int SYNC_STATUS_NONE = 0;
    public static final int SYNC_STATUS_INITIALIZING = 1;
    public static final int SYNC_STATUS_SYNC_START = 2;
    public static final int SYNC_STATUS_SYNC_OK = 3;
    public static final int SYNC_STATUS_SYNC_FAILED = 4;
    public static final int SYNC_STATUS_SYNC_FINISHED = 5;
    public static final int SYNC_STATUS_SYNC_TOKENEXPIRED = 6;


    //SyncStatistics
    public static final String SYNC_STATISTICS = "SyncStatistics";
    /**
     * Key names for the parts of one sync statistics entry: start, end, duration, status and
     * status message.
     */
    public static final String SYNC_STATISTICS_START = "Start";
    public static final String SYNC_STATISTICS_END = "End";
    public static final String SYNC_STATISTICS_DURATION = "Duration";
    public static final String SYNC_STATISTICS_STATUS = "Status";
    public static final String SYNC_STATISTICS_STATUS_MSG = "StatusMsg";

    ////////////////////////////////////////////////////////////////////////

    public static ArrayList<SyncStatItem> SyncInfo = new ArrayList<>();


    ////////////////////////////////////////////////////////////////////////////////////////
    //endregion


    ////////////////////////////////////////////////////////////////////////////////////////
    // region Properties
    //private global and static properties

    private CommServiceBinder _service;
    private boolean _isCommServiceBound;
    /**
     * Holds JSON messages passed to sendJSON that could not be sent at once. Every access is
     * inside synchronized(fifo).
     */
    private LinkedList<JSONObject> fifo = new LinkedList<JSONObject>();

    //endregion

    ////////////////////////////////////////////////////////////////////////////////////////
    // region Delegate callbacks
    //private global and static delegates and related methods

    //The following properties and methods are for relaying the onServiceConnected and onServiceDisconnected
    //callbacks to the host ServiceConnection passed to this CommServiceConnection.
    ServiceConnection _host;

    /**
     * The host may be null. The connection still works, but onServiceConnected then logs an error.
     */
    public CommServiceConnection(ServiceConnection host) {
        _host = host;
    }

    public CommServiceConnection() {
        this(null);
    }

    //endregion


    ///////////////////////////////////////////////////////////////////////////////////////////
    // region Getters

    public  boolean getIsCommServiceBound() {
        return _isCommServiceBound;
    }

    //endregion

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Event handlers for startService, bindService, stopService

    //The implementation of the ServiceConnection.
    //The components of an application use this interface by calling the
    //public methods implemented in SyncService in combination with an
    // object of this ServiceConnection

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        // The cast throws ClassCastException if the bound service returns any other binder type.
        _service = (CommServiceBinder) service;
        _isCommServiceBound = true;
        // The host is told about the connection before the queued messages are sent.
        if (_host!=null) {
            _host.onServiceConnected(className, service);
        } else Log.e(TAG,"No host available for the CommServiceConnection!");
        //Send everything that was queued while the service was not connected
        synchronized(fifo) {
            // The queue is emptied while holding the lock, so a sendJSON on another thread waits
            // until it is done. For example, A and B are queued, then C arrives during the drain:
            // C finds the queue empty and goes out after A and B.
            while(!fifo.isEmpty()) {
                JSONObject j = fifo.removeFirst();
                _service.sendJSON(j);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
        // Only the bound flag is cleared here. The host relay mirrors onServiceConnected, but
        // nothing is logged when there is no host.
        _isCommServiceBound = false;
        if (_host!=null) {
            _host.onServiceDisconnected(arg0);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public Intent getServiceIntent(Context ctx) {
        // Builds an explicit intent that names SyncService, to be used when starting or binding it
        // from the given context.
        return new Intent(ctx,SyncService.class);
    }

    /**
     * Without a binder the value is only logged and is not kept for a later connection.
     */
    public void setFileArrivedHandlerAttached(boolean value) {
        if (_service!=null) {
            Log.d(TAG,"File arrived handler attached");
            _service.setFileArrivedHandlerAttached(value);
        } else Log.d(TAG,"File arrived handler could not be attached because service is null");
    }

    /**
     * enable, disable, start, stop and syncNow have no effect while no binder is held, unlike
     * sendJSON, which queues.
     */
    public void enable() {
        if (_service!=null) {_service.enable();}
    }

    public void disable() {
        if (_service!=null) {_service.disable();}
    }

    public void start(Intent intent) {
        if (_service!=null) _service.start(intent);
    }

    public void stop() {
        if (_service!=null) _service.stop();
    }

    public void syncNow() {
        if (_service!=null) _service.syncNow();
    }

    public void sendJSON(JSONObject json) {
        synchronized(fifo) {
            // A message is sent directly only when a binder exists and nothing is waiting.
            // Otherwise it is added at the end so it cannot overtake earlier queued messages.
            if (_service!=null && fifo.isEmpty()) {
                _service.sendJSON(json);
            } else fifo.add(json);
        }
    }

    public void sendLogOn() {
        if (_service!=null) _service.sendLogOn();
    }


    /**
     * Returns false when no binder is held, so false can mean either not bound or a failure
     * reported by the service.
     */
    public boolean sendLogging(String subtype, String logData, boolean showDialog) {
        if (_service!=null) {
            return _service.sendLogging(subtype, logData, showDialog);
        } else return false;
    }

    /**
     * Returns 0 when no binder is held, the same value as an empty queue.
     */
    public int getInboundQueueCount() {
        if (_service!=null) {
            return _service.getInboundQueueCount();
        }
        return 0;
    }

    public int getOutboundQueueCount() {
        if (_service!=null) {
            return _service.getOutboundQueueCount();
        } return 0;
    }

    public CommServiceConnection getInstance() {
        return this;
    }
}
