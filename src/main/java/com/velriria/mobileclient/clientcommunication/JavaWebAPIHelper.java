/*
 * Moves data between the app and a web API over HTTP, with tape QueueFile queues serving as
 * outboxes and an inbox. initialize must be called first, because every request URL is built from
 * the stored server base. send posts queued JSON messages one at a time through postRequest and
 * removes each message only after the server accepts it. sendFile uploads the file described at
 * the head of a queue through upload, and receive fetches pending messages through getRequest and
 * appends them to the in-queue. Each request reads the user token, database version and device id
 * from application settings at call time.
 */
package com.velriria.mobileclient.clientcommunication;

import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Strings;
import com.squareup.tape.QueueFile;
import com.velriria.mobileclient.VelririaApplication;
import com.velriria.mobileclient.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to support communication with the Web API
 */
public class JavaWebAPIHelper {
    private final String TAG = "JavaWebAPIHelper";
    /**
     * Base prefix for every request URL, joined with a slash to the endpoint and user. For
     * example, base S, endpoint api/Communicator and user bob give S/api/Communicator/bob.
     */
    private String _server;
    /**
     * Passed to setConnectTimeout, which HttpURLConnection reads as milliseconds.
     */
    private int _timeout;
    /**
     * Reloaded from the usertoken setting at the start of every request, so it only holds the
     * value read by the most recent call.
     */
    private String Token;

    /**
     * Must run before send, sendFile or receive. While _server is null, String.format writes
     * "null" into the URL, and new URL then throws MalformedURLException because there is no
     * protocol.
     */
    public void initialize(String server, int timeout) {

        this._server = server;
        this._timeout = timeout;
    }

    /**
     * Returns true once at least one message has been posted. Stops at the first post that returns
     * false and leaves that message at the head for a later call. An exception from postRequest
     * propagates with the current message still queued.
     */
    public boolean send(String username, QueueFile out) throws Exception {
        boolean sent = false;
        int messageCount = 0;

        if (null == out) {
            Log.i(TAG, "send: nothing to send, out-queue is not yet initialized");
            return sent;
        }

        if (out.isEmpty()) {
            Log.i(TAG, "send: nothing to send, out-queue is empty");
            return sent;
        }

        if (TextUtils.isEmpty(username)) {
            Log.e(TAG, "send: Invalid argument. userId = " + username);
            return sent;
        }

        // Peek at the head of the queue; it is removed only once it has been handled
        byte[] bytes = out.peek();
        // Ends when peek finds the queue empty, or earlier through the break below.
        while (bytes != null) {
            try {
                // A body that is not a valid JSON object throws JSONException here and is handled
                // by the outer catch.
                String json = new String(bytes, "utf-8");
                JSONObject jsonMessage = new JSONObject(json);
                // Message-specific URL, with a default for messages that don't specify a URL
                String urlPart = "api/Communicator";
                try {
                    // A message can name its own endpoint, for example {"Url":"api/Orders",...} is
                    // posted to S/api/Orders/bob. The whole message, including the Url field, is
                    // still sent as the body.
                    urlPart = jsonMessage.getString("Url");
                } catch (JSONException json_E) {
                    // optional parameter setting not present, so none
                }
                // A false result leaves the message queued and keeps sent at whatever it was after
                // earlier messages.
                if (!postRequest(urlPart, username, json)) break;

                messageCount++;
                // Removal comes only after a successful post, so any failure before this point
                // keeps the message for the next call.
                out.remove();
                // Check for next message
                bytes = out.peek();
                // Outgoing messages were sent, so return true
                sent = true;
            } catch (JSONException e) {
                // Print out error, log bad message and remove it from queue, then continue with remaining ones.
                Log.e(TAG, "Something went wrong while sending: ", e);
                Log.e(TAG, "Tried sending the following message: " + new String(bytes));
                // Drops the unparseable message, because retrying it would fail the same way on
                // every later call.
                out.remove();
                bytes = out.peek();
            }
        }

        Log.i(TAG, "send: sent " + messageCount + " messages");
        return sent;
    }

