/*
 * Runs a background Android service that exchanges JSON messages with a server through three
 * persistent tape QueueFiles: an in-queue of received message arrays, an out-queue of outgoing
 * envelopes, and a file queue of serialized FileStat records. A repeating timer or a binder call
 * posts MSG_SYNC to a handler on a background HandlerThread. That handler sends the out-queue,
 * receives into the in-queue, parses each entry with ContentParser, queues acks and sends again.
 * Parse results collect in the lock-guarded CommServiceConnection.SyncInfo list and pass as
 * messages to a main-looper handler, which turns them into local broadcasts, file-arrived events
 * and notifications. loadSettings must run before onCreate initializes the web helper and the
 * queues, and the persisted isSyncEnabled and isSyncRunning settings decide whether a sync starts.
 */
package com.velriria.mobileclient.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.squareup.tape.QueueFile;
import com.velriria.mobileclient.ActivityLogin;
import com.velriria.mobileclient.ActivityNotificationHandler;
import com.velriria.mobileclient.CommServiceBinder;
import com.velriria.mobileclient.CommServiceConnection;
import com.velriria.mobileclient.DatabaseHelper;
import com.velriria.mobileclient.FileStat;
import com.velriria.mobileclient.R;
import com.velriria.mobileclient.SyncStatItem;
import com.velriria.mobileclient.VelririaApplication;
import com.velriria.mobileclient.VelririaDatabase;
import com.velriria.mobileclient.Utils;
import com.velriria.mobileclient.authentication.Preferences;
import com.velriria.mobileclient.clientcommunication.JavaWebAPIHelper;
import com.velriria.mobileclient.clientcommunication.ReceiveResult;
import com.velriria.mobileclient.lifecycle.AppLifecycleListener;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SyncService extends Service {
    private final String TAG = "SyncService";

    /**
     * Returned by onBind; bound clients drive the service only through the SyncServiceBinder
     * methods.
     */
    private final IBinder _binder = new SyncServiceBinder();
    /**
     * Handler on the main looper, created in onCreate; it receives status, data, schema, message
     * and blacklist events from the sync thread, and IsTokenExpired reads its context.
     */
    private ServiceHandler _serviceHandler;
    /**
     * Handler on the background HandlerThread; it runs MSG_SYNC, so network I/O and queue
     * processing stay off the main thread.
     */
    private ServiceThreadHandler _serviceThreadHandler;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service; it
     * only carries the periodic timer runnable.
     */
    private final Handler _syncHandler = new Handler();
    /**
     * Created once by initializeSyncTimer; it reposts itself after each tick, so a single instance
     * keeps the timer running.
     */
    private Runnable _syncRunnable = null;
    private LocalBroadcastManager _localBroadcastManager;

    /**
     * Holds raw received JSON arrays; each entry is peeked, processed and removed by
     * processReceivedResult.
     */
    private QueueFile _inQueue;
    /**
     * Holds UTF-8 envelope objects built by enqueueSendJSON; the web helper drains it during each
     * sync.
     */
    private QueueFile _sendQueue;
    /**
     * Holds Gson-serialized FileStat records waiting for a file-arrived listener; handleFileQueue
     * drains it.
     */
    private QueueFile _fileInQueue;

    /**
     * Directory for the three queue files, set by loadSettings from "commqueuelocation" and read
     * by initQueues.
     */
    private String _commQueuePath;

    /**
     * Sync period in milliseconds, from the "syncinterval" setting in seconds; while it is 0 the
     * timer ticks but never starts a sync.
     */
    private int _interval = 0;
    /**
     * Network timeout in milliseconds passed to the web helper; it is replaced by "commtimeout"
     * seconds times 1000, for example "45" becomes 45000.
     */
    private int _timeout = 30000;
    private String _userId = "";
    private String _server;

    private Preferences _prefs;

    /**
     * Replaced from "commbatchsize" only when that value is positive.
     */
    private int _batchSize = 50;

    /**
     * When true, outgoing envelopes go to the logging helper and incoming arrays go to
     * logMessageToSD before processing.
     */
    private boolean _logMessagesToSD = false;

    private JavaWebAPIHelper _javaWebAPIHelper;
    private SyncLoggingHelper _logHelper;

    /**
     * Event codes travel in Message.arg1; MSG_SYNC goes to the thread handler, the others to the
     * main-looper handler.
     */
    private final int MSG_CONNECT = 1;
    private final int MSG_INCOMING_MESSAGE = 2;
    private final int MSG_SYNC = 3;
    private final int MSG_SYNC_STATUS = 5;
    private final int MSG_DATA_ARRIVED = 6;
    private final int MSG_SCHEMA_UPDATE_ARRIVED = 7;
    private final int MSG_NEW_MESSAGE = 8;
    private final int MSG_BLACKLIST_ARRIVED = 9;


    /**
     * Endpoint written into the "Url" field of most envelopes; only file acknowledgements use the
     * ack endpoint below.
     */
    private final String COMMUNICATOR_URL = "api/Communicator";
    private final String COMMUNICATORACK_URL = "api/CommunicatorAckNack";

    /**
     * Starts at epoch 0, so a status broadcast before the first completed sync reports a last-sync
     * time of 0.
     */
    private Date _lastSuccessfulSync = new Date(0);

    /**
     * Set through the binder; while false, arriving file stats go to the file queue instead of
     * being broadcast.
     */
    private boolean _fileArrivedHandlerAttached = false;

    /**
     * Determines whether the current token has expired by comparing the current date/time with the
     * tokens TTL.
     *
     * @return True when the authentication token is expired.
     */
    private Boolean IsTokenExpired() {
        // A new Preferences is built on each call from the main handler's context, so this
        // requires onCreate to have created _serviceHandler.
        _prefs = new Preferences(_serviceHandler._context);
        Date expirationDate = _prefs.getCachedUserProfile().getTimeToLive();
        // A profile without a time-to-live counts as not expired.
        if (expirationDate == null)
            return false;
        // Expired only when the TTL is strictly earlier than the current instant.
        return expirationDate.before(Date.from(Instant.now()));
    }

    /**
     * Enqueues ack object with fileids in the out queue
     *
     * @param result The result object to determine whether data has arrived
     */
    private void enqueueAckForFiles(ReceiveResult result) {
        Log.d(TAG, "enqueueAckForFiles start");
        JSONArray filenames = new JSONArray();

        JSONObject ackObject = new JSONObject();

        try {
            Log.d(TAG, "enqueueAckForFiles retreive filenames from data");

            // Every entry of result.Data carrying a "filename" key adds that name; entries without
            // one are logged and skipped. Only JSONException is caught here, so any other
            // exception reaches the caller.
            for (int i = 0; i < result.Data.length(); i++) {
                JSONObject data = result.Data.getJSONObject(i);
                if (data.has("filename")) {
                    filenames.put(data.get("filename"));
                } else {
                    Log.e(TAG, "enqueueAckForFiles skipping because recieved message has no filenames");
                }
            }

            // The ack is queued even when no entry has a filename, in which case "Files" is an
            // empty array.
            ackObject.put("Files", filenames);

            Log.d(TAG, "enqueueAckForFiles enqueue fileack object into outbound queue");
            // File acknowledgements target the ack endpoint rather than the communicator endpoint
            // used for other outgoing messages.
            this.enqueueSendJSON("MSG_FileInQueueAck", ackObject, COMMUNICATORACK_URL);

        } catch (JSONException e) {
            Log.e(TAG, "enqueueAckForFiles exception occured creating ackObject", e);
        }

        Log.d(TAG, "enqueueAckForFiles end");
    }


    /**
     * add all received messages to the service queue syncing info
     *
     * @param result The result object coming from the server
     */


    private void processReceivedResult(ReceiveResult result) throws Exception {
        // Runs when the receive succeeded, and also after a failed receive when earlier entries
        // are still in the in-queue, so a backlog is drained either way.
        if (result.Success || !_inQueue.isEmpty()) {
            int newCalendarItems = 0;

            // The file ack lands in the out-queue and is transmitted by the second send call in
            // the MSG_SYNC sequence.
            enqueueAckForFiles(result);


            byte[] bytes = null;
            // Get the next message of the in-queue.
            // > Process the message into the local database.
            // > Update the shared record of processed messages.
            // > Remove message from local in-queue.
            bytes = _inQueue.peek();
            // Peek, process, then remove in finally: an entry leaves the queue only after its
            // processing attempt, so a crash mid-processing leaves it for the next sync, while a
            // parse failure removes it after a failure ack.
            while (bytes != null) {
                try {
                    // Convert the data to a JSON data array.
                    // Send the data array to the message processor and get the processed messages stats.
                    JSONArray messageData = new JSONArray(new String(bytes));
                    // The returned map is keyed by lower-cased message type, which is why every
                    // lookup below lower-cases its key.
                    HashMap<String, ArrayList<SyncStatItem>> processStats = processInputMessage(messageData);

                    // Get all work order stats from the process stats.
                    ArrayList<SyncStatItem> calendarStats = processStats.get("MSG_WO".toLowerCase());

                    // Process each table stat as an sync record.
                    if (calendarStats != null) {
                        // newCalendarItems counts MSG_WO stats; two such stats make arg2 2, which
                        // selects the plural notification text in the main handler.
                        for (SyncStatItem stat : calendarStats) {
                            synchronized (CommServiceConnection.SyncInfo) {
                                CommServiceConnection.SyncInfo.add(stat);
                                newCalendarItems++;
                            }
                        }
                    }

                    ArrayList<SyncStatItem> masterDataStats = processStats.get("MSG_MasterData".toLowerCase());

                    if (masterDataStats != null) {
                        for (SyncStatItem syncStat : masterDataStats) {
                            synchronized (CommServiceConnection.SyncInfo) {
                                CommServiceConnection.SyncInfo.add(syncStat);

                                //Message arrived:
                                ArrayList<String> messages = syncStat.getIds("Messages");
                                // A master-data stat carrying "Messages" ids triggers
                                // MSG_NEW_MESSAGE, which the main handler turns into notifications
                                // only when the app is in the background.
                                if (messages != null) {
                                    Bundle msgData = new Bundle();
                                    msgData.putStringArrayList("messageIds", messages);
                                    // sendMessage only enqueues on the main looper, so posting
                                    // while holding the SyncInfo lock does not wait on the main
                                    // thread.
                                    Message msg = this._serviceHandler.obtainMessage();
                                    msg.arg1 = MSG_NEW_MESSAGE;
                                    msg.setData(msgData);
                                    this._serviceHandler.sendMessage(msg);
                                }
                            }
                        }
                    }

                    // File stats are stored like the others; the main handler later broadcasts or
                    // queues them in sendFileArrived.
                    ArrayList<SyncStatItem> fileStats = processStats.get("MSG_FilesToClient".toLowerCase());
                    if (fileStats != null) {
                        for (SyncStatItem syncStat : fileStats) {
                            synchronized (CommServiceConnection.SyncInfo) {
                                CommServiceConnection.SyncInfo.add(syncStat);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Log an error when a message can't be parsed or processed.
                    Log.e(TAG, "Error processing in-queue message into database. " + e.getMessage());

                    // Enqueue an output message with the error for the sender.
                    AckOutputMessage outputMessage = new AckOutputMessage();
                    // The exception text is carried in the ack; enqueueOutputMessage copies it
                    // into "Error" only when the ack's message type is MSG_NACK.
                    outputMessage.setErrorMessage(e.getMessage());

                    // If this enqueue throws, the finally block still removes the entry, and the
                    // exception then leaves the loop so the remaining entries wait for the next
                    // sync.
                    this.enqueueOutputMessage(outputMessage);
                } finally {
                    // Remove the last inspected message from the in-queue.
                    _inQueue.remove();
                }

                // Process the next record in the in-queue.
                bytes = _inQueue.peek();
            }

            // Check if any messages are processed.
            // > Send the sync data arrived message.
            if (!CommServiceConnection.SyncInfo.isEmpty()) {
                android.os.Message msg = this._serviceHandler.obtainMessage();
                msg.arg1 = MSG_DATA_ARRIVED;
                // arg2 carries only this run's work-order count; the main handler uses it to
                // choose the notification text.
                msg.arg2 = newCalendarItems;
                this._serviceHandler.sendMessage(msg);
            }
        }
    }

    private boolean isFileArrivedHandlerAttached() {
        return _fileArrivedHandlerAttached;
    }

    /**
     * Parses one received array, forwards schema-update or blacklist content to the main handler,
     * queues acks for the other processed messages, and returns per-type stats.
     */
    protected HashMap<String, ArrayList<SyncStatItem>> processInputMessage(JSONArray message) throws Exception {
        ContentParser cp = new ContentParser();

        if (_logMessagesToSD)
            this.logMessageToSD(message);

        // processDataArray returns one ack object per processed message; they are filtered and
        // queued at the end of this method.
        ArrayList<AckOutputMessage> ackMessages = cp.processDataArray(message);

        boolean schemaUpdateMsg = cp.isSchemaUpdateMessage(message);
        boolean blacklistMsg = cp.isBlacklistMessage(message);

        // The else-if gives schema updates priority: an array that is both a schema update and a
        // blacklist only forwards the schema update.
        if (schemaUpdateMsg) {
            android.os.Message msg = this._serviceHandler.obtainMessage();
            msg.arg1 = MSG_SCHEMA_UPDATE_ARRIVED;
            Bundle msgData = new Bundle();
            msgData.putString("data", cp.getSchemaUpdateMessage(message).toString());
            msg.setData(msgData);
            this._serviceHandler.sendMessage(msg);

        } else if (blacklistMsg) {
            android.os.Message msg = this._serviceHandler.obtainMessage();
            msg.arg1 = MSG_BLACKLIST_ARRIVED;
            Bundle msgData = new Bundle();
            msgData.putString("data", cp.getBlacklistMessage(message).toString());
            msg.setData(msgData);
            this._serviceHandler.sendMessage(msg);
        }

        // Acks with no processed type, and acks for MSG_Blacklist or MSG_SchemaUpdate, are not
        // queued; all others go to the out-queue.
        for (AckOutputMessage ack : ackMessages) {
            if (ack.getProcessedMessageType() != null
                    && !ack.getProcessedMessageType().equalsIgnoreCase("MSG_Blacklist")
                    && !ack.getProcessedMessageType().equalsIgnoreCase("MSG_SchemaUpdate"))
                this.enqueueOutputMessage(ack);
        }
        return cp.getProcessStats();
    }

    /**
     * Builds {Id, Type} from the processed message and adds "Error" only for MSG_NACK acks,
     * writing "" when the error text is null or empty.
     */
    public void enqueueOutputMessage(AckOutputMessage outputMessage) throws Exception {
        JSONObject msgObject = new JSONObject();
        msgObject.put("Id", outputMessage.getProcessedMessageId());
        msgObject.put("Type", outputMessage.getProcessedMessageType());

        if (outputMessage.getMessageType().equalsIgnoreCase("MSG_NACK")) {
            String errorMessage = outputMessage.getErrorMessage();
            msgObject.put("Error", TextUtils.isEmpty(errorMessage) ? "" : errorMessage);
        }

        // The ack's own message type, such as MSG_NACK, becomes the envelope Type; the processed
        // message's type sits inside Data.
        this.enqueueSendJSON(outputMessage.getMessageType(), msgObject, COMMUNICATOR_URL);
    }

    /**
     * Reloads settings first so the logon is addressed with the current user id.
     */
    public void enqueueLogOn() {
        // Make sure the settings are loaded before sending the MSG_LogOn message.
        this.loadSettings();

        JSONObject msgObject;
        try {
            // Without a user id no logon is queued; the condition is only logged.
            if (_userId != null && !_userId.isEmpty()) {
                msgObject = new JSONObject();

                msgObject.put("Timestamp", Utils.GetUTCDatetimeAsString());
                msgObject.put("SchemaVersion", "");

                this.enqueueSendJSON("MSG_LogOn", msgObject, COMMUNICATOR_URL);
            } else
                Log.e(TAG, "Could not send MSG_LogOn: user id not set");

        } catch (Exception jsonException) {
            Log.e(TAG, "Could not send MSG_LogOn: failed to create logon message: " + jsonException.getMessage());
        }
    }

    /**
     * Wraps the payload as {Id, Type, Url, Data} with a fresh random UUID, so two identical
     * payloads become distinct envelopes. Any failure is logged and the message is dropped.
     */
    public void enqueueSendJSON(String messageType, JSONObject messageObject, String endPoint) {
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("Id", UUID.randomUUID().toString());
            envelope.put("Type", messageType);
            envelope.put("Url", endPoint);
            envelope.put("Data", messageObject);

            this.enqueueSendMessage(envelope);
        } catch (Exception ex) {
            Log.e(TAG, "not able to add message to send queue:" + ex.getMessage());
        }
    }

    /**
     * Same envelope as the JSONObject overload, but with an array as Data; the binder's sendJSON
     * picks between the two.
     */
    public void enqueueSendJSON(String messageType, JSONArray messageArray, String endPoint) {
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("Id", UUID.randomUUID().toString());
            envelope.put("Type", messageType);
            envelope.put("Url", endPoint);
            envelope.put("Data", messageArray);

            this.enqueueSendMessage(envelope);
        } catch (Exception ex) {
            Log.e(TAG, "not able to add message to send queue:" + ex.getMessage());
        }
    }

    /**
     * Serializes the envelope as UTF-8 and appends it to the out-queue file, so queued messages
     * survive process restarts until the web helper sends them.
     */
    protected void enqueueSendMessage(JSONObject message) {
        if (this._logMessagesToSD)
            this._logHelper.logMessageToSD(message, this.getBaseContext());

        try {
            byte[] bytes = message.toString().getBytes("utf-8");
            _sendQueue.add(bytes);
        } catch (IOException e) {
            Log.e(TAG, "Error enqueuing message in local out-queue. " + e.getMessage());
        } catch (Exception ex) {
            Log.e(TAG, "Error enqueuing message in local out-queue." + ex.getMessage());
        }
    }

    private void createMessageNotification(String subject, String message) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is the current time in whole seconds modulo Integer.MAX_VALUE; for example,
        // 5,000,999 ms gives id 5000, so two notifications created within the same second share an
        // id and the later one replaces the earlier.
        int notificationId = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
        // Every message notification uses request code 0 and an equal intent, so they all resolve
        // to the same pending intent opening ActivityNotificationHandler.
        Intent notificationIntent = new Intent(this, ActivityNotificationHandler.class);
        notificationIntent.putExtra("SyncServiceSyncStats", "SyncServiceSyncStats");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "FMP360 Messages")
                .setCategory("msg")
                .setTicker(subject)
                .setContentTitle(subject)
                .setContentText(message)
                .setSmallIcon(R.drawable.fmp360_notification_icon)
                .setGroup("FMP360 Messages")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setChannelId("FMP360 Messages")
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0));

        Notification n = mBuilder.build();
        nm.notify(notificationId, n);
        Log.d(TAG, "Creating new message notification with title: " + subject + " | and description: " + message);
    }

    /**
     * Builds the data-arrived notification; processStats is passed in but is not read here.
     */
    private void createNotification(String calendarItemsTitle, String calendarItemsInfo, JSONArray processStats) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, ActivityNotificationHandler.class);
        notificationIntent.putExtra("SyncServiceSyncStats", "SyncServiceSyncStats");

        Notification n = new NotificationCompat.Builder(this, "FMP360 Push Notifications")
                .setTicker(calendarItemsTitle)
                .setContentTitle(calendarItemsTitle)
                .setContentText(calendarItemsInfo)
                .setChannelId("FMP360 Push Notifications")
                .setSmallIcon(R.drawable.fmp360_notification_icon)
                .setWhen(new Date().getTime())
                .build();

        // Auto-cancel dismisses the notification when tapped; lights are requested both through
        // the flag and the defaults below.
        n.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        n.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        n.sound = Uri.parse("android.resource://com.velriria.mobileclient/2131689473");
        n.defaults |= Notification.DEFAULT_LIGHTS;
        // Vibration pattern in milliseconds: no delay, vibrate 100, pause 100, vibrate 100.
        n.vibrate = new long[]{0, 100, 100, 100};

        // The fixed id 5 means a new data-arrived notification replaces the previous one instead
        // of stacking.
        nm.notify(5, n);
    }

    /**
     * Sends a local, in-process broadcast with every FileStat field as an extra; it is called from
     * the main handler and from ASyncExecutor's background thread.
     */
    private void sendFileSyncBroadcast(FileStat f) {
        Intent fileArrivedIntent = new Intent("SyncServiceFileArrived");
        fileArrivedIntent.putExtra("FileSyncServiceArgFileName", f.getFileName());
        fileArrivedIntent.putExtra("FileSyncServiceArgRelativePath", f.getRelativePath());
        fileArrivedIntent.putExtra("FileSyncServiceArgActivityId", f.getActivityId());
        fileArrivedIntent.putExtra("FileSyncServiceArgCustomerId", f.getCustomerId());
        fileArrivedIntent.putExtra("FileSyncServiceArgAssetId", f.getAssetId());
        fileArrivedIntent.putExtra("FileSyncServiceArgHistoryItemId", f.getHistoryItemId());
        fileArrivedIntent.putExtra("FileSyncServiceArgWorkOrderId", f.getWorkOrderId());
        fileArrivedIntent.putExtra("FileSyncServiceArgAnswerId", f.getAnswerId());
        fileArrivedIntent.putExtra("FileSyncServiceArgQuoteId", f.getQuoteId());
        fileArrivedIntent.putExtra("FileSyncServiceArgQuestionId", f.getQuestionId());
        _localBroadcastManager.sendBroadcast(fileArrivedIntent);
    }

    /**
     * Looks up subject and text for each message id visible to the current user and shows one
     * notification per distinct subject.
     */
    public void createNotificationsForMessage(ArrayList<String> messageIds) {
        Cursor c = null;
        HashMap<String, String> messageSubMessageList = new HashMap<String, String>();

        for (String id : messageIds) {
            String query = "SELECT [m].[Subject], [m].[Text] FROM [Messages] [m] INNER JOIN [Messages_Users] " +
                    " [mu] ON [mu].[Message_Id] = [m].[Id] WHERE [mu].[User_Id] = ? AND [m].[Id] = ?";

            VelririaDatabase db = DatabaseHelper.getInstance().getDatabase();
            try {
                // Parameters bind the user and message id, so only messages linked to _userId
                // through Messages_Users are found.
                c = db.rawQuery(query, new String[]{this._userId, id});
                int columnText = c.getColumnIndex("Text");
                int columnSubject = c.getColumnIndex("Subject");

                while (c.moveToNext()) {
                    String subject = c.getString(columnSubject);
                    String text = c.getString(columnText);
                    // The map is keyed by subject, so two messages with the same subject collapse
                    // into one notification carrying the last text read.
                    messageSubMessageList.put(subject, text);
                }
            } catch (Exception ex) {
                Log.e(TAG, "error occurred while creating notification for message: " + ex.getMessage());
            } finally {
                // Each id gets its own cursor, which is closed after every iteration, including
                // after an exception.
                if (c != null && !c.isClosed())
                    c.close();
            }
        }

        // Send the notification(s).
        if (!messageSubMessageList.isEmpty()) {
            for (Map.Entry<String, String> entry : messageSubMessageList.entrySet()) {
                // The stored text is parsed as HTML and reduced to its plain text before it is
                // shown.
                Document j = Jsoup.parse(entry.getValue());
                String finalText = j.text();
                createMessageNotification(entry.getKey(), finalText);
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return _binder;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "SyncService created");

        // On Android O and later the service promotes itself to the foreground with a minimal,
        // hidden-on-lockscreen notification under id 2.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, ActivityLogin.class);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Log.i(TAG, "Creating Notification for Sync Service");
            android.app.Notification notification = new NotificationCompat.Builder(this, "FMP360 Background Services")
                    .setSmallIcon(R.drawable.fmp360_notification_icon)
                    .setContentTitle(getString(R.string.notification_background_services_title))
                    .setContentText(getString(R.string.notification_background_services_sync))
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setGroup(getString(R.string.notification_background_services_title))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentIntent(pendingIntent)
                    .build();

            Log.i(TAG, "Calling startForeground for SyncService");
            startForeground(2, notification);
        }

        // Needed before any handler runs, since both handlers and the file broadcasts send through
        // it.
        this._localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Create a HandlerThread for sync work.
        // > Has an own queue of messages, controlled through the ServiceThreadHandler.
        // > The background priority will decrease the impact on the UI responsibility.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Create the handlers.
        // > ServiceHandler.
        //   - Executed in the main Looper thread.
        //   - Used to send UI broadcasts, UI blocking tasks, etc.
        // > ServiceThreadHandler.
        //   - Executed in the created HandlerThread its looper.
        //   - Synchronization will not block the UI thread.
        this._serviceHandler = new ServiceHandler(this.getMainLooper(), this);
        this._serviceThreadHandler = new ServiceThreadHandler(thread.getLooper(), this._serviceHandler, this);

        // Must precede the web-helper and queue setup, since those read _server, _timeout and
        // _commQueuePath set here.
        this.loadSettings();

        // Initialize the helper classes.
        this._logHelper = new SyncLoggingHelper();

        this._javaWebAPIHelper = new JavaWebAPIHelper();
        this._javaWebAPIHelper.initialize(this._server, this._timeout);

        // Initialize the in/out queues.
        this.initQueues();

        String autoUserId = VelririaApplication.getSetting("userid");

        // A stored user id together with the persisted isSyncEnabled flag decides whether sync
        // resumes after the system recreates the service.
        if (autoUserId != null && !autoUserId.isEmpty()) {
            // Restart syncing based on the value that enableSync() writes.
            boolean enableSync = VelririaApplication.getSettingBoolean("isSyncEnabled");
            if (enableSync) {
                Log.i(TAG, "SyncService.onCreate: restarting sync with currently logged in user id " + autoUserId);
                // enableSync rewrites the flag and posts an immediate MSG_SYNC.
                this.enableSync();
            } else {
                // Reset the IsSyncRunning value, as it may be stuck at true.
                VelririaApplication.setSetting("isSyncRunning", false);
                Log.i(TAG, "SyncService.onCreate: will not enable sync (it was in disabled state)");
                // With sync disabled the foreground notification is dropped right away.
                stopForegroundService();
            }
        } else {
            // Reset the IsSyncRunning value, as it may be stuck at true.
            VelririaApplication.setSetting("isSyncRunning", false);
            Log.i(TAG, "SyncService.onCreate: could not enable sync (no userid)");
            stopForegroundService();
        }

        // The timer starts on every path; each tick re-reads isSyncEnabled, so a later enable
        // takes effect without restarting the timer.
        this.initializeSyncTimer();
    }

    /**
     * Removes the foreground notification on O and later; failures are logged and ignored.
     */
    public void stopForegroundService() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                Log.d(TAG, "Stopping Foreground Service");
                this.stopForeground(true);
            } catch (Exception e) {
                Log.e(TAG, "Could not stop foreground services", e);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Remove all queued sync processings.
        if (this._serviceThreadHandler != null) {
            // Pending syncs are discarded first; quitSafely then ends the thread once its current
            // message has finished.
            this._serviceThreadHandler.removeCallbacksAndMessages(null);
            this._serviceThreadHandler.getLooper().quitSafely();
        }

        // Remove all delayed sync processings.
        if (this._syncHandler != null)
            this._syncHandler.removeCallbacksAndMessages(null);

        // Close the in-queue.
        if (this._inQueue != null) {
            try {
                this._inQueue.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing internal in-queue!");
            }
        }

        // Close the out-queue.
        if (this._sendQueue != null) {
            try {
                this._sendQueue.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing internal out-queue!");
            }
        }

        if (this._fileInQueue != null) {
            try {
                this._fileInQueue.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing internal file-inqueue!");
            }
        }

        // Also removes the foreground notification on destroy, whichever way the service was
        // started.
        this.stopForeground(true);
        Log.i(TAG, "SyncService destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Every start command repeats the foreground promotion, since a start through
        // startForegroundService requires startForeground to be called.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, ActivityLogin.class);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Log.i(TAG, "Creating Notification for Sync Service");
            android.app.Notification notification = new NotificationCompat.Builder(this, "FMP360 Background Services")
                    .setSmallIcon(R.drawable.fmp360_notification_icon)
                    .setContentTitle(getString(R.string.notification_background_services_title))
                    .setContentText(getString(R.string.notification_background_services_sync))
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setGroup(getString(R.string.notification_background_services_title))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentIntent(pendingIntent)
                    .build();
            Log.i(TAG, "Calling startForeground for SyncService");
            startForeground(2, notification);
        }

        // START_STICKY restarts may deliver a null intent, hence the null check; a "syncNow" extra
        // queues an immediate sync.
        if (intent != null && intent.hasExtra("syncNow"))
            this.synchronizeNow();

        // The return value determines how the service reacts when its process is killed by Android.
        Log.d(TAG, "SyncService onStartCommand called by OS");
        // START_STICKY asks the system to recreate the service after its process is killed.
        return Service.START_STICKY;
    }

    /**
     * Copies each present setting into the fields; absent settings keep the previous value. A
     * non-numeric interval or timeout throws NumberFormatException out of this method.
     */
    protected void loadSettings() {
        String lstParam = null;
        int lnParam = -1;
        if (VelririaApplication.hasSetting("userid")) {
            lstParam = VelririaApplication.getSetting("userid");
            if (this._userId != lstParam) {
                this._userId = lstParam;
                Log.i(TAG, "Runtime setting user id = " + this._userId);
            }
        }
        if (VelririaApplication.hasSetting("syncinterval")) {
            lstParam = VelririaApplication.getSetting("syncinterval");
            if (lstParam != null) {
                // Seconds become milliseconds; for example "300" gives 300000 ms between
                // timer-driven syncs.
                lnParam = Integer.parseInt(lstParam) * 1000;
                if (this._interval != lnParam) {
                    this._interval = lnParam;
                    Log.i(TAG, "Comm setting syncinterval = " + this._interval + " ms");
                }
            }
        }
        if (VelririaApplication.hasSetting("commserver")) {
            lstParam = VelririaApplication.getSetting("commserver");
            if (this._server != lstParam) {
                this._server = lstParam;
                Log.i(TAG, "Comm setting commserver = " + this._server);
            }
        } else {
            Log.e(TAG, "Settings is missing commserver!");
        }
        if (VelririaApplication.hasSetting("commtimeout")) {
            lstParam = VelririaApplication.getSetting("commtimeout");
            if (lstParam != null) {
                lnParam = Integer.parseInt(lstParam) * 1000;
                if (this._timeout != lnParam) {
                    this._timeout = lnParam;
                    Log.i(TAG, "Comm setting commtimeout = " + this._timeout + " ms");
                }
            }
        } else {
            Log.e(TAG, "Settings is missing commtimeout!");
        }
        if (VelririaApplication.hasSetting("commqueuelocation")) {
            lstParam = VelririaApplication.getSetting("commqueuelocation");
            // The internal files directory is the default; a value of "external", in any letter
            // case, selects the SD-card folder instead.
            String path = this.getFilesDir().getAbsolutePath();
            if ((lstParam != null) && (lstParam.equalsIgnoreCase("external")))
                path = Utils.getSDCardVelririaFolder(getBaseContext());
            if (this._commQueuePath != path) {
                this._commQueuePath = path;
                Log.i(TAG, "Comm setting commqueuelocation = " + this._commQueuePath);
            }
        }
        if (VelririaApplication.hasSetting("commbatchsize")) {
            lnParam = VelririaApplication.getSettingInteger("commbatchsize");
            // Zero or negative batch sizes are ignored and the previous value is kept.
            if (lnParam > 0) {
                if (this._batchSize != lnParam) {
                    this._batchSize = lnParam;
                    Log.i(TAG, "Comm setting commbatchsize = " + this._batchSize);
                }
            }
        }

        if(VelririaApplication.hasSetting("logMessagesToSD")) {
            // The boolean is read only when the key exists, with false as the fallback.
            boolean cfgEnabled = VelririaApplication.optSettingBoolean("logMessagesToSD", false);
            if(this._logMessagesToSD != cfgEnabled) {
                this._logMessagesToSD = cfgEnabled;
                Log.i(TAG, "DEBUG log messages to SD = " + this._logMessagesToSD);
            }
        }
    }

    protected void initQueues() {
        // Create the queue-file directory when not done yet.
        File commQueueDir = new File(_commQueuePath);
        // Creates the queue directory and any missing parents; an existing directory is left as
        // is.
        commQueueDir.mkdirs();

        // Create the local in-queue-file when not done yet.
        String inQueuePath = _commQueuePath + "/in_queue";
        // Each queue is opened independently; a failed open is logged and leaves that field null
        // while the others still open.
        try {
            _inQueue = new QueueFile(new File(inQueuePath));
            Log.i(TAG, "Local in-queue opened at " + inQueuePath);
        } catch (IOException e) {
            Log.e(TAG, "Error opening local in-queue at " + inQueuePath);
        }

        // Create the local out-queue-file when not done yet.
        String outQueuePath = _commQueuePath + "/out_queue";
        try {
            _sendQueue = new QueueFile(new File(outQueuePath));
            Log.i(TAG, "Local out-queue opened at " + outQueuePath);
        } catch (IOException e) {
            Log.e(TAG, "Error opening local out-queue at " + outQueuePath);
        }

        // Create the local file-inqueue-file when not done yet.
        String fileInQueuePath = _commQueuePath + "/in_filequeue";
        try {
            _fileInQueue = new QueueFile(new File(fileInQueuePath));
            Log.i(TAG, "Local file-inqueue opened at " + fileInQueuePath);
        } catch (IOException e) {
            Log.e(TAG, "Error opening local file-inqueue at " + fileInQueuePath);
        }
    }


    /**
     * Hands all queued file stats to a background AsyncTask for broadcasting, but only once a
     * file-arrived listener is attached.
     */
    private void handleFileQueue() {

        if (isFileArrivedHandlerAttached() && !_fileInQueue.isEmpty()) {


            Log.i(TAG, "Start handling File queue - size:" + _fileInQueue.size());

            ASyncExecutor theASyncExecutor = new ASyncExecutor();

            Gson gson = new Gson();
            LinkedList<ASyncExecuteItem> theTaskList = new LinkedList<>();
            try {
                // Entries are removed as they are read, so the whole queue is moved into the task
                // list before any broadcast starts.
                byte[] bytes = _fileInQueue.peek();
                while (bytes != null) {
                    String obj = new String(bytes);
                    // Parses the Gson JSON written by sendFileArrived back into a FileStat.
                    FileStat fs = gson.fromJson(obj, FileStat.class);
                    ASyncExecuteItem item = new ASyncExecuteItem();
                    item.FileStat = fs;
                    theTaskList.add(item);
                    _fileInQueue.remove();
                    bytes = _fileInQueue.peek();
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception occured while processing file queue", e);
            }

            // Broadcasts run on an AsyncTask background thread in queue order, keeping this call
            // short on its calling thread.
            theASyncExecutor.execute(theTaskList);

        } else {

            if (!_fileInQueue.isEmpty())
                Log.i(TAG, "File queue not handled because data arrived event not attached");
        }
    }

    /**
     * Called from the binder on the client's thread; attaching flushes any backlog immediately,
     * while detaching only stops direct delivery.
     */
    protected void setFileArrivedHandlerAttached(boolean value) {
        Log.d(TAG, "Set file arrived:" + value);
        _fileArrivedHandlerAttached = value;
        if (value)
            handleFileQueue();

    }

    /**
     * Persists the enabled flag so onCreate can resume syncing after the service is recreated,
     * then requests a sync at once.
     */
    protected void enableSync() {
        VelririaApplication.setSetting("isSyncEnabled", true);

        // The running flag is initialized only when absent; an existing value is left untouched.
        if (!VelririaApplication.hasSetting("isSyncRunning"))
            VelririaApplication.setSetting("isSyncRunning", false);

        this.synchronizeNow();

        Log.i(TAG, "Sync enabled");
    }

    /**
     * Only the persisted flag changes: timer ticks stop starting syncs, but an already queued
     * MSG_SYNC or a binder syncNow still runs one.
     */
    protected void disableSync() {
        VelririaApplication.setSetting("isSyncEnabled", false);
        Log.i(TAG, "Sync disabled");
    }

    /**
     * Posts MSG_SYNC to the background handler and returns immediately; before onCreate has
     * created the handler the request is only logged.
     */
    protected void synchronizeNow() {
        try {
            if (this._serviceThreadHandler != null) {
                Message m = this._serviceThreadHandler.obtainMessage();
                m.arg1 = MSG_SYNC;
                this._serviceThreadHandler.sendMessage(m);
            } else
                Log.w(TAG, "synchronizeNow failed, _serviceThreadHandler was null");
        } catch (Exception ex) {
            Log.e(TAG, "synchronizeNow Exception " + ex.getMessage());
        }
    }

    /**
     * Each tick waits 60000 ms when sync is disabled or _interval is 0, and otherwise syncs and
     * waits _interval; with 120000 ms a sync starts every two minutes.
     */
    protected void initializeSyncTimer() {
        if (this._syncRunnable == null) {
            this._syncRunnable = new Runnable() {
                public void run() {
                    int interval = 60000;
                    if (VelririaApplication.getSettingBoolean("isSyncEnabled") && _interval > 0) {
                        interval = _interval;
                        synchronizeNow();
                    }

                    // The runnable reposts itself, so one post keeps it running until onDestroy
                    // removes it.
                    _syncHandler.postDelayed(this, interval);
                }
            };
        }

        // The first tick runs 100 ms after this call; onCreate is the only caller shown.
        _syncHandler.postDelayed(_syncRunnable, 100);
    }

    protected void logMessageToSD(JSONArray messages) {
    }

    /**
     * Background task that broadcasts each collected FileStat; it is started from handleFileQueue.
     */
    private class ASyncExecutor extends AsyncTask<LinkedList<ASyncExecuteItem>, Void, Boolean> {
        @Override
        protected Boolean doInBackground(LinkedList<ASyncExecuteItem>... objects) {
            if (objects != null && objects.length > 0) {
                LinkedList<ASyncExecuteItem> items = objects[0];

                // Items are taken from the front, so broadcasts follow the order in which the file
                // queue held them.
                while (!items.isEmpty()) {
                    ASyncExecuteItem item = items.removeFirst();
                    sendFileSyncBroadcast(item.FileStat);
                }

            }
            return null;
        }
    }

    /**
     * Wrapper carrying one FileStat through the AsyncTask list.
     */
    private class ASyncExecuteItem {

        public FileStat FileStat;
    }

    /**
     * Runs on the main looper and turns sync events into local broadcasts, notifications and the
     * device wipe.
     */
    private final class ServiceHandler extends Handler {

        Context _context;

        public ServiceHandler(Looper looper, Context context) {
            super(looper);

            _context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                // Reports the status code from arg2 together with the last successful sync time in
                // milliseconds, which is 0 before the first one.
                case MSG_SYNC_STATUS:
                    Intent intentStatus = new Intent("SyncServiceStatusChanged");
                    intentStatus.putExtra("SyncServiceStatus", msg.arg2);
                    intentStatus.putExtra("SyncServiceLastSync", _lastSuccessfulSync.getTime());
                    _localBroadcastManager.sendBroadcast(intentStatus);

                    break;
                // Drains SyncInfo under its lock: table stats become JSON for the data-arrived
                // broadcast, file stats go to sendFileArrived, and clearing afterwards reports
                // each stat once.
                case MSG_DATA_ARRIVED:
                    Intent intent = new Intent("SyncServiceDataArrived");

                    JSONArray processed = new JSONArray();
                    try {
                        // Send the sync data cache to the sync service handler.
                        synchronized (CommServiceConnection.SyncInfo) {
                            if (!CommServiceConnection.SyncInfo.isEmpty()) {
                                // Prepare the list of tables that were updated to send as an user notification.
                                for (SyncStatItem itemStat : CommServiceConnection.SyncInfo) {
                                    // Create the notification data.
                                    if(itemStat.ContainsTables()) {
                                        prepareDataArrived(itemStat, processed);
                                    }

                                    //send file broadcast
                                    if(itemStat.ContainsFiles()) {
                                        sendFileArrived(itemStat);
                                    }
                                }

                                // Clear the sync data cache.
                                CommServiceConnection.SyncInfo.clear();

                                // The data-arrived broadcast goes out only when at least one stat
                                // listed tables; file-only runs send no broadcast.
                                if (processed.length() > 0) {
                                    intent.putExtra("SyncServiceSyncStats", "SyncServiceSyncStats");

                                    // Send the notification data to the main activity to perform an immediate refresh of data in the current page.
                                    _localBroadcastManager.sendBroadcast(intent);
                                }
                            }
                        }

                        // arg2 counts work-order stats: 1 selects the singular text, 3 formats the
                        // plural text with 3, and 0 shows nothing.
                        if (msg.arg2 > 0) {
                            // Prepare the message to display as an Android notification message.
                            String message = (msg.arg2 == 1) ?
                                    getString(R.string.notification_calendar_item) :
                                    getString(R.string.notification_pd_calendar_items, msg.arg2);
                            // If the app is in the background send a notification to the phone.
                            if (AppLifecycleListener.AppIsInBackground) {
                                createNotification(getString(R.string.app_name), message, processed);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error building sync service data arrived object");
                        e.printStackTrace();
                    }

                    break;
                // Forwards the schema-update JSON built in processInputMessage unchanged to the
                // local listeners.
                case MSG_SCHEMA_UPDATE_ARRIVED:
                    String data = msg.getData().getString("data");
                    Intent suIntent = new Intent("SyncServiceSchemaUpdateArrived");
                    suIntent.putExtra("SyncServiceSchemaUpdateArrivedData", data);

                    // Send the schema update data to the main activity.
                    _localBroadcastManager.sendBroadcast(suIntent);

                    break;
                // Notifications for new messages are built only while the app is in the
                // background; the database lookup runs on the main thread.
                case MSG_NEW_MESSAGE:
                    try {
                        ArrayList<String> messageIds = msg.getData().getStringArrayList("messageIds");
                        //Create an android notification.
                        if (AppLifecycleListener.AppIsInBackground) {
                            createNotificationsForMessage(messageIds);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Error : " + ex.getMessage());
                    }
                    break;
                // The blacklist JSON is broadcast first; then a "wipedevice" value of 1 wipes the
                // device database.
                case MSG_BLACKLIST_ARRIVED:
                    String bData = msg.getData().getString("data");
                    Intent blacklistIntent = new Intent("SyncServiceBlacklistArrived");
                    blacklistIntent.putExtra("SyncServiceBlackistArrivedData", bData);

                    // Send the blacklist data to the main activity.
                    _localBroadcastManager.sendBroadcast(blacklistIntent);

                    // Wipe the device when the wipedevice tag is set to 1.
                    try {
                        JSONObject blacklistObj = new JSONObject(bData);
                        // getInt throws when the key is missing or not numeric; that is logged,
                        // and the broadcast has already gone out.
                        int wipeDevice = blacklistObj.getInt("wipedevice");
                        if (wipeDevice == 1) {
                            DatabaseHelper.getInstance().wipeDevice();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error : " + e.getMessage());
                    }
                    break;
            }
        }

        /**
         * Broadcasts a file directly only when a listener is attached and the file queue is empty;
         * otherwise it goes behind the queued files, so delivery order matches arrival order.
         */
        private void sendFileArrived(SyncStatItem itemStat) throws JSONException {
            Log.i(TAG, "File arrived.");
            Gson gs = new Gson();
            for(FileStat fs : itemStat.getFileStats()) {
                if(isFileArrivedHandlerAttached() && _fileInQueue.isEmpty()) {
                    Log.d(TAG, "File directly processed without queue.");
                    sendFileSyncBroadcast(fs);
                }
                else {
                    Log.d(TAG, "File in queue because no file arrived handler active or queue is not empty.");
                    String result = gs.toJson(fs);
                    try {
                        // Written with the platform default charset, the same charset
                        // handleFileQueue uses to read it back.
                        _fileInQueue.add(result.getBytes());
                    } catch (IOException e) {
                        Log.d(TAG, "Error putting file in queue", e);
                    }
                }
            }
        }

        /**
         * Adds one {MessageType, table: [ids], ...} object to processed; the first call of a run
         * also puts that same array into both shared cumulative stats arrays.
         */
        private void prepareDataArrived(SyncStatItem itemStat, JSONArray processed) throws JSONException {
            // Set the stats object to populate.
            JSONObject messageType = new JSONObject();
            // Set the message/sync type.
            messageType.put("MessageType", itemStat.MessageType);

            // Set the table names as an array, containing all tables and the ids.
            for (String tableName : itemStat.getTables()) {
                // Add the ids as an JSONArray object containing all ids of all tables that were updated.
                // 	- Cast the created array of ids to a JSONArray.
                // 	- Add the array of ids to the correct table name.
                messageType.put(tableName, new JSONArray(itemStat.getIds(tableName)));
            }

            // Add the combined sync stats to the total list of processed message and table stats.
            processed.put(messageType);

            // Prepare broadcast of cumulative sync stats to a listener that returns the db changes to the webview.
            // The run's array is added once; the stats after its first one are added to it.
            if (processed.length() == 1) {
                synchronized (VelririaApplication.CumulativeSyncStats) {
                    VelririaApplication.CumulativeSyncStats.put(processed);
                }

                synchronized (VelririaApplication.NotificationStats) {
                    VelririaApplication.NotificationStats.put(processed);
                }
            }
        }
    }

    /**
     * Runs on the background HandlerThread; it performs the send-receive-process cycle and reports
     * status to the main handler.
     */
    private final class ServiceThreadHandler extends Handler {
        private ServiceHandler _serviceHandler;

        public ServiceThreadHandler(Looper looper, ServiceHandler serviceHandler, Context context) {
            super(looper);
            Log.i(TAG, "ServiceThreadHandler for created.");

            _serviceHandler = serviceHandler;
        }

        /**
         * Status codes travel as arg2 of MSG_SYNC_STATUS; failures to post are logged only.
         */
        private void sendStatus(int status) {
            try {
                Message m = _serviceHandler.obtainMessage();
                m.arg1 = MSG_SYNC_STATUS;
                m.arg2 = status;
                _serviceHandler.sendMessage(m);
            } catch (Exception ex) {
                Log.e(TAG, "Exception during sending status back to server. Tried sending the following status: " + status, ex);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case MSG_SYNC:
                    // The running flag is a persisted setting; a MSG_SYNC that arrives while it is
                    // true is dropped, not deferred.
                    boolean isSyncRunning = VelririaApplication.getSettingBoolean("isSyncRunning");
                    Log.d(TAG, "Sync running = " + isSyncRunning);

                    if (isSyncRunning) {
                        Log.d(TAG, "Sync still running, skipping interval");
                    } else {
                        synchronized (this) {
                            try {
                                VelririaApplication.setSetting("isSyncRunning", true);
                                Log.d(TAG, "Start sync interval");

                                // Check if the authentication token is expired and report the status.
                                if (IsTokenExpired()) {
                                    Log.w(TAG, "Your authentication token has been expired. Logging out.");
                                    // The sync continues after either status. These values are
                                    // delivered to the main handler as arg2 of MSG_SYNC_STATUS.
                                    sendStatus(CommServiceConnection.SYNC_STATUS_SYNC_TOKENEXPIRED);
                                } else {
                                    sendStatus(CommServiceConnection.SYNC_STATUS_SYNC_START);
                                }

                                // Retrieve settings before the send and receive process.
                                loadSettings();

                                // Reinitialize the webapi helper.
                                // > Settings might be changed.
                                _javaWebAPIHelper.initialize(_server, _timeout);

                                // Quick send messages when they are available.
                                _javaWebAPIHelper.send(_userId, _sendQueue);

                                // Read messages from the server.
                                ReceiveResult result = _javaWebAPIHelper.receive(_userId, _inQueue);

                                // Process when data is available.
                                processReceivedResult(result);

                                // Quick send messages when they are available.
                                _javaWebAPIHelper.send(_userId, _sendQueue);

                                //syncing filearrived files
                                handleFileQueue();

                                // Set only when every step above completed without throwing.
                                _lastSuccessfulSync = new Date();
                                sendStatus(CommServiceConnection.SYNC_STATUS_SYNC_FINISHED);

                                // When more messages are available restart the sync after 500 ms to download immediately.
                                if(result.MessagesAvailableOnServer > 0) {
                                    Log.i(TAG,"More messages available on server, restarting sync in 500 ms..");
                                    Message moreMsg = this.obtainMessage();
                                    moreMsg.arg1 = MSG_SYNC;
                                    this.sendMessageDelayed(moreMsg, 500);
                                }
                            } catch (Exception ex) {
                                // Any exception in the cycle reports SYNC_FAILED and skips the
                                // finished status and the follow-up.
                                sendStatus(CommServiceConnection.SYNC_STATUS_SYNC_FAILED);
                                Log.e(TAG, "Exception during sync", ex);
                            } finally {
                                // Clearing the flag in finally keeps a failed sync from blocking
                                // later ones, and the foreground notification is removed after
                                // every run.
                                VelririaApplication.setSetting("isSyncRunning", false);
                                Log.d(TAG, "Sync interval done");

                                stopForeground(true);
                            }
                        }
                    }
                    break;
                // Accepted codes that do nothing on this thread.
                case MSG_CONNECT:
                case MSG_INCOMING_MESSAGE:
                    break;
                default:
                    Log.w(TAG, "Unsupported message " + msg.arg1 + " in ServiceThreadHandler");
                    break;
            }
        }
    }

    /**
     * Binder methods run on the calling client's thread and delegate to the service, mostly by
     * queuing work.
     */
    public class SyncServiceBinder extends CommServiceBinder {

        @Override
        public void setFileArrivedHandlerAttached(boolean value) {
            SyncService.this.setFileArrivedHandlerAttached(value);
        }

        @Override
        public void enable() {
            SyncService.this.enableSync();
        }

        @Override
        public void disable() {
            SyncService.this.disableSync();
        }

        @Override
        public void start(Intent intent) {
            // On O and later the start must be a foreground start; onCreate and onStartCommand
            // then call startForeground.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Log.i(TAG, "Calling startForegroundService for SyncService");
                startForegroundService(intent);
            } else {
                Log.i(TAG, "Android 7, so calling startService for SyncService");
                startService(intent);
            }
        }

        @Override
        public void stop() {
            SyncService.this.stopSelf();
        }

        @Override
        public void syncNow() {
            SyncService.this.synchronizeNow();
        }

        /**
         * Expects {"messageType": type, "messageContents": array or object}; a missing type, or
         * contents that are neither, cause a silent return.
         */
        @Override
        public void sendJSON(JSONObject message) {
            if (message != null) {
                String type = message.optString("messageType");
                if (type.isEmpty())
                    return;

                // Get the message content as JSONArray, when it isn't; get it as JSONObject or return.
                JSONArray array = message.optJSONArray("messageContents");
                // An array is checked first, so array contents use the array overload; for example
                // {"messageType":"MSG_X","messageContents":[...]} becomes one envelope with an
                // array as Data.
                if (array != null)
                    SyncService.this.enqueueSendJSON(type, array, COMMUNICATOR_URL);
                else {
                    JSONObject mObj = message.optJSONObject("messageContents");
                    if (mObj != null)
                        SyncService.this.enqueueSendJSON(type, mObj, COMMUNICATOR_URL);
                }
            }
        }

        @Override
        public void sendLogOn() {
            enqueueLogOn();
        }

        @Override
        public int getInboundQueueCount() {
            // Zero is reported when the queue file was not opened.
            if (_inQueue != null)
                return _inQueue.size();
            else
                return 0;
        }

        @Override
        public int getOutboundQueueCount() {
            if (_sendQueue != null)
                return _sendQueue.size();
            else
                return 0;
        }

        /**
         * Queues one MSG_Diagnostics message per retained log day and optionally one for the
         * database; returns true when anything was queued.
         */
        @Override
        public boolean sendLogging(String name, String category, boolean includeDatabase) {
            Log.d(TAG, "Queuing log files for sending.");

            JSONObject obj;
            int counter = 0;
            boolean isObjectNotNull = false;

            int retentionDays;
            try {
                // Uses the "logFileRetentionDays" setting, with 3 as the fallback both when it is
                // absent and when it is not a number.
                retentionDays = Integer.parseInt(VelririaApplication.optSetting("logFileRetentionDays", "3"));
            } catch (Exception e) {
                Log.d(TAG, "Parsing of retention days setting failed, will use default of 3.");
                retentionDays = 3;
            }

            Log.d(TAG, String.format("Retention days of %s", retentionDays));

            // Send the log files of each retention day.
            while (counter < retentionDays) {
                obj = _logHelper.collectLogging(name, category, counter, true, SyncLoggingHelper.LoggingInclude.LOGS_ONLY);
                if (obj == null) {
                    break;
                }
                counter++;
                SyncService.this.enqueueSendJSON("MSG_Diagnostics", obj, COMMUNICATOR_URL);
                isObjectNotNull = true;
            }

            // Append the database into the log files.
            if (includeDatabase) {
                Log.d(TAG, "Including database in log files for sending.");
                try {
                    // The database goes as a separate message with day offset 0 and counts as one
                    // more queued item.
                    obj = _logHelper.collectLogging(name, category, 0, true, SyncLoggingHelper.LoggingInclude.DATABASE_ONLY);

                    if (obj != null) {
                        counter++;
                        isObjectNotNull = true;
                        SyncService.this.enqueueSendJSON("MSG_Diagnostics", obj, COMMUNICATOR_URL);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }

            Log.d(TAG, String.format("Queued %s log files for sending.", counter));

            // The count is only logged; callers see just whether at least one message was queued.
            return isObjectNotNull;
        }
    }
}
