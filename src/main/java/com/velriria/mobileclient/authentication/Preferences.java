package com.velriria.mobileclient.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.velriria.mobileclient.VelririaApplication;

/**
 * Use this class to manage preferences regarding the mobile client
 */
public class Preferences {

    private final String TAG = "Preferences";
    protected final String PREFS_NAME = "VelririaMobileClientPrefs";
    protected final String USER_KEY = "userProfile";
    protected final String AUTHURL_KEY = "authUrl";
    protected final String MAXDAYSLOGGEDIN = "maxDaysLoggedIn";
    protected final String APPCONFIGVERSIONNUMBER = "appConfigVersionNumber";
    protected final String LASTDATEBETWEENLOGIN = "lastDateBetweenLogIn";
    protected SharedPreferences _prefs;

    /**
     * Initializes a preferences object;
     *
     * @param context
     */
    public Preferences(Context context) {
        _prefs = context.getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * Saves a user profile to the preferences
     *
     * @param userProfile
     */
    public void saveUserProfile(UserProfile userProfile) {
        try {
            Log.d(TAG, "Saving user profile into preferences");
            //removing plain text version of the password
            userProfile.setPassWord("");
            String json = userProfile.toJSONObject().toString();
            putPreference(USER_KEY, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a user profile object loaded from the preferences
     */
    public UserProfile getCachedUserProfile() {
        UserProfile userProfile = null;
        try {
            if (_prefs.contains(USER_KEY)) {
                Log.d(TAG, "Parsing and returning an user profile from preferences");
                String json = _prefs.getString(USER_KEY, "");
                userProfile = new UserProfile(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == userProfile) {
            Log.i(TAG, "Return new user profile");
            userProfile = new UserProfile();
        }
        return userProfile;
    }

    /**
     * Returns the cached authentication service url
     */
    public String getAuthUrl() {
        return _prefs.getString(AUTHURL_KEY, null);
    }

    /**
     * Sets the authentication service url
     *
     * @param url
     */
    public void setAuthUrl(String url) {
        putPreference(AUTHURL_KEY, url);
        VelririaApplication.setSetting("authenticationserviceurl", url);
    }

    /**
     * Returns the maximum number of days a user is loggedIn
     */
    public String getMaxDaysLoggedIn() {
        String returnString = _prefs.getString(MAXDAYSLOGGEDIN, "");
        if (TextUtils.isEmpty(returnString)) {
            returnString = "";
        }
        return returnString;
    }

    /**
     * Sets the maximum number of days a user is loggedIn
     *
     * @param maxDaysLoggedIn
     */
    public void setMaxDaysLoggedIn(String maxDaysLoggedIn) {
        if (TextUtils.isEmpty(maxDaysLoggedIn)) {
            maxDaysLoggedIn = "";
        }
        putPreference(MAXDAYSLOGGEDIN, maxDaysLoggedIn);
        VelririaApplication.setSetting("maxdaysloggedin", maxDaysLoggedIn);
    }

    /**
     * Sets the app configuration version number
     *
     * @param appconfigversionnumber
     */
    public void setAppConfigVersionNumber(String appconfigversionnumber) {
        if (TextUtils.isEmpty(appconfigversionnumber)) {
            appconfigversionnumber = "";
        }
        putPreference(APPCONFIGVERSIONNUMBER, appconfigversionnumber);
        VelririaApplication.setSetting("appconfigversionnumber", appconfigversionnumber);
    }

    /**
     * Returns the last date a user logged in
     */
    public String getLastDateBetweenLogIn() {
        String returnString = _prefs.getString(LASTDATEBETWEENLOGIN, "");
        if (TextUtils.isEmpty(returnString)) {
            returnString = "";
        }
        return returnString;
    }

    /**
     * Sets the last date a user logged in
     *
     * @param lastdatebetweenlogin
     */
    public void setLastDateBetweenLogIn(String lastdatebetweenlogin) {
        if (TextUtils.isEmpty(lastdatebetweenlogin)) {
            lastdatebetweenlogin = "";
        }
        putPreference(LASTDATEBETWEENLOGIN, lastdatebetweenlogin);
        VelririaApplication.setSetting("lastdatebetweenlogin", lastdatebetweenlogin);
    }


    /**
     * Generic method to store a preference
     */
    public void putPreference(String key, String value) {
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }


}