    /**
     * Handles at most the head entry on each call. Returns true whenever an entry was present,
     * even if its file was missing. A failed upload is requeued and then rethrown.
     */
    public boolean sendFile(String username, QueueFile out) throws Exception {
        boolean sent = false;
        int nuberOfUploadedFiles = 0;
        int nuberOfFailedUploads = 0;
        int numberOfNotFoundFiles = 0;

        if (null == out) {
            Log.i(TAG, "sendFile: nothing to send, out-queue is not yet initialized");
            return sent;
        }

        if (out.isEmpty()) {
            Log.i(TAG, "sendFile: nothing to send, out-queue is empty");
            return sent;
        }

        if (TextUtils.isEmpty(username)) {
            Log.e(TAG, "sendFile: Invalid argument. userId = " + username);
            return sent;
        }

        // Peek at the head of the queue; it is removed only once it has been handled
        byte[] bytes = out.peek();
        if (bytes != null) {
            sent = true;
            // Each queue entry is a JSON object. getString throws JSONException for a missing
            // fileId or sourceFilePath, and that exception leaves the method before the try, with
            // the entry still at the head.
            JSONObject fileInfoObject = new JSONObject(new String(bytes));
            // optString gives an empty string for an id that is absent.
            String activityId = fileInfoObject.optString("activityId");
            String quoteId = fileInfoObject.optString("quoteId");
            String assetId = fileInfoObject.optString("assetId");
            String assetDebriefId = fileInfoObject.optString("assetDebriefId");
            String fileId = fileInfoObject.getString("fileId");
            String sourceFilePath = fileInfoObject.getString("sourceFilePath");

            sourceFilePath = sourceFilePath.replace("file:///", "/");
            String urlPart = "api/File";

            try {
                Log.d(TAG, "sendFile: Start uploading file <<" + sourceFilePath + ">> with fileId <<" + fileId + ">> for engineer <<" + username + ">>.");
                // A missing local file raises FileNotFoundException from upload. So does a 404
                // reply, because HttpURLConnection throws that type from getInputStream for status
                // 404, and both cases land in the catch below.
                upload(urlPart, username, activityId, quoteId, assetId, assetDebriefId, sourceFilePath);
                nuberOfUploadedFiles++;
                Log.d(TAG, "sendFile: Finished uploading file <<" + sourceFilePath + ">> for engineer <<" + username + ">>.");

                // The entry is removed only after upload returns, which happens only for status
                // 200, 202 or 204.
                out.remove();
                Log.d(TAG, "sendFile: File <<" + sourceFilePath + ">> for engineer <<" + username + ">> removed from queue.");

            } catch (FileNotFoundException fileNotFoundException) {
                Log.e(TAG, "sendFile: File <<" + sourceFilePath + ">> for engineer <<" + username + ">> not found and removed from queue. No retries will be done.", fileNotFoundException);
                numberOfNotFoundFiles++;
                // A file that cannot be found will not appear on retry, so its entry is dropped
                // rather than requeued.
                out.remove();
            } catch (Exception e) {
                String message = "sendFile: An error occurred during file upload: <<" + sourceFilePath + ">>. File is not removed from queue and will be retried.";
                nuberOfFailedUploads++;
                Log.e(TAG, message, e);
                // Move file to the end of the queue
                try {
                    // Remove followed by add moves the failed entry to the tail. For example,
                    // queue [A,B] with A failing becomes [B,A], so B is tried on the next call.
                    out.remove();
                    out.add(bytes);
                } catch (Exception innerException) {
                    // If remove succeeded but add failed, the entry is no longer in the queue.
                    Log.e(TAG, "sendFile: Not able to retry file <<" + sourceFilePath + ">>. File removed from queue to prevent blocking rest of the queue.", e);
                }
                // Rethrows so the caller sees the failure even though the entry was requeued.
                throw new Exception(message, e);
            }

            // Check for next file
            out.peek();
        }

        Log.i(TAG, "sendFile: uploaded " + nuberOfUploadedFiles + " files. " + nuberOfFailedUploads + " files failed. " + numberOfNotFoundFiles + " files not found.");
        return sent;
    }

    /**
     * Success stays false for a null queue, a blank username or a reply without data. A null reply
     * from getRequest, meaning a non-200 status that did not throw, skips the parsing and ends
     * with Success true and zero counts.
     */
    public ReceiveResult receive(String username, QueueFile in) throws Exception {

        ReceiveResult result = new ReceiveResult();
        result.Success = false;
        result.MessagesRetrieved = 0;
        result.MessagesAvailableOnServer = 0;

        // Returns before any network call, so no request is made until the in-queue exists.
        if (null == in) return result; // init not done yet
        if (TextUtils.isEmpty(username)) {
            Log.e(TAG, "receive: Invalid argument. userId = " + username);
            return result;
        }

        JSONObject json = getRequest("api/Communicator", username);
        if (null != json) {
            if (json.has("control")) {
                JSONObject controlData = json.getJSONObject("control");
                // count and pending come from the reply's control object and default to 0 when
                // absent.
                result.MessagesRetrieved = controlData.has("count") ? controlData.getInt("count") : 0;
                result.MessagesAvailableOnServer = controlData.has("pending") ? controlData.getInt("pending") : 0;
            }

            if (json.has("data")) {
                result.Data = json.getJSONArray("data");
                // The whole data array is stored as a single queue entry of JSON text, so whatever
                // reads the queue must parse an array from each entry.
                in.add(result.Data.toString().getBytes());
            } else {
                // A reply without data reports false even when the control counts above were
                // filled in.
                result.Success = false; // return false, no data
                return result;
            }
        }

        result.Success = true;
        return result;

    }

