package com.velriria.mobileclient.authentication;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velriria.mobileclient.DatabaseHelper;
import com.velriria.mobileclient.R;
import com.velriria.mobileclient.VelririaApplication;
import com.velriria.mobileclient.Utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * AuthenticationClient is an extension of AsyncTask that posts the
 * login of a UserProfile to the sign on url in the background.
 * <p/>
 * Returns boolean if authentication was successful or not
 * as well as transferring user information
 */
public class AuthenticationClient extends AsyncTask<UserProfile, Void, Boolean> {

    private final String TAG = "AuthenticationClient";

    protected LoginStatus _loginStatus;
    protected AuthenticationServerErrorCode _errorCode;
    private String _signOnUrl;
    private int _maxDaysOffline;
    private String _authType;
    private int _httpStatusCode;
    private UserProfile _user;
    private Context _ctx;

    public enum AuthenticationServerErrorCode {
        UserNotAuthenticated,
        InternalError,
        NoKeyGenerated,
        NoPasswordForUser,
        NotRequestedApp,
        AuthenticationKeyInvalid,
        NoActiveApp,
        UserGroupInvalid,
        InvalidCredentials,
        UserLogonLocked,
        InvalidToken,
        LicenseExpired,
        Blacklisted,
        WipeDevice,
        PortalRoleMissing,
        MobileAccessRoleMissing;

        public static AuthenticationServerErrorCode fromInteger(int value) {
            return values()[value - 1];
        }
    }

    public enum LoginStatus {
        WAITING,
        AUTHENTICATING,
        AUTHORIZED,
        UNAUTHORIZED,
        UNSUCCESSFUL,
        UNSUCCESSFUL_ALLOW_CACHED_CRED //call failed for a reason that we'll allow cached credentials
    }

    /**
     * AyncTask initializer
     */
    public AuthenticationClient(String signOnUrl, int maxDaysOffline, Context ctx) {
        _signOnUrl = signOnUrl;
        _maxDaysOffline = maxDaysOffline;
        _ctx = ctx;
    }

