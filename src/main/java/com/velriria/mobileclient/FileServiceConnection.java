package com.velriria.mobileclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.velriria.mobileclient.filesync.FileService;

import java.util.LinkedList;

import org.json.JSONObject;

public class FileServiceConnection implements ServiceConnection {
    //Connection to the FileService, built like CommServiceConnection.
    //Files sent before the service is connected are queued and sent once it connects.

    private static final String TAG = "FileServiceConnection";

    ////////////////////////////////////////////////////////////////////////////////////////
    //region Constants

    //Actions of the service
    public static final String ACTION_FILESYNC_STATUS = "FileSyncServiceStatus";

    //Parameters for the FILESYNC_STATUS intent
    public static final String ARG_FILESYNC_FILENAME = "FileSyncServiceArgFileName";
    public static final String ARG_FILESYNC_RELATIVEPATH = "FileSyncServiceArgRelativePath";
    public static final String ARG_FILESYNC_FILESTATUS = "FileSyncServiceArgFileStatus";
    public static final String ARG_FILESYNC_FILEID = "FileSyncServiceArgFileId";

    public static final String ARG_FILESYNC_CUSTOMERID = "FileSyncServiceArgCustomerId";
    public static final String ARG_FILESYNC_WORKORDERID = "FileSyncServiceArgWorkOrderId";
    public static final String ARG_FILESYNC_ACTIVITYID = "FileSyncServiceArgActivityId";

    public static final String ARG_FILESYNC_ASSETID = "FileSyncServiceArgAssetId";
    public static final String ARG_FILESYNC_HISTORYITEMID = "FileSyncServiceArgHistoryItemId";
    public static final String ARG_FILESYNC_ANSWERID = "FileSyncServiceArgAnswerId";
    public static final String ARG_FILESYNC_QUOTEID = "FileSyncServiceArgQuoteId";
    public static final String ARG_FILESYNC_QUESTIONID = "FileSyncServiceArgQuestionId";


    ////////////////////////////////////////////////////////////////////////
    //endregion


    ////////////////////////////////////////////////////////////////////////////////////////
    // region Properties
    //private global and static properties

    private FileService.FileServiceBinder _service;
    private boolean _isFileServiceBound;
    /**
     * Guarded by synchronizing on the list itself. Files are sent in the order sendFile was
     * called.
     */
    private LinkedList<JSONObject> fifo = new LinkedList<JSONObject>();

    //endregion

    ////////////////////////////////////////////////////////////////////////////////////////
    // region Delegate callbacks
    //private global and static delegates and related methods

    //The following properties and methods are for relaying the onServiceConnected and onServiceDisconnected
    //callbacks to the host ServiceConnection passed to this FileServiceConnection.
    private ServiceConnection _host;

    /**
     * The host may be null. Callbacks are then only logged and not relayed.
     */
    public FileServiceConnection(ServiceConnection host) {
        this._host = host;
    }

    public FileServiceConnection() {
        this(null);
    }

    //endregion


    ///////////////////////////////////////////////////////////////////////////////////////////
    // region Getters

    public boolean getIsFileServiceBound() {
        return _isFileServiceBound;
    }

    //endregion

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Event handlers for startService, bindService, stopService

    //The implementation of the ServiceConnection.
    //The components of an application use this interface by calling the
    //public methods implemented in FileService in combination with an
    // object of this ServiceConnection

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        // The binder must be a FileService.FileServiceBinder, or this cast throws
        // ClassCastException.
        _service = (FileService.FileServiceBinder) service;
        _isFileServiceBound = true;
        if (_host!=null) {
            _host.onServiceConnected(className, service);
        } else Log.e(TAG,"No host available for the FileServiceConnection!");
        //Send everything that was queued while the service was not connected
        synchronized(fifo) {
            while(!fifo.isEmpty()) {
                JSONObject j = fifo.removeFirst();
                // The queue is drained under the same lock sendFile uses, so a new file cannot
                // overtake a queued one.
                _service.sendFile(j);
            }
            // Called once after the whole queue has been sent, even when the queue was empty.
            _service.stopForegroundService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
        _isFileServiceBound = false;
        if (_host!=null) {
            _host.onServiceDisconnected(arg0);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public Intent getServiceIntent(Context ctx) {
        return new Intent(ctx, FileService.class);
    }

    public void sendFile(JSONObject json) {
        synchronized(fifo) {
            if (_service!=null) {
                Log.d(TAG,"Service connected, sending file.");
                if (fifo.isEmpty()) {
                    Log.d(TAG,"Service connected, sending file directly.");
                    _service.sendFile(json);
                    // Called after every file that is sent directly.
                    _service.stopForegroundService();
                }
                else {
                    Log.d(TAG,"Service connected, sending file to fifo.");
                    // The file is queued behind the files already waiting, so the original order
                    // is kept.
                    fifo.add(json);
                }
            }
            else {
                Log.d(TAG,"Service not connected, sending file to fifo.");
                fifo.add(json);
            }
        }
    }

    public FileServiceConnection getInstance() {
        return this;
    }
}