    /**
     * Returns true for status 200, 202 or 204. It returns false for any other status that reaches
     * the check. HttpURLConnection.getInputStream throws IOException for 4xx and 5xx replies, so
     * those replies surface as exceptions instead of false.
     */
    private boolean postRequest(String url, String actor, String json) throws Exception {
        // setup request
        Token = VelririaApplication.getSetting("usertoken");
        String requestURL = String.format("%s/%s/%s", _server, url, actor);
        URL serverAddress = new URL(requestURL);
        //set up out communications stuff
        HttpURLConnection connection = (HttpURLConnection) serverAddress.openConnection();

        // Setup connection
        String method = "POST";
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-type", "application/json");
        // Every request states API version 2 in a header, and getRequest sends the same header.
        connection.setRequestProperty("api-version", "2");
        connection.setRequestProperty("token",Token);
        connection.setConnectTimeout(_timeout);

        // Adding userdatabaseversion and deviceid as request header
        String userdatabaseversion = VelririaApplication.getSetting("userdatabaseversion");
        // Substitutes "0" so the header is always present, even before the setting exists.
        userdatabaseversion = Strings.isNullOrEmpty(userdatabaseversion) ? "0" : userdatabaseversion;
        connection.setRequestProperty("userdatabaseversion", userdatabaseversion);

        String deviceId = VelririaApplication.getSetting("deviceId");
        deviceId = Strings.isNullOrEmpty(deviceId) ? "" : deviceId;
        connection.setRequestProperty("deviceid", deviceId);

        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // setDoOutput is required before getOutputStream can be used to write a request body. The
        // body is written in full before the response is read.
        connection.setDoOutput(true);
        OutputStream os = connection.getOutputStream();
        os.write(bytes);
        os.close();

        Log.d(TAG, "json: " + json);
        int httpstatus;
        InputStream in = connection.getInputStream();
        BufferedInputStream inputStream = new BufferedInputStream(in);
        httpstatus = connection.getResponseCode();
        if (httpstatus != HttpURLConnection.HTTP_OK && httpstatus != HttpURLConnection.HTTP_ACCEPTED && httpstatus != HttpURLConnection.HTTP_NO_CONTENT)
        {
            // A 401 reply is logged at info level without reading the error stream. Every other
            // non-success status has its error body logged.
            if (httpstatus != HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                Log.e(TAG, String.format("%d (%s)", httpstatus,
                        Utils.convertStreamToString(connection.getErrorStream())));
            } else {
                Log.i(TAG, "Httpstatus was not OK but: " + httpstatus);
            }
            return false;
        }
        Log.i(TAG, "Httpstatus was OK: " + httpstatus);
        return true;
    }

