package com.velriria.mobileclient.authentication;

import android.app.Activity;
import android.util.Log;

import com.velriria.mobileclient.DeviceInfoHelper;
import com.velriria.mobileclient.R;
import com.velriria.mobileclient.Spinner;
import com.velriria.mobileclient.VelririaApplication;
import com.velriria.mobileclient.Utils;

import java.util.Date;

import org.json.JSONObject;

public class AuthenticationManager {

    private final String TAG = "AuthenticationManager";
    private Preferences _prefs;
    private UserProfile _user;
    private Activity _activity;
    private DeviceInfoHelper _deviceInfo;

    /**
     * Initializes an authentication manager
     */
    public AuthenticationManager(Activity activity, UserProfile user, Preferences prefs) {
        _activity = activity;
        _prefs = prefs;
        _user = user;
        _deviceInfo = new DeviceInfoHelper(_activity);
    }

    /**
     * Updates the user name and group name of the current user profile and marks it as verified
     */
    public void updateUserInfo(String userName, String groupName) {
        _user.setUserName(userName);
        _user.setGroupName(groupName);
        _user.setVerified("true");
        //the user name is used as password
        _user.setPassWord(userName);
    }

    /**
     * Returns the information about the device from which the user tries to logon
     */
    public DeviceInfoHelper getDeviceInfo() {
        return _deviceInfo;
    }

    /**
     * Allows to replace the DeviceInfoHelper class, for example with a mocked instance.
     *
     * @param deviceInfo
     */
    public void setDeviceInfo(DeviceInfoHelper deviceInfo) {
        _deviceInfo = deviceInfo;
    }

