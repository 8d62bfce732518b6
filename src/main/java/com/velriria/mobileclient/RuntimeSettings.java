/*
 * Wraps a private SharedPreferences store of string settings. Subclasses write through addSetting,
 * which skips writes that would not change the stored value. Any caller can read the whole map or
 * call clear. clear removes every key except a fixed list of sign-on related keys, so those keys
 * survive a reset.
 */
package com.velriria.mobileclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class RuntimeSettings {

    protected final String PREFS_NAME = "VelririaMobileClientSettings";
    protected SharedPreferences _prefs;
    private final String TAG = "RuntimeSettings";

    public RuntimeSettings(Context context) {
        _prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    protected void addSetting(String key, String value) {
        //Only write when the setting is missing or has a different value
        if ( !_prefs.contains(key) || (_prefs.contains(key) && !Objects.equals(_prefs.getString(key, ""), value)) ) {
            SharedPreferences.Editor editor = _prefs.edit();
            editor.putString(key, value);
            editor.commit(); //! Must be called in order to store the setting.
            Log.d(TAG,"The following setting is saved into persistent RuntimeSettings: " + key + " = " + value);
        }
    }

    public Map<String, ?> getAllSettings() {
        if (_prefs != null) {
           return _prefs.getAll();
       } else return null;
    }

    public void clear() {
        //Remove all except SSO-related settings during logout
        SharedPreferences.Editor editor = _prefs.edit();
        // Removals build up in the one editor and take effect only at the single commit below.
        Map<String, ?> entries = _prefs.getAll();
        Iterator entriesIterator = entries.entrySet().iterator();
            while (entriesIterator.hasNext()) {
                Map.Entry<String, ?> entryEntry = (Map.Entry<String, ?>) entriesIterator.next();
                if (!isSSOSetting(entryEntry.getKey())) {
                    editor.remove(entryEntry.getKey());
                }
            }
        editor.commit();
        Log.i(TAG, "Runtime settings cleared");
    }

    /**
     * Matches exact, case-sensitive key names. clear removes any key not in this list.
     */
    private Boolean isSSOSetting(String key) {
        if (key.equals("authUrl")
         || key.equals("hasSSO")
         || key.equals("hasSSO_SignedOff")
         || key.equals("client_id")
         || key.equals("redirect_uri")
         || key.equals("authorization_scope")
         || key.equals("discovery_uri")
         || key.equals("authorization_endpoint_uri")
         || key.equals("token_endpoint_uri")
         || key.equals("registration_endpoint_uri")
         || key.equals("user_info_endpoint_uri")
         || key.equals("https_required")
         || key.equals("userGroupName")
         || key.equals("sso_auth_map")
         ) { return true; }
        else { return false; }
    }
    

}
