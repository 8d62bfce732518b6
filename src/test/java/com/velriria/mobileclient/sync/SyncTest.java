/*
 * Robolectric tests drive the SyncPlugin Cordova plugin through its execute actions against a
 * CommServer that plays the sync server, then check what reached the server, the local database,
 * settings, subscriber callbacks and notifications. Before each test, setUp stores a user token,
 * builds the activity container wired to that server, looks up the plugin and registers the
 * priority, schema and blacklist subscribers; tearDown stops the server. Helpers turn an action
 * into a RecordingCallback, pull status numbers out of OK results, list the message types the
 * server got under "42", and build inbound messages shaped as id, type and a list of table rows.
 */
package com.velriria.mobileclient.sync;

import static com.velriria.mobileclient.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.velriria.mobileclient.ActivityNotificationHandler;
import com.velriria.mobileclient.ActivityVelririaGap;
import com.velriria.mobileclient.DatabaseHelper;
import com.velriria.mobileclient.R;
import com.velriria.mobileclient.RecordingCallback;
import com.velriria.mobileclient.TestSupport;
import com.velriria.mobileclient.VelririaApplication;
import com.velriria.mobileclient.authentication.Preferences;
import com.velriria.mobileclient.authentication.UserProfile;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standins.CommServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Application app;
    private CommServer comm;
    private ActivityController<ActivityVelririaGap> container;
    private ActivityVelririaGap activity;
    private CordovaPlugin sync;
    /**
     * Left unset in setUp and subscribed only inside the test that needs it, so data synced
     * earlier has to be held until a subscriber exists.
     */
    private RecordingCallback data;
    private RecordingCallback priority;
    private RecordingCallback schema;
    private RecordingCallback blacklist;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        comm = new CommServer();
        VelririaApplication.setSetting("usertoken", "token-42");
        container = TestSupport.containerWithServer(comm);
        activity = container.get();
        sync = TestSupport.plugin(activity, "SyncPlugin");
        // the web app subscribes to these first; data arrived is subscribed in its test
        priority = call("subscribePriorityOrderArrived");
        schema = call("subscribeSchemaUpdateArrived");
        blacklist = call("subscribeBlacklistArrived");
    }

    @After
    public void tearDown() {
        comm.stop();
    }

    /**
     * Each call gets a fresh callback that records every result sent to it, so a test can wait on
     * it or read its list later; the varargs become the JSON argument array, and an empty call
     * gives [].
     */
    private RecordingCallback call(String action, Object... args) throws Exception {
        RecordingCallback callback = new RecordingCallback(TestSupport.appView(activity));
        sync.execute(action, new JSONArray(args), callback);
        return callback;
    }

    /**
     * Skips non-OK results, reads "status" from each OK message and gives 0 where the key is
     * missing; a message that is not JSON aborts with IllegalStateException. Example: OK
     * {"status":2}, ERROR, OK {"status":5} gives [2, 5].
     */
    private static List<Integer> statuses(RecordingCallback callback) {
        return callback.results.stream().filter(r -> r.getStatus() == PluginResult.Status.OK.ordinal())
                .map(r -> {
                    try {
                        return new JSONObject(r.getStrMessage()).optInt("status");
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }).collect(Collectors.toList());
    }

    private List<String> sentTypes() {
        // Keeps the server's receive order; a message without "Type" shows up as "".
        return comm.messages("42").stream().map(m -> m.optString("Type")).collect(Collectors.toList());
    }

    /**
     * Example: message("m1", "MSG_MasterData", "Messages", row) gives
     * {"id":"m1","type":"MSG_MasterData","messages":[{"type":"Messages","data":row}]}, where the
     * inner "type" names the target table.
     */
    private static JSONObject message(String id, String type, String table, JSONObject row) throws Exception {
        return new JSONObject().put("id", id).put("type", type)
                .put("messages", new JSONArray().put(new JSONObject().put("type", table).put("data", row)));
    }

    private static JSONObject row(String id, String subject, String text) throws Exception {
        return new JSONObject().put("Id", id).put("Subject", subject).put("Text", text);
    }

    private void syncNow() throws Exception {
        // Fails the test at once unless the sync action answers OK, so a test that goes on after
        // it knows a full round with the server has finished.
        assertEquals(PluginResult.Status.OK.ordinal(), call("sync").waitForResult(1).getStatus());
    }

    @Test
    public void enableSyncsRegistersForPushAndDisableStopsTheTimer() throws Exception {
        RecordingCallback status = call("subscribeSyncStatus");
        assertEquals(PluginResult.Status.OK.ordinal(), call("enable").waitForResult(1).getStatus());

        // Sync status 2 must come first and 5 later, and enabling must register exactly one push
        // handle, the Firebase token.
        waitFor(() -> statuses(status).contains(5) && comm.registrations("42").size() == 1);
        assertEquals(2, (int) statuses(status).get(0));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), comm.registrations("42").get(0).getString("Handle"));

        // Advancing the main looper by 3 seconds must produce another status, which shows that a
        // timer starts further syncs.
        int finished = statuses(status).size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> statuses(status).size() > finished);

        call("disable").waitForResult(1);
        // The sleeps let background threads finish. After isSyncRunning turns false, 5 more looper
        // seconds and a final idle must add no status, which proves the timer was stopped.
        Thread.sleep(500);
        waitFor(() -> !VelririaApplication.getSettingBoolean("isSyncRunning"));
        int afterDisable = statuses(status).size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(afterDisable, statuses(status).size());
    }

    @Test
    public void serviceCreatedAgainKeepsSyncingAfterEnable() throws Exception {
        call("enable").waitForResult(1);
        // Waits until the sync started by enable has ended with nothing sent, so the ACK checked
        // below can only come from the recreated service.
        waitFor(() -> !VelririaApplication.getSettingBoolean("isSyncRunning") && sentTypes().isEmpty());
        comm.feed("42", message("m-restart", "MSG_MasterData", "Messages", row("r1", "Restart", "text")));

        // Creating the service again, with no new enable, must by itself sync and acknowledge the
        // fed message.
        Robolectric.buildService(SyncService.class).create();

        waitFor(() -> sentTypes().contains("MSG_ACK"));
    }

    @Test
    public void syncSendsQueuedMessagesStoresDataAndAcknowledges() throws Exception {
        call("send", new JSONObject().put("messageType", "MSG_Test").put("messageContents", new JSONObject().put("n", 1)));
        call("send", new JSONObject().put("messageType", "MSG_Test").put("messageContents", new JSONArray().put(2)));
        call("sendLoggedOn").waitForResult(1);
        // Polls because sends are queued asynchronously. An exception counts as not ready yet. The
        // three entries are two MSG_Test sends plus the logon.
        waitFor(() -> {
            try {
                return new JSONObject(call("getOutboundQueueCount").waitForResult(1).getMessage()).getInt("value") == 3;
            } catch (Exception e) {
                return false;
            }
        });
        // Three inbound messages: m1 carries a file name, w1 links a user to a1, and "bad" has an
        // empty message list.
        comm.feed("42",
                message("m1", "MSG_MasterData", "Messages", row("a1", "Subject &amp; more", "Text")).put("filename", "plan.pdf"),
                message("w1", "MSG_WO", "Messages_Users", new JSONObject().put("Id", "mu1").put("Message_Id", "a1").put("User_Id", "42")),
                new JSONObject().put("id", "bad").put("type", "MSG_WO").put("messages", new JSONArray()));

        syncNow();

        // The queued messages go out first; only their membership is checked, not their order
        // among themselves.
        assertEquals(3, sentTypes().subList(0, 3).stream().filter(t -> t.equals("MSG_Test") || t.equals("MSG_LogOn")).count());
        // Matches both MSG_ACK and MSG_NACK. The first entry answers m1 and the third answers
        // "bad", whose empty list is refused with "No content".
        List<JSONObject> acks = comm.messages("42").stream().filter(m -> m.optString("Type").endsWith("ACK")).collect(Collectors.toList());
        assertEquals("MSG_ACK", acks.get(0).getString("Type"));
        assertEquals("m1", acks.get(0).getJSONObject("Data").getString("Id"));
        assertEquals("MSG_NACK", acks.get(2).getString("Type"));
        assertTrue(acks.get(2).getJSONObject("Data").getString("Error").contains("No content"));
        // The file name of m1 comes back in the acknowledgement's Files list, which the server
        // keeps apart from its message list.
        assertEquals("plan.pdf", comm.acks("42").get(0).getJSONObject("Data").getJSONArray("Files").getString(0));
        try (Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery("SELECT Subject FROM Messages WHERE Id = ?", new String[]{"a1"})) {
            assertTrue(cursor.moveToFirst());
            // The stored subject has the HTML entity decoded: "&amp;" became "&".
            assertEquals("Subject & more", cursor.getString(0));
        }
        assertEquals(CommServer.VERSION, VelririaApplication.getSetting("serverVersion"));
        // The successful sync has emptied the outbound queue.
        assertEquals("{\"value\":0}", call("getOutboundQueueCount").waitForResult(1).getMessage());
    }

    @Test
    public void requestsMadeWhileUnboundRunOnceTheServiceIsBound() throws Exception {
        // While paused, the send first records a NO_RESULT; the OK arrives on the same callback
        // only after resume.
        container.pause();
        RecordingCallback send = call("send", new JSONObject().put("messageType", "MSG_WhilePaused").put("messageContents", new JSONObject()));
        waitFor(() -> send.results.size() == 1);
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), send.results.get(0).getStatus());

        container.resume();
        assertEquals(PluginResult.Status.OK.ordinal(), send.waitForResult(1).getStatus());
        syncNow();
        assertTrue(sentTypes().contains("MSG_WhilePaused"));
    }

    @Test
    public void syncEndsInErrorWhenTheServerRefuses() throws Exception {
        call("send", new JSONObject().put("messageType", "MSG_Test").put("messageContents", new JSONObject()));
        comm.setRefusedStatus(500);

        // A refused sync answers ERROR, and the queued message stays: the count is still 1.
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("sync").waitForResult(1).getStatus());
        assertEquals("{\"value\":1}", call("getOutboundQueueCount").waitForResult(1).getMessage());
    }

    @Test
    public void subscribersGetDataPriorityOrderSchemaUpdateAndBlacklist() throws Exception {
        // data that arrives before the web app subscribes waits for it
        comm.feed("42", message("m0", "MSG_MasterData", "Messages", row("a0", "S", "T")));
        syncNow();
        data = call("subscribeDataArrived");
        comm.feed("42", message("m1", "MSG_MasterData", "Messages", row("a1", "S", "T")));
        comm.feed("42", message("m2", "MSG_MasterData", "Messages", row("a2", "S", "T")));
        syncNow();

        // Each element of runs is one delivered sync run. a0, held since before the subscription,
        // is the first run. m1 and m2 were synced together, so they form the second, giving a
        // length of 2.
        JSONArray runs = new JSONArray(data.waitForResult(1).getStrMessage());
        assertEquals("a0", runs.getJSONArray(0).getJSONObject(0).getJSONArray("Messages").getString(0));
        assertEquals(2, runs.length());
        JSONObject stats = runs.getJSONArray(1).getJSONObject(0);
        assertEquals("MSG_MasterData", stats.getString("MessageType"));
        assertEquals("a1", stats.getJSONArray("Messages").getString(0));
        // startAppointment with the arguments "7" and "8" is answered with JSON_EXCEPTION.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), call("startAppointment", "7", "8").waitForResult(1).getStatus());

        // Opening the notification handler with the sync-stats extra passes the last stats, which
        // include a1, on to the priority subscriber.
        Robolectric.buildActivity(ActivityNotificationHandler.class,
                new Intent(app, ActivityNotificationHandler.class).putExtra("SyncServiceSyncStats", "SyncServiceSyncStats")).setup();
        assertTrue(priority.waitForResult(1).getStrMessage().contains("a1"));

        comm.feed("42", new JSONObject().put("id", "s1").put("type", "MSG_SchemaUpdate").put("schema", new JSONObject().put("version", 9)));
        syncNow();
        // The subscriber receives "schema" as a JSON string, so it is parsed a second time to
        // reach version 9.
        assertEquals(9, new JSONObject(new JSONObject(schema.waitForResult(1).getStrMessage()).getString("schema")).getInt("version"));

        comm.feed("42", new JSONObject().put("id", "b1").put("type", "MSG_Blacklist").put("wipedevice", 1));
        syncNow();
        assertEquals(1, new JSONObject(blacklist.waitForResult(1).getStrMessage()).getInt("wipedevice"));
        // The wipe runs asynchronously, so the test polls until the Messages table is empty, and
        // the blacklist message itself is never echoed back to the server.
        waitFor(() -> {
            try (Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM Messages", null)) {
                return cursor.getCount() == 0;
            }
        });
        assertFalse(sentTypes().contains("MSG_Blacklist"));
    }

    @Test
    public void backgroundArrivalsNotifyAndExpiredTokenReportsStatusSix() throws Exception {
        UserProfile expired = new UserProfile(new JSONObject().put("userName", "jdoe").put("timeToLive", "2000-01-01").toString());
        new Preferences(app).saveUserProfile(expired);
        RecordingCallback status = call("subscribeSyncStatus");
        call("enable").waitForResult(1);
        // The profile's timeToLive is long past, so syncing must report status 6 as well as the
        // usual 5.
        waitFor(() -> statuses(status).contains(6) && statuses(status).contains(5));

        // Pausing and stopping the activity makes the following arrivals background ones, which
        // are expected to raise notifications.
        container.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        comm.feed("42",
                message("w1", "MSG_WO", "Messages", row("wo1", "Work", "order")),
                message("m1", "MSG_MasterData", "Messages", row("msg1", "Meeting", "<p>Bring <b>tools</b></p>")),
                message("m2", "MSG_MasterData", "Messages_Users", new JSONObject().put("Id", "mu1").put("Message_Id", "msg1").put("User_Id", "42")));

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Each poll advances the main looper by 500 ms so that posted notification work runs. The
        // calendar-item text and the HTML text with its tags stripped ("Bring tools") must both
        // appear.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            List<String> texts = shadowOf(manager).getAllNotifications().stream()
                    .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).collect(Collectors.toList());
            return texts.contains(app.getString(R.string.notification_calendar_item)) && texts.contains("Bring tools");
        });
    }
}
