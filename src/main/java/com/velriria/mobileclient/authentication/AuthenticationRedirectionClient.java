/*
 * Runs one asynchronous request that asks the authentication redirection service which
 * authentication service URL applies to a caller. The task is executed with an AuthUrlCaller; the
 * background step posts it as JSON with a Basic Authorization header and returns the parsed
 * response only when it holds "authURL", otherwise null. Failures are recorded in _errorCode,
 * which the background step writes and onPostExecute reads on the UI thread to choose a localized
 * message. Subclasses override onSuccess and onFailure to receive the outcome.
 */
package com.velriria.mobileclient.authentication;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.velriria.mobileclient.R;
import com.velriria.mobileclient.VelririaApplication;
import com.velriria.mobileclient.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class AuthenticationRedirectionClient extends AsyncTask<AuthUrlCaller, Void, JSONObject> {

    private final String TAG = "AuthRedirectionClient";
    private String _authRedirectionUrl;
    private Context _ctx;
    /**
     * Stays null unless a failure branch sets it; a null value is reported as InternalError by
     * getFriendlyErrorMessage.
     */
    protected AuthRedirectionServerErrorCode _errorCode;

    /**
     * Create an authentication redirection client that communicates with the authentication redirection service to obtain an
     * authentication service URL for the current user information.
     *
     * @param authRedirectionUrl the authentication redirection url
     * @param context            Android Context Instance
     */
    public AuthenticationRedirectionClient(String authRedirectionUrl, Context context) {
        _authRedirectionUrl = authRedirectionUrl;
        _ctx = context;

    }

    private JSONObject GetAuthServiceUrl(AuthUrlCaller auth) {
        HttpURLConnection conn = null;
        try {
            Log.i(TAG, "Starting requesting authentication url..");

            // The setting is in seconds, so a value of "15" gives 15000 ms; a missing or
            // unparsable setting gives 10000 ms. It is applied only to connecting.
            int timeOut = getRedirectionConnectionTimeout();
            //fixed client id and secret for basic authentication
            String userpass = "CLIENT_ID:CLIENT_SECRET";
            // NO_WRAP keeps the encoded credentials on one line so the header value has no line
            // break; URL_SAFE uses '-' and '_' in place of '+' and '/'.
            String authorizationCredentials = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

            URL url = new URL(_authRedirectionUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json");
            conn.setRequestProperty("Authorization", authorizationCredentials);

            conn.setConnectTimeout(timeOut);

            String json = auth.toJSONObject().toString();

            byte[] outputInBytes = json.getBytes(StandardCharsets.UTF_8);

            // Must be set before getOutputStream so the POST carries the JSON body.
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            os.write(outputInBytes);
            // Closing the stream finishes the body before the response is requested.
            os.close();

            // The status is read first: for an error status getInputStream() throws.
            int responseCode = conn.getResponseCode();
            // A body stream is opened only for codes below 400.
            InputStream is = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? new BufferedInputStream(conn.getInputStream()) : null;

            // Codes of 401 and above skip this block and reach the final return null with
            // _errorCode unchanged; for example, a 404 then shows the InternalError message.
            if (responseCode < HttpURLConnection.HTTP_UNAUTHORIZED) {
                String strRes = Utils.convertStreamToString(is);
                if (is != null) is.close();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.i(TAG, "Httpstatus was OK, parsing JSON..");

                    JSONObject result = new JSONObject(strRes);
                    // A 200 response without "authURL" also yields null, and its message becomes
                    // InternalError.
                    if (result.has("authURL")) {
                        return result;
                    } else {
                        return null;
                    }
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    Log.i(TAG, "Httpstatus was not OK but: " + responseCode);

                    String errorStream = Utils.convertStreamToString(conn.getErrorStream());
                    JSONObject json2 = null;
                    try {
                        json2 = new JSONObject(errorStream);
                    } catch (Exception ex) {
                        Log.e(TAG, "JSON not valid");
                        _errorCode = AuthRedirectionServerErrorCode.InternalError;
                    }

                    if (json2.has("errorCode")) {
                        Log.e(TAG, "JSON included error code " + json2.getInt("errorCode") + " error message: " + json2.getString("errorMessage"));
                        // The server code is 1-based, so 2 maps to InvalidRequest.
                        _errorCode = AuthRedirectionServerErrorCode.fromInteger(json2.getInt("errorCode"));
                    } else {
                        Log.e(TAG, "JSON did not include an error message");
                        _errorCode = AuthRedirectionServerErrorCode.InternalError;
                    }

                } else {
                    Log.e(TAG, String.format("%d (%s)", conn.getResponseCode(), Utils.convertStreamToString(conn.getErrorStream())));
                    _errorCode = AuthRedirectionServerErrorCode.InternalError;
                }
            }
            return null;
        } catch (Exception ex) {
            _errorCode = AuthRedirectionServerErrorCode.InternalError;
            ex.printStackTrace();
            return null;
        } finally {
            // Disconnect runs on every path, including the returns inside the try.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Requests the authentication service url for the passed in caller information.
     * Handles the HTTP transport to the server and the JSON parsing of the response.
     */
    @Override
    protected JSONObject doInBackground(AuthUrlCaller... signInParameters) {

        // Only the first caller is used; with no argument, the result is null and the message is
        // InternalError.
        if (signInParameters != null && signInParameters.length > 0) {
            final AuthUrlCaller signIn = signInParameters[0];
            return GetAuthServiceUrl(signIn);
        }
        return null;
    }

    /**
     * Executed on the UiThread.
     */
    protected void onSuccess(JSONObject res) {
        //nothing...
    }

    /**
     * Executed on the UiThread.
     */
    protected void onFailure(String errorMessage) {
        //nothing...
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    /**
     * Receives the result of the authentication url request
     */
    @Override
    protected void onPostExecute(JSONObject authResult) {
        // Runs on the UI thread; an exception thrown by an overridden onSuccess or onFailure is
        // caught and only logged.
        try {
            if (authResult == null) {
                Log.d(TAG, "Getting auth url failed");
                // The message is chosen from the _errorCode set during the background step.
                String errorMessage = getFriendlyErrorMessage(_errorCode);
                Log.e(TAG, errorMessage);
                onFailure(errorMessage);
            } else {
                Log.d(TAG, "Getting auth url succeeded");
                onSuccess(authResult);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error : " + ex.getMessage());
        }
    }

    /**
     * A servererror can or can't occur based on what the server verification provides.
     * See the following enum for a list of defined error codes.
     */
    public enum AuthRedirectionServerErrorCode {
        InternalError,
        InvalidRequest,
        DeviceUnknowCustomerMissing,
        CustomerUnknown;

        /**
         * Maps the server's 1-based code onto declaration order: 1 is InternalError, 2
         * InvalidRequest, 3 DeviceUnknowCustomerMissing, 4 CustomerUnknown. Values outside 1 to 4
         * throw ArrayIndexOutOfBoundsException.
         */
        public static AuthRedirectionServerErrorCode fromInteger(int x) {
            return values()[x - 1];
        }
    }

    /**
     * If an error occurs, this method returns the corresponding message as defined in the resources.
     */
    private String getFriendlyErrorMessage(AuthRedirectionServerErrorCode errorCode) {
        // A null code falls back to InternalError, so a message is returned even when no failure
        // branch set one.
        if (null == errorCode) errorCode = AuthRedirectionServerErrorCode.InternalError;
        String msg = null;

        switch (errorCode) {
            case InvalidRequest:
                msg = _ctx.getString(R.string.authredirection_error_InvalidRequest);
                break;
            case DeviceUnknowCustomerMissing:
                msg = _ctx.getString(R.string.authredirection_error_DeviceUnknowCustomerMissing);
                break;
            case CustomerUnknown:
                msg = _ctx.getString(R.string.authredirection_error_CustomerUnknown);
                break;
            // Covers InternalError as well as any other value not listed above.
            default:
                msg = _ctx.getString(R.string.authredirection_error_InternalError);
                break;
        }
        return msg;
    }

    /**
     * Gets the setting defining the connection timeout in seconds and converts it to milliseconds.
     *
     * @return the connection timeout in milliseconds
     */
    private int getRedirectionConnectionTimeout() {
        int connectionTimeoutMilli;
        // Without this check the default is used directly, with no parse attempt.
        if (VelririaApplication.hasSetting("authredirectiontimeout")) {
            try {
                int connectionTimeoutSec = Integer.parseInt(VelririaApplication.getSetting("authredirectiontimeout"));
                connectionTimeoutMilli = connectionTimeoutSec * 1000;
            } catch (Exception ex) {
                connectionTimeoutMilli = 10000;
                Log.e(TAG, "Error parsing setting authredirectiontimeout");
            }
        } else {
            connectionTimeoutMilli = 10000;
        }
        Log.i(TAG, "Using authenticaton redirection timeout timeout of " + connectionTimeoutMilli + " ms");
        return connectionTimeoutMilli;
    }
}
