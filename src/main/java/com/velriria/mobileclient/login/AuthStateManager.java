/*
 * A lazily created singleton on the application context: the first getCurrent reads the stored
 * JSON and caches it, and each update changes that cached AuthState and writes it back through
 * replace. Every public method is synchronized, so updates from different threads run one at a
 * time.
 */
package com.velriria.mobileclient.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/** Keeps the AppAuth AuthState of the SSO login, as JSON in private preferences. */
public class AuthStateManager {

    private static final String TAG = "AuthStateManager";
    private static final String PREFS_NAME = "AuthState";
    private static final String STATE_KEY = "state";

    private static AuthStateManager _instance;

    private final SharedPreferences _prefs;
    private AuthState _current;

    private AuthStateManager(Context context) {
        _prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AuthStateManager getInstance(Context context) {
        if (_instance == null) {
            // The application context is kept so the singleton does not hold on to an activity.
            _instance = new AuthStateManager(context.getApplicationContext());
        }
        return _instance;
    }

    public synchronized AuthState getCurrent() {
        // Later calls return the same cached object, so callers share it and see each other's
        // updates.
        if (_current == null) {
            _current = readState();
        }
        return _current;
    }

    public synchronized AuthState replace(AuthState state) {
        // commit writes synchronously on the calling thread, and the cache changes only after the
        // write.
        _prefs.edit().putString(STATE_KEY, state.jsonSerializeString()).commit();
        _current = state;
        return state;
    }

    public synchronized AuthState updateAfterAuthorization(@Nullable AuthorizationResponse response,
                                                           @Nullable AuthorizationException ex) {
        AuthState current = getCurrent();
        // update records the response or the exception in the state before it is saved.
        current.update(response, ex);
        return replace(current);
    }

    public synchronized AuthState updateAfterTokenResponse(@Nullable TokenResponse response,
                                                           @Nullable AuthorizationException ex) {
        AuthState current = getCurrent();
        current.update(response, ex);
        return replace(current);
    }

    private AuthState readState() {
        String json = _prefs.getString(STATE_KEY, null);
        if (json != null) {
            try {
                // Unreadable JSON is logged and replaced by a fresh state, which is stored only at
                // the next replace.
                return AuthState.jsonDeserialize(json);
            } catch (JSONException e) {
                Log.w(TAG, "Stored auth state could not be read, starting a new one", e);
            }
        }
        return new AuthState();
    }
}
