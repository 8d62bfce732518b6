/*
 * Registers a push-notification handle with a backend over HTTP. register builds the JSON body
 * {"Platform":"gcm","Handle":...} and starts an AsyncTask. The task POSTs the body to the per-user
 * endpoint with JSON headers and an optional Authorization header. On HTTP 200, it strips the
 * surrounding quote characters from the response body and saves the result in SharedPreferences.
 * register returns before the request finishes, so the stored preference is the only place the id
 * lands. setAuthorizationHeader must be called before the task runs for the header to be sent.
 */
package com.velriria.mobileclient.pushnotifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.velriria.mobileclient.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterClient {

    private static final String REGID_SETTING_NAME = "ANHRegistrationId";
    private final String TAG = "RegisterClient";
    private String Backend_Endpoint;
    private String authorizationHeader;
    private static final String PREFS_NAME = "ANHSettings";

    protected HttpURLConnection urlConnection;
    SharedPreferences settings;

    public String getAuthorizationHeader() {
        return authorizationHeader;
    }

    public void setAuthorizationHeader(String authorizationHeader) {
        this.authorizationHeader = authorizationHeader;
    }

    public RegisterClient(Context context, String backendEndpoint)
    {
        // Mode 0 is Context.MODE_PRIVATE. The registration id is kept under "ANHRegistrationId" in
        // the "ANHSettings" file.
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        // The endpoint is fixed at construction: base "<base>" becomes
        // "<base>/api/RegisterClient", and each request appends "/" plus the user id.
        this.Backend_Endpoint = backendEndpoint + "/api/RegisterClient";
    }

    public void register(String userId, String handle, final Set<String> tags) throws IOException, JSONException {
        Log.d(TAG, "userId: " + userId + " handle: " + handle);

        Log.d(TAG, "url: " + this.Backend_Endpoint + "/" + userId);

        JSONObject obj = new JSONObject();
        obj.put("Platform", "gcm");
        obj.put("Handle", handle);

        // The helper starts the background request and returns null at once, so this logs null.
        // The registration id appears later in the stored preference.
        String regIdFromCCS = retrieveRegistrationIdOrRequestNewOne(userId, obj);
        Log.d(TAG, "RegId returned from CCS: " + regIdFromCCS);
    }

    private String retrieveRegistrationIdOrRequestNewOne(final String userId, final JSONObject obj) throws IOException {
        Log.d(TAG, "url: " + Backend_Endpoint + "/" + userId);

        AsyncTask<Object, Object, String> task = new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params) {
                Log.d(TAG, "doInBackground");
                InputStream in = null;
                int httpStatusCode = 0;
                try {
                    URL url = new URL(Backend_Endpoint + "/" + userId);
                    // Stored in the shared field, so a second concurrent registration on the same
                    // instance replaces it.
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");

                    // This JSON content type and accept is for the in and output flow
                    String contentType = "application/json";
                    String accept = "application/json";

                    // set request headers
                    urlConnection.setRequestProperty("Accept", accept);
                    urlConnection.setRequestProperty("Content-type", contentType);
                    if (authorizationHeader != null) {
                        urlConnection.setRequestProperty("Authorization", authorizationHeader);
                    }

                    byte[] outputInBytes = obj.toString().getBytes(StandardCharsets.UTF_8);
                    urlConnection.setDoOutput(true);
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(outputInBytes);
                    os.close();

                    in = new BufferedInputStream(urlConnection.getInputStream());

                    httpStatusCode = urlConnection.getResponseCode();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                    String result = null;
                    if(httpStatusCode == HttpURLConnection.HTTP_OK) {
                        try {
                            result = Utils.convertStreamToString(in);
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // the returned id is wrapped in quotes; strip them
                        if (result != null && !result.isEmpty()) {
                            // Drops the first and last characters, so a body of "r1" in quotes
                            // becomes r1.
                            result = result.substring(1, result.length() - 1);

                            // persist regId
                            settings.edit().putString(REGID_SETTING_NAME, result).commit();
                        }
                        Log.d(TAG, "Registration Id that is returned: " + result);
                        return result;
                    }
                    else {
                        Log.e(TAG, "Something went wrong while registering the client, httpstatuscode: " + httpStatusCode);
                        return "";
                    }
            }

            @Override
            protected void onPostExecute(String result) {
                Log.i(TAG, "Successfully registered for Push Notifications");
            }
        };
        // doInBackground ignores the passed params. Once it returns, onPostExecute runs on the
        // main thread.
        task.execute(null, null, null);
        return null;
    }
}
