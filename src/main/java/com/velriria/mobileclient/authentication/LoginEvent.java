/*
 * Login outcome event plus the listener callbacks: one signals a completed login, the other passes
 * a service base URL and OAuth settings for single sign-on.
 */
package com.velriria.mobileclient.authentication;

import java.util.EventObject;

import org.json.JSONObject;

public class LoginEvent extends EventObject {

    private static final long serialVersionUID = -5794703737429564383L;

    public LoginEvent(Object eventSource) {
        super(eventSource);
    }

    /**
     * The event source is the object that fires it.
     */
    public static interface ILoginEventListener {
        void handleLoginSucceededEvent(LoginEvent ev);
        void handleLoginSucceededSSO(String baseUrl, JSONObject oAuthSettings);
    }
}