    /**
     * Returns the parsed body only for status 200. Status 202 and 204 return null, because a 204
     * reply carries no body.
     */
    private JSONObject getRequest(String url, String actor) throws Exception {

        Token = VelririaApplication.getSetting("usertoken");
        String requestURL = String.format("%s/%s/%s", _server, url, actor);
        URL serverAddress = new URL(requestURL);

        //set up out communications stuff
        HttpURLConnection connection = (HttpURLConnection) serverAddress.openConnection();

        // setup connection
        String method = "GET";
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-type", "application/json");
        connection.setRequestProperty("api-version", "2");
        connection.setRequestProperty("token",Token);
        connection.setConnectTimeout(_timeout);

        // Adding userdatabaseversion and deviceid as request header
        String userdatabaseversion = VelririaApplication.getSetting("userdatabaseversion");
        userdatabaseversion = Strings.isNullOrEmpty(userdatabaseversion) ? "0" : userdatabaseversion;
        connection.setRequestProperty("userdatabaseversion", userdatabaseversion);

        String deviceId = VelririaApplication.getSetting("deviceId");
        deviceId = Strings.isNullOrEmpty(deviceId) ? "" : deviceId;
        connection.setRequestProperty("deviceid", deviceId);

        int httpstatus = connection.getResponseCode();
        String serverVersion = connection.getHeaderField("fmp-version-header");
        // Records the version the server reports on every reply that carries the header, whatever
        // the status; reading the body of an error status then throws.
        if (serverVersion != null && !serverVersion.isEmpty()) {
            VelririaApplication.setSetting("serverVersion", serverVersion);
        }
        InputStream in = connection.getInputStream();
        BufferedInputStream inputStream = new BufferedInputStream(in);

        if (httpstatus != HttpURLConnection.HTTP_OK && httpstatus != HttpURLConnection.HTTP_ACCEPTED && httpstatus != HttpURLConnection.HTTP_NO_CONTENT) {
            if (httpstatus != HttpURLConnection.HTTP_UNAUTHORIZED) {
                Log.e(TAG, String.format("%d (%s)", httpstatus,
                        Utils.convertStreamToString(connection.getErrorStream())));
            } else {
                Log.i(TAG, "Httpstatus was not OK but: " + httpstatus);
            }
        } else {
            Log.i(TAG, "Httpstatus was OK: " + httpstatus);
        }
        if (httpstatus == HttpURLConnection.HTTP_OK) {


            try {
                // A body that is not a JSON object throws JSONException to the caller. The finally
                // block still closes the stream.
                String str = Utils.convertStreamToString(inputStream, "UTF-8");
                JSONObject json = new JSONObject(str);

                return json;
            } finally {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.w(TAG, "Not able to close reader for web service responce: " + e.getMessage());
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Posts one file as a multipart form part named data. It returns normally only for status 200,
     * 202 or 204 and throws otherwise, which sendFile relies on to decide whether to requeue the
     * entry.
     */
    private void upload(String url, String actor, String activityId, String quoteId, String assetId, String assetDebriefId, String file) throws Exception {

        Log.d(TAG, "Upload file <<" + file + ">> to endpoint <<" + url + ">> for activity <<" + activityId + ">>, quote <<" + quoteId + ">>, assetId <<" + assetId + ">>, assetDebriefId <<" + assetDebriefId + ">>, and engineer <<" + actor + ">>");

        // setup request
        if (activityId == "null" || activityId == null)
            activityId = "";

        if (quoteId == "null" || quoteId == null)
            quoteId = "";

        if (assetId == "null" || assetId == null)
            assetId = "";

        if (assetDebriefId == "null" || assetDebriefId == null)
            assetDebriefId = "";

        // The ids are placed in the query string as given. For example, activity 12 with no quote
        // gives ?ActivityId=12&QuoteId=&AssetId=&AssetDebriefId=.
        String requestURL = String.format("%s/%s/%s?ActivityId=%s&QuoteId=%s&AssetId=%s&AssetDebriefId=%s", _server, url, actor, activityId, quoteId, assetId, assetDebriefId);
        Token = VelririaApplication.getSetting("usertoken");
        URL serverAddress = new URL(requestURL);

        //set up out communications stuff
        HttpURLConnection connection = (HttpURLConnection) serverAddress.openConnection();

        // Setup connection
        String method = "POST";
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-type", "application/octet-stream");
        connection.setRequestProperty("token",Token);
        connection.setConnectTimeout(_timeout);

        // Adding file as multipart
        File f = new File(file);

        HttpEntity httpEntity = MultipartEntityBuilder.create()
                .setCharset(Consts.UTF_8)
                .addBinaryBody("data", f, ContentType.APPLICATION_OCTET_STREAM, URLEncoder.encode(f.getName(), Consts.UTF_8.name()))
                .build();

        // Sets the multipart content type, which carries the boundary the builder generated. The
        // server needs that boundary to split the parts.
        connection.setRequestProperty("Content-Type", httpEntity.getContentType().getValue());

        // Buffers the whole body in memory. Math.toIntExact throws ArithmeticException for a body
        // larger than Integer.MAX_VALUE bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.toIntExact(httpEntity.getContentLength()));
        // The file is opened here, so a missing file throws FileNotFoundException at this line,
        // before any data is sent.
        httpEntity.writeTo(baos);
        byte[] requestData = baos.toByteArray();

        // Sending data
        connection.setDoOutput(true);
        OutputStream os = connection.getOutputStream();
        os.write(requestData);
        os.close();

        // Receiving response
        InputStream in = connection.getInputStream();
        BufferedInputStream inputStream = new BufferedInputStream(in);
        int httpstatus = connection.getResponseCode();
        // Other statuses end in an exception, so sendFile moves the entry to the tail of the queue
        // and rethrows.
        if (httpstatus != HttpURLConnection.HTTP_OK && httpstatus != HttpURLConnection.HTTP_ACCEPTED && httpstatus != HttpURLConnection.HTTP_NO_CONTENT) {
            Log.e(TAG, "Httpstatus was: " + String.format("%d (%s) (%s)", httpstatus,
                    Utils.convertStreamToString(connection.getInputStream()), Utils.convertStreamToString(connection.getErrorStream())));
            throw new Exception("Failed to process request. Httpstatus was: " + String.format("%d (%s)", httpstatus,
                    Utils.convertStreamToString(connection.getInputStream()), Utils.convertStreamToString(connection.getErrorStream())));
        }

        Log.i(TAG, "Httpstatus was OK: " + httpstatus);
    }
}