    /**
     * perform the login with the network call
     *
     * @param user UserProfile object of the user to login
     * @return true if successful, false otherwise
     */
    private boolean DoLogin(UserProfile user) {
        HttpURLConnection conn = null;
        boolean boolReturnValue = false;
        JSONObject jsonUser = null;
        try {

            Log.i(TAG, "Starting authenticating against authentication service..");

            //initialize timeouts 
            _httpStatusCode = 0;
            _loginStatus = LoginStatus.WAITING;
            int timeout = getAuthenticationTimeout();
            URL url = new URL(_signOnUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json");
            conn.setConnectTimeout(timeout);

            // generate the stream
            byte[] outputBytes = user.toJSONObjectForLogin().toString().getBytes("UTF-8");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(outputBytes);
            os.close();

            // run it and get the results!
            _httpStatusCode = conn.getResponseCode();

            if (_httpStatusCode < 402) {
                //only if 200, attempt to parse json of result for correctness
                if (_httpStatusCode == HttpURLConnection.HTTP_OK) {
                    Log.i(TAG, "Httpstatus was OK, parsing JSON to user object..");
                    String result = Utils.convertStreamToString(conn.getInputStream());
                    jsonUser = new JSONObject(result);
                    user.fromJSONObject(jsonUser);
                    _user = user;

                    //retrieve authentication type to enable sso if necessary
                    _authType = _user.getAuthType();

                    OptionallyTurnOffSSO();

                    //explicitly verifying only non-null and not empty key
                    if (_user.getKey() != null && !_user.getKey().isEmpty()) {
                        boolReturnValue = true;
                    }
                } else if (_httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Log.i(TAG, "Httpstatus was not OK but: " + _httpStatusCode);

                    String result = Utils.convertStreamToString(conn.getErrorStream());

                    try {
                        jsonUser = new JSONObject(result);

                        //retrieve authentication type to enable sso if necessary
                        if (jsonUser.has("authType")) {
                            _authType = jsonUser.getString("authType");
                        }

                        OptionallyTurnOffSSO();

                    } catch (Exception e) {
                        Log.e(TAG, "JSON not valid", e);
                        _errorCode = AuthenticationServerErrorCode.InternalError;
                    }

                    if (jsonUser.has("errorCode")) {
                        Log.e(TAG, "JSON included error code " + jsonUser.getInt("errorCode") + " error message: " + jsonUser.getString("errorMessage"));
                        _errorCode =
                                AuthenticationServerErrorCode.
                                        fromInteger(jsonUser.getInt("errorCode"));
                    } else {
                        Log.e(TAG, "JSON did not include an error message");
                        _errorCode = AuthenticationServerErrorCode.InternalError;
                    }
                } else {
                    boolReturnValue = false;
                    Log.e(TAG, String.format("%d (%s)",
                            conn.getResponseCode(),
                            Utils.convertStreamToString(conn.getErrorStream())));

                    _errorCode = AuthenticationServerErrorCode.InternalError;
                }
            }
        } catch (Exception e) {

            //allow cached credentials if connection timed out
            if (e instanceof UnknownHostException || e instanceof SocketTimeoutException)
                _loginStatus = LoginStatus.UNSUCCESSFUL_ALLOW_CACHED_CRED;
            else {
                _errorCode = AuthenticationServerErrorCode.InternalError;
                _loginStatus = LoginStatus.UNSUCCESSFUL;
            }
            //Log exception
            Log.e(TAG, "Exception when trying to authenticate. Login unsuccessful. ", e);

            //print stack track on debug 
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return boolReturnValue;
    }

    @Override
    protected void onProgressUpdate(
            Void... values) {
    }

    @Override
    protected Boolean doInBackground(UserProfile... params) {
        if (params != null && params.length > 0)
            return DoLogin(params[0]);
        else
            return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {

            if (!result) {
                Log.d(TAG, "Log in failed");

                String errorMessage = getFriendlyErrorMessage(_errorCode);

                if (_errorCode == AuthenticationServerErrorCode.WipeDevice) {
                    DatabaseHelper dbHelper = DatabaseHelper.getInstance();
                    dbHelper.wipeDevice();
                }

                Log.e(TAG, errorMessage);
                onFailure(errorMessage);
            } else {
                Log.d(TAG, "Log in succeeded");
                onSuccess(_user);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error : " + e.getMessage());
        }
    }

    /**
     * Get the authentication url timeout from the settings.  Default to 10 seconds if nothing set.
     *
     * @return
     */
    private int getAuthenticationTimeout() {
        int defaultTimeoutInSecs = 10;
        int holdingTimeOutInMillis = defaultTimeoutInSecs * 1000;

        if (VelririaApplication.hasSetting("authenticationtimeout") == true) {
            try {
                holdingTimeOutInMillis = Integer.parseInt(VelririaApplication.getSetting("authenticationtimeout")) * 1000;
            } catch (Exception e) {
                holdingTimeOutInMillis = defaultTimeoutInSecs * 1000;
                Log.e(TAG, "Error parsing setting " + "authenticationtimeout");
            }
        }
        Log.i(TAG, "Using authentication timeout of " + holdingTimeOutInMillis + " ms");
        return holdingTimeOutInMillis;
    }

    /**
     * Called when the authentication client has successfully authenticated
     * the user, allowing callers to act.
     *
     * @param currentUser holds the user information that is logged into the client
     */
    protected void onSuccess(UserProfile currentUser) {

    }

    /**
     * When the authentication client failed to authenticate
     * to the server.
     * <p/>
     * Allows callers to act appropriately based on their implementation.
     *
     * @param message String of the error message
     */
    protected void onFailure(String message) {

    }

    /**
     * hash the credentials that were used for an offline login.
     * this is used to validate later logins that are being used offline.
     *
     * @param userName String of the user name logging in
     * @param group    String of the group the user logged into
     * @param deviceid String of the hardware or software id being used for login.
     * @return
     */
    public static String hashCachedCredentials(String userName, String group, String deviceid, Calendar date) {
        return Utils.md5(userName + group + deviceid + Long.toString(Utils.getDaysSinceY2K(date)));
    }

    public static String hashCachedCredentials(String userName, String group, String deviceid) {
        return hashCachedCredentials(userName, group, deviceid, Calendar.getInstance());
    }

    protected boolean areCachedCredentialsExpired(Calendar dateFromCache) {
        //expired when the cached login is more than maxDaysOffline days ago
        Calendar expireDate = Calendar.getInstance();
        expireDate.add(Calendar.DAY_OF_MONTH, -_maxDaysOffline);
        return dateFromCache.compareTo(expireDate) < 0;
    }

    /**
     * Check if the cached credentials are valid so we can authenticate
     * Can be valid either as a match to
     * <p/>
     * 1) the hash for the current date
     * 2) the hash for one of the previous days within the allowed
     * number of offline days
     *
     * @param cachedCred String of the build string converted to md5
     * @param userName   String of the user logging in
     * @param group      String of the group the user is logging into
     * @param deviceid   String of the device that is being used to log in
     * @return
     */
    protected boolean areCachedCredentialsValid(String cachedCred, String userName, String group, String deviceid) {
        //check if matches current saved credentials
        String currentCred = hashCachedCredentials(userName, group, deviceid);
        if (currentCred.equals(cachedCred)) {
            return true;
        }

        if (_maxDaysOffline > 0) {   //if value is 0, then this is not used
            //check if matches previous credentials transient on allowed days
            for (int i = 1; i <= _maxDaysOffline; i++) {
                Calendar cal = Calendar.getInstance();

                //decrement counter to get the date from history
                cal.add(Calendar.DAY_OF_MONTH, i * -1);

                //hash with the old date
                currentCred = hashCachedCredentials(userName, group, deviceid, cal);
                if (currentCred.equals(cachedCred))
                    return true;
            }
        }
        return false;
    }

    /**
     * Derive the login status from the last http status code and task state.
     *
     * @return
     */
    public LoginStatus getLoginStatus() {
        if (_httpStatusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || _loginStatus == LoginStatus.UNSUCCESSFUL_ALLOW_CACHED_CRED)
            return LoginStatus.UNSUCCESSFUL_ALLOW_CACHED_CRED;

        if (_httpStatusCode == HttpURLConnection.HTTP_OK)
            return LoginStatus.AUTHORIZED;
        if (_httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            return LoginStatus.UNAUTHORIZED;
        if (getStatus() == Status.RUNNING)
            return LoginStatus.WAITING;

        return LoginStatus.UNSUCCESSFUL;
    }

    /**
     * Get a generic (translation agnostic) error message
     * used to display the login error from one place
     * and not repeated throughout the code.
     */
    private String getFriendlyErrorMessage(AuthenticationServerErrorCode errorCode) {
        String messageToReturn;

        //just in case..
        if (errorCode == null)
            errorCode = AuthenticationServerErrorCode.InternalError;

        switch (errorCode) {
            case AuthenticationKeyInvalid:
                messageToReturn = _ctx.getString(R.string.authentication_error_AuthenticationKeyInvalid);
                break;
            case InternalError:
                messageToReturn = _ctx.getString(R.string.authentication_error_InternalError);
                break;
            case InvalidCredentials:
                messageToReturn = _ctx.getString(R.string.authentication_error_InvalidCredentials);
                break;
            case NoActiveApp:
                messageToReturn = _ctx.getString(R.string.authentication_error_NoActiveApp);
                break;
            case NoKeyGenerated:
                messageToReturn = _ctx.getString(R.string.authentication_error_NoKeyGenerated);
                break;
            case NoPasswordForUser:
                messageToReturn = _ctx.getString(R.string.authentication_error_NoPasswordForUser);
                break;
            case NotRequestedApp:
                messageToReturn = _ctx.getString(R.string.authentication_error_NotRequestedApp);
                break;
            case UserGroupInvalid:
                messageToReturn = _ctx.getString(R.string.authentication_error_UserGroupInvalid);
                break;
            case UserNotAuthenticated:
                messageToReturn = _ctx.getString(R.string.authentication_error_UserNotAuthenticated);
                break;
            case UserLogonLocked:
                messageToReturn = _ctx.getString(R.string.authentication_error_UserLogonLocked);
                break;
            case InvalidToken:
                messageToReturn = _ctx.getString(R.string.authentication_error_InvalidToken);
                break;
            case LicenseExpired:
                messageToReturn = _ctx.getString(R.string.authentication_error_LicenseExpired);
                break;
            case Blacklisted:
                messageToReturn = "Your device has been BLACKLISTED.  Please contact your organization to re-activate.";
                break;
            case WipeDevice:
                messageToReturn = "Your device has been BLACKLISTED and data deleted.  Please contact your organization to re-activate.";
                break;
            case MobileAccessRoleMissing:
                messageToReturn = "FMP360 App User role is not assigned to your user.  Please contact your organization to configure your account.";
                break;
            default:
                messageToReturn = _ctx.getString(R.string.authentication_error_InternalError);
                break;
        }

        return messageToReturn;
    }

    /**
     * Turns SSO off when it is enabled and the auth type is neither "-1" nor "2"
     */
    private void OptionallyTurnOffSSO() {

        final Boolean hasSiteminderSettingKey = VelririaApplication.hasSetting("hasSSO");
        Boolean hasSiteminderSettingValue = false;

        //if the sso setting exists and is enabled
        hasSiteminderSettingValue = VelririaApplication.getSettingBoolean("hasSSO");
        if (hasSiteminderSettingKey && hasSiteminderSettingValue) {
            if (_authType != null && !_authType.equals("-1") && !_authType.equals("2")) {
                VelririaApplication.setSetting("hasSSO", false);
                VelririaApplication.setSetting("hasSSO_SignedOff", true);
            }
        }
    }
}
