/*
 * A WorkManager worker. On each run it registers a fused location callback on the main looper and
 * returns success straight away, so locations arrive after doWork has finished. The constructor
 * reads administrationId and geoTaggingInterval from the input data (defaults 1 and 300) and binds
 * a CommServiceConnection. The static sActiveWorker holds the latest run: a new run removes the
 * previous run's callback and unbinds its service before registering its own. Each batch of
 * locations is sent as one MSG_EngineerPosition JSON message per location, but only if the stored
 * LastGpsSyncDate plus the interval lies in the past. A hand-off to the comm service stores the
 * current time as the new LastGpsSyncDate. The LocationListener and GoogleApiClient callbacks only
 * log or do nothing.
 */
package com.velriria.mobileclient.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.velriria.mobileclient.CommServiceConnection;
import com.velriria.mobileclient.VelririaApplication;
import com.velriria.mobileclient.Utils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsWorker extends Worker implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    static final String TAG = "GpsWorker";

    private CommServiceConnection _commService = null;
    private int _administrationId = 1;
    private int _geoTaggingInterval = 300;

    private FusedLocationProviderClient mFusedLocationClient;
    // The run whose location updates are active: each run takes over from the one before.
    private static GpsWorker sActiveWorker;


    public GpsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        Log.d(TAG,"Initializing GPS Worker");
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        _administrationId = workerParams.getInputData().getInt("administrationId", 1);
        _geoTaggingInterval = workerParams.getInputData().getInt("geoTaggingInterval", 300);

        // Binding starts at construction, before doWork. _commService is set at once, while its
        // bound flag may stay false until the connection completes.
        bindSyncService();
    }


    /**
     * This callback runs on the main looper. The throttle check is made once per batch, so when it
     * passes, every location in the batch is sent, each one rewriting LastGpsSyncDate.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Log.d(TAG,"onLocationResult callback");
            Log.d(TAG,"onLocationResult || total number of locations collected: " + locationResult.getLocations().size());
            if (canSendLocationToServer()) {
                for (Location location : locationResult.getLocations()) {
                    Log.i(TAG,"Looping over locations:: Location: "+ location.getLatitude()+" "+location.getLongitude());
                    GpsWorker.this.sendLocationToServer(location);
                }
            }
        }
    };
    public class GpsWorkerBinder extends Binder {

        public GpsWorker getWorker() {
            Log.d("GpsWorkerBinder","Binding GPS Worker");
            return GpsWorker.this;
        }
    }

    @SuppressLint("MissingPermission")
    @Override @NonNull
    public Result doWork() {
        Log.d(TAG,"Getting location update");
        // The constructor has already created the client. This only rebuilds it, from the
        // application context, if the field was cleared.
        if (mFusedLocationClient == null)
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        LocationRequest locationRequest = new LocationRequest();
        // The multiplication is int arithmetic: 300 seconds gives 300000 ms, and intervals above
        // 2147483 seconds overflow before being widened to long.
        locationRequest.setInterval(_geoTaggingInterval * 1000);
        // Updates may arrive as often as every 2 minutes, whatever the interval is.
        locationRequest.setFastestInterval(2*60*1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        Log.i(TAG,"RequestLocationUpdates: created locationRequest object, starting requestLocationUpdates from Google Play Services");

        // sActiveWorker is static, so it lasts across runs within one process. On the first run
        // after the process starts it is null and nothing is removed. The earlier callback is
        // removed through this run's client.
        if (sActiveWorker != null) {
            mFusedLocationClient.removeLocationUpdates(sActiveWorker.mLocationCallback);
            sActiveWorker.unbindSyncService();
        }
        sActiveWorker = this;
        // The main looper delivers the callbacks, so updates keep arriving after doWork returns,
        // until a later run removes them.
        mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper());

        return Result.success();
    }


    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG,"onLocationResult callback");
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {}

    @Override
    public void onProviderEnabled(String s) {    }

    @Override
    public void onProviderDisabled(String s) {    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {    }

    @Override
    public void onConnectionSuspended(int i) {    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {    }


    private boolean canSendLocationToServer() {
        Log.d(TAG,"Checking if location can be send to server");
        boolean result = true;
        // The stored value is epoch milliseconds written by sendLocationToServer. Null means
        // nothing has been sent yet, so sending is allowed.
        String savedDate = VelririaApplication.getSetting("LastGpsSyncDate");

        if (savedDate == null) {
            Log.d(TAG,"Last known sync date is null so locations can be send to server");
            return result;
        } else {

            Date lastGpsSyncDate;

            long date;

            // A stored value that is not numeric makes parseLong throw NumberFormatException.
            date = Long.parseLong(savedDate);

            // Set a calendar, add seconds to the calendar & check if this date is in the past.
            Calendar cLastGpsSyncDate = Calendar.getInstance();
            cLastGpsSyncDate.setTimeInMillis(date);
            lastGpsSyncDate = cLastGpsSyncDate.getTime();


            Date now = new Date();

            //last gpsSyncdate + geotaggingInterval seconds < than now
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastGpsSyncDate);
            // Example: a last sync at 10:00:00 with an interval of 300 gives 10:05:00. A batch at
            // 10:04:59 is skipped and one at 10:05:01 is sent; exactly 10:05:00 is skipped,
            // because before is strict.
            calendar.add(Calendar.SECOND, _geoTaggingInterval);

            Log.d(TAG,"Last known sync date was: "+lastGpsSyncDate.toString() +" so should locations be send? + "+calendar.getTime().before(now));

            return calendar.getTime().before(now);
        }
    }

    private void sendLocationToServer(Location location) {
        // A null location is replaced by the fixed default, so a message is still composed.
        if (location == null) {
            Log.d(TAG,"Location of client is unknown, default will be send to the server.");
            location = getDefaultLocation();
        }

        Log.d(TAG,"sending coordinates to server (" + Double.toString(location.getLatitude()) + ", " + Double.toString(location.getLongitude()) + ")");

        JSONObject msg = new JSONObject();
        JSONObject msgContent = new JSONObject();
        JSONObject gpsPosition = new JSONObject();
        try {
            gpsPosition.put("Accuracy", location.getAccuracy());
            gpsPosition.put("Administration_Id", _administrationId);
            gpsPosition.put("Heading", location.getBearing());
            gpsPosition.put("Latitude", location.getLatitude());
            gpsPosition.put("Longitude", location.getLongitude());
            gpsPosition.put("Speed", location.getSpeed());
            // The timestamp is the fix time of the location, not the send time.
            gpsPosition.put("Timestamp", Utils.ConvertDatetimeToUtcString(new Date(location.getTime())));

            msgContent.put("GpsPosition", gpsPosition);
            msg.put("messageType", "MSG_EngineerPosition");
            msg.put("messageContents", msgContent);
        } catch (JSONException e) {
            Log.e(TAG,"Error during message composition. ", e);
            return;
        } catch (Exception e) {
            Log.e(TAG,"Error during message composition. ", e);
            return;
        }

        // LastGpsSyncDate is written only when a connection object exists, and it holds the send
        // time, not the fix time.
        if (_commService != null) {
            _commService.sendJSON(msg);
            VelririaApplication.setSetting("LastGpsSyncDate", String.valueOf(new Date().getTime()));
        } else {
            Log.w(TAG, "Communication service not existing, unable to send GPS data.");
        }
    }

    private Location getDefaultLocation() {
        // Fixed coordinates of 50.0, 50.0 on the passive provider, stamped with the current time.
        Location result = new Location(LocationManager.PASSIVE_PROVIDER);

        result.setLatitude(50.0);
        result.setLongitude(50.0);
        result.setTime(new Date().getTime());

        return result;
    }

    private void bindSyncService() {
        Intent serviceIntent;

        // Binds only when there is no connection object yet. After unbindSyncService clears the
        // field, a later call can bind again.
        if (_commService == null) {
            _commService = new CommServiceConnection();
            serviceIntent = _commService.getServiceIntent(getApplicationContext());

            getApplicationContext().bindService(serviceIntent, _commService, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindSyncService() {
        // Unbinds only once the connection reports it is bound. If it is not bound yet, the field
        // is kept and nothing is released.
        if (_commService != null && _commService.getIsCommServiceBound() == true) {
            getApplicationContext().unbindService(_commService);
            _commService = null;
        }
    }
}
