/*
 * Tests the NativeLogging plugin inside a container wired to a CommServer. The cases are listing
 * log files, queueing diagnostics that a later sync sends, forwarding native log broadcasts to a
 * subscribed call, and refusing log paths outside the app's files folder. Setup sets the device
 * clock to now, makes service binds connect at once, hooks RecordingCallback to the plugin, and
 * writes web log files for today and yesterday into the logs folder. The helper call wraps the
 * options in a one-item argument array; answered polls a callback from the test thread.
 */
package com.velriria.mobileclient.nativelogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velriria.mobileclient.ActivityVelririaGap;
import com.velriria.mobileclient.RecordingCallback;
import com.velriria.mobileclient.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.CommServer;

@RunWith(RobolectricTestRunner.class)
public class NativeLoggingTest {

    private Application app;
    private CommServer comm;
    private ActivityVelririaGap activity;
    private CordovaPlugin logging;

    @Before
    public void setUp() throws Exception {
        // the host's clock starts in 1970: set it to today, as on a device
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        app = RuntimeEnvironment.getApplication();
        comm = new CommServer();
        // With this set, Robolectric calls onServiceConnected inside bindService, so the plugin
        // gets its service without the main looper running.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        activity = TestSupport.containerWithServer(comm).get();
        logging = TestSupport.plugin(activity, "NativeLogging");
        RecordingCallback.recordResultsSentByIdOf(logging);
        // The files go under the external files folder in logs, the same relative path the tests
        // pass as logFilePath.
        File logs = new File(app.getExternalFilesDir(null), "logs");
        logs.mkdirs();
        for (int daysAgo = 0; daysAgo < 2; daysAgo++) {
            // BASIC_ISO_DATE writes the day as eight digits, year then month then day, with no
            // separators; each file's content contains "<log>" so that escaping can be checked
            // later.
            String day = LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.BASIC_ISO_DATE);
            Files.write(new File(logs, "JSLog-" + day + ".log").toPath(), ("web app <log> of " + day).getBytes());
        }
    }

    @After
    public void tearDown() {
        comm.stop();
    }

    private RecordingCallback call(CordovaPlugin plugin, String action, JSONObject options) throws Exception {
        RecordingCallback callback = new RecordingCallback(TestSupport.appView(activity));
        plugin.execute(action, new JSONArray().put(options), callback);
        return callback;
    }

    @Test
    public void getLogFilesReturnsNativeAndTodaysWebLog() throws Exception {
        // The answer is a JSON string with NativeLogs and JSLogs arrays of FileName and Content
        // objects; the first web log must be today's and keep its raw angle brackets.
        JSONObject logs = new JSONObject(call(logging, "getLogFiles", new JSONObject().put("logFilePath", "logs/")).waitForResult(1).getMessage());

        assertEquals("NativeLog.txt", logs.getJSONArray("NativeLogs").getJSONObject(0).getString("FileName"));
        JSONObject webLog = logs.getJSONArray("JSLogs").getJSONObject(0);
        assertEquals("JSLog-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".log", webLog.getString("FileName"));
        assertTrue(webLog.getString("Content").contains("<log>"));
    }

    @Test
    public void diagnosticsAreQueuedPerDayWithTheDatabaseAndReachTheServer() throws Exception {
        PluginResult sent = call(logging, "sendDiagnosticsToServer", new JSONObject().put("showAlert", false)
                .put("includeDatabase", true).put("logFilePath", "logs/")).waitForResult(1);
        // The call only queues the diagnostics; nothing reaches the server until the sync below.
        assertEquals(PluginResult.Status.OK.ordinal(), sent.getStatus());

        CordovaPlugin sync = TestSupport.plugin(activity, "SyncPlugin");
        call(sync, "sync", new JSONObject()).waitForResult(1);
        List<JSONObject> diagnostics = comm.messages("42").stream()
                .filter(m -> "MSG_Diagnostics".equals(m.optString("Type"))).collect(Collectors.toList());
        // With two days of web logs and the database included, the test expects three diagnostics
        // messages, the third holding a ClientDB dump longer than 100 characters.
        assertEquals(3, diagnostics.size());
        // In the messages sent, web log content arrives HTML-escaped, so "<log>" becomes
        // "&lt;log&gt;".
        assertTrue(diagnostics.get(0).getJSONObject("Data").getJSONArray("JSLogs").getJSONObject(0).getString("Content").contains("&lt;log&gt;"));
        assertTrue(diagnostics.get(2).getJSONObject("Data").getString("ClientDB").length() > 100);
    }

    /** Waits until the call has answered, without running the main looper. */
    private static void answered(RecordingCallback callback) throws InterruptedException {
        // Polls every 10 ms on the test thread, so nothing posted to the main looper runs here.
        // The extra 100 ms gives work that follows the first answer time to finish before the next
        // step.
        while (callback.results.isEmpty()) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
    }

    @Test
    public void diagnosticsAndLogEventsReachTheCallOfTheirOwnAndBindOnce() throws Exception {
        RecordingCallback diagnostics = call(logging, "sendDiagnosticsToServer", new JSONObject().put("showAlert", false)
                .put("includeDatabase", false).put("logFilePath", "logs/"));
        answered(diagnostics);
        // The number of bound connections after the first call is the baseline; the later calls
        // must not add to it, so the service is bound only once.
        int bindings = shadowOf(app).getBoundServiceConnections().size();
        RecordingCallback events = call(logging, "subscribeNativeLogEvent", new JSONObject());
        answered(events);
        // The diagnostics call must still have its own OK answer after the subscription was made.
        assertEquals(PluginResult.Status.OK.ordinal(), diagnostics.waitForResult(1).getStatus());
        call(logging, "getLogFiles", new JSONObject().put("logFilePath", "logs/")).waitForResult(1);
        assertEquals(bindings, shadowOf(app).getBoundServiceConnections().size());

        // A local ACTION_LOG broadcast carrying LOG_MESSAGE is forwarded to the subscribed call;
        // the events callback then holds two results, the subscription's answer and the line.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_LOG").putExtra("LOG_MESSAGE", "line 1"));
        assertEquals("line 1", events.waitForResult(1).getStrMessage());
        assertEquals(2, events.results.size());
    }

    @Test
    public void logPathOutsideTheFilesFolderEndsInError() throws Exception {
        PluginResult sent = call(logging, "sendDiagnosticsToServer", new JSONObject().put("showAlert", false)
                .put("includeDatabase", false).put("logFilePath", "../elsewhere/")).waitForResult(1);
        // "../elsewhere/" leads outside the files folder, and the call ends in ERROR.
        assertEquals(PluginResult.Status.ERROR.ordinal(), sent.getStatus());
    }
}