    /**
     * Authentication is done in stages:
     * 1. The authentication redirection retrieves the authentication service url
     * 2. User authentication using the authentication service
     */
    public void retrieveAndHandleAuthenticationUrl(final String authRedirectionUrl,
                                                   final String APIVersion) {
        final Activity _this = _activity;

        final AuthUrlCaller auth = new AuthUrlCaller(_user.getUserName(), _user.getGroupName(), APIVersion, null, _deviceInfo.getDeviceId(), _deviceInfo.getFriendlyDeviceName(), _user.getPassPhrase());
        Log.i(TAG, "Start getting auth url: " + auth.getUserName() + " from group " + auth.getGroupName() + " with deviceID" + auth.getDeviceId());

        final String signOnUrl = authRedirectionUrl + "/AuthenticationUrl";

        AuthenticationRedirectionClient authRedirectionClient = new AuthenticationRedirectionClient(signOnUrl, _this.getApplicationContext()) {
            /**
             * Before executing
             */
            @Override
            protected void onPreExecute() {
                Spinner.start(_this, _this.getString(R.string.login_logging_in));
            }

            /**
             * After executing
             *
             * @param result
             */
            @Override
            protected void onSuccess(JSONObject result) {
                Log.i(TAG, "Getting Authentication url went successfull");
                Spinner.stop();
                try {
                    //get the authentication service url from the server response
                    String authUrl = (result.has("authURL") ? result.getString("authURL") : null);

                    //based on the retrieved authentication url, the authentication service is called
                    authenticate(authUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * On failure after executing
             */
            @Override
            protected void onFailure(String errorMessage) {
                try {
                    Log.i(TAG, "Getting Authentication url failed with error " + errorMessage);
                    Utils.showDialog(_this, errorMessage);
                } finally {
                    Spinner.stop();
                }
            }
        };

        //execute the task as async to update ui
        authRedirectionClient.execute(auth);
    }

    /**
     * Authenticates the current user against the /signOn endpoint of the authentication service
     */
    public void authenticate(final String authServiceUrl) {

        final Activity _this = _activity;
        _user.setDeviceId(_deviceInfo.getAndroidID());

        //add the signOn extension to the authentication server url
        final String signOnUrl = authServiceUrl + "/signOn";
        Log.i(TAG, "Start authenticating user: " + _user.getUserName() + " from group " + _user.getGroupName() + " from device " + _user.getDeviceId());

        AuthenticationClient authclient = new AuthenticationClient(
                signOnUrl, getMaxDaysOffline(), _activity.getApplicationContext()) {

            /**
             * Before executing
             */
            @Override
            protected void onPreExecute() {
                Spinner.start(_this, R.string.login_logging_in);
            }

            /**
             * After executing
             *
             * @param result
             */
            @Override
            protected void onSuccess(UserProfile result) {
                try {
                    Log.i(TAG, "Authentication was successfull");

                    //first check if SSO is enabled > OAuth settings will exist if so
                    if (_user.getOAuthSettings() != null) {
                        if (_user.getOAuthLoginSucceeded() != null && _user.getOAuthLoginSucceeded().equals("1")) {
                            //reset the flag before completing the login
                            _user.setOAuthLoginSucceeded(null);
                            loginSuccess(authServiceUrl);
                        } else {
                            try {
                                //fire event with the OAuth settings
                                JSONObject oAuthSettings = new JSONObject(_user.getOAuthSettings());
                                //add userGroupName to the OAuth settings
                                oAuthSettings.put("userGroupName", _user.getGroupName());

                                ((LoginEvent.ILoginEventListener) _activity).handleLoginSucceededSSO(authServiceUrl, oAuthSettings);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        // proceed with logging in
                        loginSuccess(authServiceUrl);
                    }
                } finally {
                    Spinner.stop();
                }
            }

            /**
             * On failure after executing
             */
            @Override
            protected void onFailure(String errorMessage) {
                try {
                    Log.i(TAG, "Authentication failed with error " + errorMessage);
                    if (getLoginStatus() == LoginStatus.UNSUCCESSFUL_ALLOW_CACHED_CRED) {
                        Log.i(TAG, "Trying to authenticate with cached credentials");
                        if (_user.getHashedCredentials() == null
                                || _user.getHashedCredentials().isEmpty()
                                || _user.getLastSuccessLoginDate() == null) {
                            Log.i(TAG, "Logging in with cached credentials not possible the first time");
                            Utils.showDialog(_this, _this.getString(R.string.login_first_time_logon_no_connection));
                        } else if (_user.getLastSuccessLoginDate() != null && areCachedCredentialsExpired(_user.getLastSuccessLoginCalendar())) {
                            Log.i(TAG, "Logging in with cached credentials not possible because user was too long offline");
                            _prefs.setAuthUrl(null);
                            Utils.showDialog(_this, _this.getString(R.string.login_cached_credentials_expired));
                        } else if (!areCachedCredentialsValid(_user.getHashedCredentials(), _user.getUserName(), _user.getPassWord(), _user.getGroupName())) {
                            Log.i(TAG, "Logging in with cached credentials not possible because the given credentials are invalid");
                            Utils.showDialog(_this, _this.getString(R.string.login_credentials_invalid));
                        } else {
                            //cached credentials are okay
                            fireLogonSucceededEvent();
                        }
                    } else {
                        if (getLoginStatus() == LoginStatus.UNSUCCESSFUL) {
                            Log.i(TAG, "Some strange reason why authentication is failing. Reset the url, so it will be picked up again from server");
                            //something strange must be going on, reset..
                            _prefs.setAuthUrl(null);
                        }

                        Utils.showDialog(_this, errorMessage);
                    }
                } finally {
                    Spinner.stop();
                }
            }
        };

        //execute the task as async to update ui
        authclient.execute(_user);
    }

    /**
     * Stores the user profile and login related settings and fires the logon succeeded event
     */
    private void loginSuccess(String authServiceUrl) {
        _user.hashCredentials();
        _user.setLastSuccessLoginDate(new Date());
        _user.setLastDateBetweenLogIn();

        //save user profile to preferences
        _prefs.saveUserProfile(_user);
        //save the authentication service url
        _prefs.setAuthUrl(authServiceUrl);
        //save the maxDaysLoggedIn as returned by the authentication server
        _prefs.setMaxDaysLoggedIn(_user.getMaxDaysLoggedIn());
        //save the server version number of the app configuration file to check when an update is needed
        _prefs.setAppConfigVersionNumber(_user.getAppConfigVersionNumber());
        //save the date the application is logged in with which determines if it needs to be logged out when using cached credentials
        _prefs.setLastDateBetweenLogIn(_user.getLastDateBetweenLogIn());

        //marking the configuration of the application as having to be downloaded on login
        VelririaApplication.setSetting("downloadConfiguration", true);

        fireLogonSucceededEvent();
    }

    /**
     * Fires the logon succeeded event
     */
    private synchronized void fireLogonSucceededEvent() {
        LoginEvent ev = new LoginEvent(this);
        ((LoginEvent.ILoginEventListener) _activity).handleLoginSucceededEvent(ev);
    }

    /**
     * Get the cached maxDaysOffline setting
     *
     * @return the number of days a user can logon using cached credentials
     */
    private int getMaxDaysOffline() {
        int maxDaysOffline = 5;
        try {
            maxDaysOffline = Integer.parseInt(VelririaApplication.getSetting("maxDaysOffline"));
        } catch (Exception ex) {
            Log.e(TAG, "Error parsing setting maxDaysOffline");
        }
        return maxDaysOffline;
    }
}
