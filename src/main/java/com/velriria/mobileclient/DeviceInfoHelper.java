package com.velriria.mobileclient;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

//Identifies the device: uses the Android ID on API 29+ and the IMEI (falling back to the Android ID) on older versions.
public class DeviceInfoHelper {

    private static String LOGTAG = "DEVICEID";
    private TelephonyManager _telManager;
    private Context _context;
    private String _deviceId;

    public DeviceInfoHelper(Context context) {
        this._context = context;
        this._telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getFriendlyDeviceName() {
        //Retrieve information about the brand and model number of the device
        //where this mobile client is running, such as Samsung SM-3800.
        String result = android.os.Build.BRAND + " " + android.os.Build.MODEL;
        Log.i(LOGTAG, "Friendly name of device is: " + result);
        return result;
    }

    /**
     * The ID is cached after the first non-null result. On an exception, a dialog is shown and
     * null is returned, and the next call tries again.
     */
    public String getDeviceId() {
        //Retrieve the device id once and cache it
        try {
            if (this._deviceId==null) {
                this._deviceId = findAvailableDeviceId();
            }
        } catch (Exception e) {
            Log.e(LOGTAG,"Could not obtain device id..");
            Utils.showDialog(_context, _context.getString(R.string.deviceid_unavailable));
            return null;
        }
        return this._deviceId;
    }

    private String findAvailableDeviceId() throws Exception {
        String result = "";
        int myAndroidBuild = Build.VERSION.SDK_INT;

        // Q is API 29. From that version on, the IMEI is not read at all.
        if (myAndroidBuild >= Build.VERSION_CODES.Q) {
            result = getAndroidID();
        }
        else {
            result = getIMEI();
            // Falls back to the Android ID when no usable IMEI is available.
            if (result == null) result = getAndroidID();
        }
        return result;

    }

    //Returns the IMEI, or null if it is unavailable or invalid
    private String getIMEI() {
        String result = _telManager.getDeviceId();
        Log.i(LOGTAG, "IMEI = " + result);
        // An empty value or one made of 15 zeros is treated the same as no IMEI.
        if (result == null || result.isEmpty() || result.equals("000000000000000")) result = null;
        return result;
    }

    public String getAndroidID() {
        String result = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i(LOGTAG, "AndroidID = " + result);
        return result;
    }
}
