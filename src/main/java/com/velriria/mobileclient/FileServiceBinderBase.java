/*
 * Abstract Binder type whose subclasses accept a file description as JSON.
 */
package com.velriria.mobileclient;

import android.os.Binder;

import org.json.JSONObject;

public abstract class FileServiceBinderBase extends Binder {

    public abstract void sendFile(JSONObject json);
}
