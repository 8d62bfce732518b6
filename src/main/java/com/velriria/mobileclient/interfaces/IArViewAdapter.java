/*
 * Contract, marked @Singleton for injection, for the object that reads the JSON options of a
 * Cordova call, turns them into an ArMapping and starts the AR screen for a Cordova plugin.
 */
package com.velriria.mobileclient.interfaces;

import android.content.Context;

import com.velriria.mobileclient.adapters.ArMapping;

import javax.inject.Singleton;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * * Android specific interface for AR handling
 */
@Singleton
public interface IArViewAdapter {

    JSONObject getOptions();

    void checkStringIsNullOrEmpty(String methodName, String value) throws JSONException;

    ArMapping getMappingFromOptions() throws JSONException;

    void startArView(CordovaInterface cordova, CordovaPlugin plugin, Context applicationContext) throws JSONException;
}
