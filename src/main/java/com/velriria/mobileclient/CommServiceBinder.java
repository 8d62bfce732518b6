package com.velriria.mobileclient;

import android.content.Intent;
import android.os.Binder;

import org.json.JSONObject;

/**
 * A binder into which one can issue logging, enable, disable, and sync commands to the SyncService.
 */
public abstract class CommServiceBinder extends Binder {
	/**
	 * Returns the number of queue outbound messages.
	 * @return The number of queued messages.
	 */
	public abstract int getOutboundQueueCount();
	/**
	 * Returns the number of queue inbound messages.
	 * @return The number of queued messages.
	 */
	public abstract int getInboundQueueCount();

	/** Direct the Service to stop running */
	public abstract void stop();
	/** Direct the Service to start running. */
	public abstract void start(Intent parentIntent);
	/** Directs the Service to enable any timers for automatic syncing. */
	public abstract void enable();
	/** Directs the Service to disable any timers for automatic syncing. */
	public abstract void disable();
	/**
	 * Allows user to log additional information.
	 * @param tag The tag to identify the function/location the logging came from.
	 * @param message The information to log.
	 * @param isError Is this an error being logged or is informational (convenience)
     */
	public abstract boolean sendLogging(String tag, String message, boolean isError);
	/**
	 * Called to initialize the service and report to the server that we've just come online.
	 */
	public abstract void sendLogOn();
	/** Sends arbitrary JSON object to the server immediately. */
	public abstract void sendJSON(JSONObject json);
	/** Directs the Service to sync now. */
	public abstract void syncNow();
	/** Indicate that a client has registered a FileArrivedHandler */
	public abstract void setFileArrivedHandlerAttached(boolean isAttached);
}
