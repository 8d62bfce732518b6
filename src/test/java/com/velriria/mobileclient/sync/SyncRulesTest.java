/*
 * Checks the sync rules that sit below the plugins. ContentParser acknowledges incoming messages
 * and writes their rows; JavaWebAPIHelper sends a QueueFile to a CommServer and receives a batch
 * into one; SyncLoggingHelper collects logs when the native log is missing. Each test uses its own
 * temporary folder for queue and log files. Tests that start a CommServer stop it in a finally
 * block, so a failed assertion still frees it.
 */
package com.velriria.mobileclient.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.squareup.tape.QueueFile;
import com.velriria.mobileclient.DatabaseHelper;
import com.velriria.mobileclient.TestSupport;
import com.velriria.mobileclient.clientcommunication.JavaWebAPIHelper;
import com.velriria.mobileclient.clientcommunication.ReceiveResult;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.CommServer;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    /**
     * The rule creates a fresh folder before each test and deletes it afterwards, so queue files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void contentParserAcknowledgesRowsAndDetectsSpecialMessages() throws Exception {
        TestSupport.freshStart();
        // Five messages cover the cases in order: master data with one row, master data with no
        // messages array, a work order with an empty array, a work order with a row for an unknown
        // table, and a schema update.
        JSONArray data = new JSONArray()
                .put(new JSONObject().put("id", "m1").put("type", "MSG_MasterData").put("messages", new JSONArray()
                        .put(new JSONObject().put("type", "Messages").put("data", new JSONObject().put("Id", "A1").put("Subject", "x").put("Text", JSONObject.NULL)))))
                .put(new JSONObject().put("id", "m2").put("type", "MSG_MasterData"))
                .put(new JSONObject().put("id", "w1").put("type", "MSG_WO").put("messages", new JSONArray()))
                .put(new JSONObject().put("id", "w2").put("type", "MSG_WO").put("messages", new JSONArray()
                        .put(new JSONObject().put("type", "NoSuchTable").put("data", new JSONObject().put("Id", "1")))))
                .put(new JSONObject().put("id", "s1").put("type", "MSG_SchemaUpdate"));
        ContentParser parser = new ContentParser();

        List<String> types = parser.processDataArray(data).stream().map(AckOutputMessage::getMessageType).collect(Collectors.toList());

        // Each input gets one acknowledgement, in input order. The two work orders are the NACKs,
        // while master data without rows is still acknowledged.
        assertEquals(List.of("MSG_ACK", "MSG_ACK", "MSG_NACK", "MSG_NACK", "MSG_ACK"), types);
        // Stats are keyed by the lower-cased type, and the row's Id "A1" is recorded lower-cased
        // as "a1".
        assertEquals("a1", parser.getProcessStats().get("msg_masterdata").get(0).getIds("Messages").get(0));
        assertTrue(parser.isSchemaUpdateMessage(data));
        // The schema update is detected, yet getSchemaUpdateMessage gives null for a message made
        // of only an id and a type.
        assertNull(parser.getSchemaUpdateMessage(data));
        assertFalse(parser.isBlacklistMessage(data));
        // The row is stored under the lower-cased id, and the JSON null in Text becomes an SQL
        // NULL.
        try (Cursor row = DatabaseHelper.getInstance().getDatabase().rawQuery("SELECT Text FROM Messages WHERE Id = ?", new String[]{"a1"})) {
            assertTrue(row.moveToFirst());
            assertTrue(row.isNull(0));
        }
    }

    @Test
    public void sendKeepsOrderDropsMalformedAndKeepsARefusedHead() throws Exception {
        CommServer comm = new CommServer();
        try {
            JavaWebAPIHelper helper = new JavaWebAPIHelper();
            helper.initialize(comm.getBaseUrl(), 5000);
            // The queue holds three entries: a valid message, a malformed one and another valid
            // one.
            QueueFile out = new QueueFile(new File(folder.getRoot(), "out"));
            out.add("{\"Type\":\"first\"}".getBytes());
            out.add("not json".getBytes());
            out.add("{\"Type\":\"second\"}".getBytes());

            // send reports true and the server receives first, then second. The malformed entry is
            // dropped along with the sent ones, leaving the queue empty.
            assertTrue(helper.send("7", out));
            assertEquals(List.of("first", "second"), comm.messages("7").stream().map(m -> m.optString("Type")).collect(Collectors.toList()));
            assertEquals(0, out.size());

            out.add("{\"Type\":\"third\"}".getBytes());
            out.add("{\"Type\":\"fourth\"}".getBytes());
            // From here on the server refuses every message with status 503.
            comm.setRefusedStatus(503);
            try {
                helper.send("7", out);
                fail("a refused message is an error");
            } catch (Exception expected) {
                // A refused send throws and removes nothing: both entries remain and the head is
                // still third, so a later attempt resends them in order.
                assertEquals(2, out.size());
                assertEquals("{\"Type\":\"third\"}", new String(out.peek()));
            }
        } finally {
            comm.stop();
        }
    }

    @Test
    public void receiveQueuesTheDataAndReadsTheControlCounts() throws Exception {
        CommServer comm = new CommServer();
        try {
            JavaWebAPIHelper helper = new JavaWebAPIHelper();
            helper.initialize(comm.getBaseUrl(), 5000);
            QueueFile in = new QueueFile(new File(folder.getRoot(), "in"));
            // Feeding BATCH + 2 messages means one receive takes a single full batch: BATCH come
            // back and 2 stay on the server.
            for (int i = 0; i < CommServer.BATCH + 2; i++) {
                comm.feed("7", new JSONObject().put("id", "m" + i));
            }

            ReceiveResult result = helper.receive("7", in);

            assertTrue(result.Success);
            assertEquals(CommServer.BATCH, result.MessagesRetrieved);
            assertEquals(2, result.MessagesAvailableOnServer);
            // The whole batch lands as one queue entry holding a JSON array of BATCH messages.
            assertEquals(1, in.size());
            assertEquals(CommServer.BATCH, new JSONArray(new String(in.peek())).length());
        } finally {
            comm.stop();
        }
    }

    @Test
    public void diagnosticsKeepTheWebLogWhenTheNativeLogIsMissing() throws Exception {
        String day = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        // The web log is created in the temporary folder with yesterday's date in its name.
        Files.write(folder.newFile("JSLog-" + day + ".log").toPath(), "web".getBytes());

        // The native log path points at "gone.txt", which was never created.
        JSONObject logs = new SyncLoggingHelper().collectLogging(new File(folder.getRoot(), "gone.txt").getPath(),
                folder.getRoot().getPath() + "/", 1, false, SyncLoggingHelper.LoggingInclude.LOGS_ONLY);

        assertEquals("web", logs.getJSONArray("JSLogs").getJSONObject(0).getString("Content"));
        // The missing native log still yields an entry with empty content, next to the web log's
        // content.
        assertEquals("", logs.getJSONArray("NativeLogs").getJSONObject(0).getString("Content"));
    }
}
