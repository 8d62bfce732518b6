/*
 * Runs the file plugins end to end under Robolectric. A container is started against a local
 * CommServer, and plugin actions are called through recording callbacks. Tests wait on results or
 * idle the main looper so queued and delayed work runs. They cover uploads with their status
 * stream and retry, refused sends, files announced through sync, opening files through the file
 * provider, and scanned pages merged into a PDF. Files are written into the folder Utils reports,
 * so its path mapping applies.
 */
package com.velriria.mobileclient.filesync;

import static com.velriria.mobileclient.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.pelrofen.imageprocessdemo.ImageScannerActivity;
import com.velriria.mobileclient.ActivityLogin;
import com.velriria.mobileclient.ActivityVelririaGap;
import com.velriria.mobileclient.FileServiceConnection;
import com.velriria.mobileclient.RecordingCallback;
import com.velriria.mobileclient.TestSupport;
import com.velriria.mobileclient.Utils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.cordova.PluginResult;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standins.CommServer;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Recreated in setUp for each test; comm is stopped in tearDown so its server does not outlive
     * the test.
     */
    private Application app;
    private CommServer comm;
    private ActivityVelririaGap activity;
    private File folder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        comm = new CommServer();
        activity = TestSupport.containerWithServer(comm).get();
        folder = new File(Utils.getSDCardVelririaFolder(app));
    }

    @After
    public void tearDown() {
        comm.stop();
    }

    /**
     * args become the JSONArray given to execute. The callback is returned before any result, so a
     * subscription can keep collecting results later.
     */
    private RecordingCallback call(String plugin, String action, Object... args) throws Exception {
        RecordingCallback callback = new RecordingCallback(TestSupport.appView(activity));
        TestSupport.plugin(activity, plugin).execute(action, new JSONArray(args), callback);
        return callback;
    }

    private File file(String name, String content) throws Exception {
        File file = new File(folder, name);
        // Parent folders are created first, so names such as photos/p1.jpg work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /**
     * Keeps only OK results, in arrival order, as message strings; error results are left out.
     */
    private static List<String> statuses(RecordingCallback callback) {
        return callback.results.stream().filter(r -> r.getStatus() == PluginResult.Status.OK.ordinal())
                .map(PluginResult::getStrMessage).collect(Collectors.toList());
    }

    /**
     * Builds the exact text the status stream should send, e.g. status("f1", 3) gives
     * {"newFileStatusEnumValue":3,"fileId":"f1"}. Matching is by string, so key order matters.
     */
    private static String status(String fileId, int status) {
        return "{\"newFileStatusEnumValue\":" + status + ",\"fileId\":\"" + fileId + "\"}";
    }

    @Test
    public void sendFileUploadsWithItsIdsAndRetriesAFailedUpload() throws Exception {
        // Subscribed before any upload, so every status change of the later files is recorded.
        RecordingCallback status = call("FileSyncPlugin", "subscribeOnFileStatusChanges");
        // an entry without its path comes first in the queue
        FileServiceConnection files = new FileServiceConnection();
        app.bindService(files.getServiceIntent(app), files, Context.BIND_AUTO_CREATE);
        // Handed to the service before sync is enabled, so it is ahead of f1; f1 still completes,
        // as the wait below shows.
        files.sendFile(new JSONObject().put("fileId", "f0"));
        call("SyncPlugin", "enable").waitForResult(1);
        File photo = file("photos/p1.jpg", "jpeg bytes");
        // sendFile answers OK once the entry is accepted; the upload itself is confirmed later
        // through the status stream.
        assertEquals(PluginResult.Status.OK.ordinal(), call("FileSyncPlugin", "sendFile", new JSONObject().put("fileId", "f1")
                .put("sourceFilePath", Utils.toggleRootPath(photo.getPath(), true)).put("activityId", "A1").put("quoteId", "Q1"))
                .waitForResult(1).getStatus());

        // Each poll idles the main looper for a second so posted and delayed work runs, until f1
        // reaches status 3.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return statuses(status).contains(status("f1", 3));
        });
        // The first OK status is f1 at 2, so no OK status for f0 came before it.
        assertEquals(status("f1", 2), statuses(status).get(0));
        // Uploads are recorded per user id, 42 here. An id the entry lacks, such as AssetId,
        // arrives as an empty string.
        CommServer.Upload upload = comm.uploads("42").get(0);
        assertEquals("p1.jpg", upload.fileName);
        assertArrayEquals("jpeg bytes".getBytes(), upload.content);
        assertEquals("A1", upload.ids.get("ActivityId"));
        assertEquals("Q1", upload.ids.get("QuoteId"));
        assertEquals("", upload.ids.get("AssetId"));

        // While the server refuses, f2 reaches status 6. Once refusals stop and two more seconds
        // pass, it is retried and reaches 3.
        comm.setRefusedStatus(500);
        call("FileSyncPlugin", "sendFile", new JSONObject().put("fileId", "f2")
                .put("sourceFilePath", file("photos/p2.jpg", "second").getPath()).put("assetId", "S9")).waitForResult(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> statuses(status).contains(status("f2", 6)));
        comm.setRefusedStatus(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> statuses(status).contains(status("f2", 3)));
        // The retried upload is the second one recorded, and it keeps its assetId.
        assertEquals("S9", comm.uploads("42").get(1).ids.get("AssetId"));

        // the file service is killed and comes back, then the app resumes: each status comes once
        FileSyncPlugin plugin = (FileSyncPlugin) TestSupport.plugin(activity, "FileSyncPlugin");
        // Calling the callbacks directly plays the platform's disconnect and resume.
        plugin.onServiceDisconnected(new ComponentName(app, FileService.class));
        plugin.onResume(false);
        call("FileSyncPlugin", "sendFile", new JSONObject().put("fileId", "f5")
                .put("sourceFilePath", file("photos/p5.jpg", "fifth").getPath()).put("assetId", "S9")).waitForResult(1);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return statuses(status).contains(status("f5", 3));
        });
        // Counts matches instead of checking contains, so a doubled delivery of the same status
        // fails.
        assertEquals(1, statuses(status).stream().filter(status("f5", 3)::equals).count());

        // tapping the service's notification opens the app
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        // The PendingIntent's saved intent is resolved through the package manager to find the
        // activity a tap opens.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityLogin.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }

    @Test
    public void sendFileRefusesAMissingFileOrOwner() throws Exception {
        // A path to a file that does not exist is refused straight away.
        PluginResult missing = call("FileSyncPlugin", "sendFile", new JSONObject().put("fileId", "f3")
                .put("sourceFilePath", new File(folder, "gone.jpg").getPath()).put("activityId", "A1")).waitForResult(1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        // f4 has a real file but no activityId, quoteId or assetId, and it is refused too.
        PluginResult noOwner = call("FileSyncPlugin", "sendFile", new JSONObject().put("fileId", "f4")
                .put("sourceFilePath", file("photos/p4.jpg", "x").getPath())).waitForResult(1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), noOwner.getStatus());
    }

    /**
     * One server message of type MSG_FilesToClient holding a single Files entry; id is prefixed
     * for the message id and used bare as the file Id.
     */
    private static JSONObject announcement(String id, String name) throws Exception {
        return new JSONObject().put("id", "m-" + id).put("type", "MSG_FilesToClient").put("messages", new JSONArray()
                .put(new JSONObject().put("type", "Files").put("data", new JSONObject().put("Id", id).put("Name", name)
                        .put("Path", "docs/").put("Activity_Id", "A7"))));
    }

    @Test
    public void announcedFilesReachTheSubscriberAlsoWhenQueuedBefore() throws Exception {
        call("SyncPlugin", "subscribeDataArrived");
        comm.feed("42", announcement("d1", "manual.pdf"));
        call("SyncPlugin", "sync").waitForResult(1);

        // The first file was synced before this subscription was made, yet it still arrives as the
        // subscriber's first result.
        RecordingCallback arrived = call("FileSyncPlugin", "subscribeOnFileArrived");
        JSONObject first = new JSONObject(arrived.waitForResult(1).getStrMessage());
        assertEquals("manual.pdf", first.getString("fileName"));
        assertEquals("A7", first.getString("activityId"));

        // A file announced after subscribing arrives as the second result on the same callback.
        comm.feed("42", announcement("d2", "drawing.pdf"));
        call("SyncPlugin", "sync").waitForResult(1);
        assertEquals("drawing.pdf", new JSONObject(arrived.waitForResult(2).getStrMessage()).getString("fileName"));
    }

    @Test
    public void openFileViewsItThroughTheFileProvider() throws Exception {
        // Registers the pdf extension so the opener can find application/pdf for it in
        // Robolectric's MIME map.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        File manual = file("docs/manual.pdf", "%PDF");

        assertEquals(PluginResult.Status.OK.ordinal(), call("FileOpener", "openFile", Utils.toggleRootPath(manual.getPath(), true)).waitForResult(1).getStatus());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.velriria.mobileclient.provider", view.getData().getAuthority());

        // A missing file gives IO_EXCEPTION rather than ERROR.
        assertEquals(PluginResult.Status.IO_EXCEPTION.ordinal(),
                call("FileOpener", "openFile", new File(folder, "docs/none.pdf").getPath()).waitForResult(1).getStatus());
    }

    /** Scans a page, while the given calls are made and answered, and returns its path. */
    private String scan(String... callsDuringTheScan) throws Exception {
        RecordingCallback scan = call("DocumentScannerPlugin", "scan");
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        // Each call is awaited while the scanner is still open, so these actions finish before
        // this scan's result is delivered.
        for (String action : callsDuringTheScan) {
            call("DocumentScannerPlugin", action).waitForResult(1);
        }
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // setup runs the scanner up to resume, and the test then reads whatever result code and
        // intent the scanner has set.
        Activity scanner = Robolectric.buildActivity(ImageScannerActivity.class, request).setup().get();
        shadow.receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return scan.waitForResult(1).getStrMessage();
    }

    @Test
    public void scannedPagesBecomeOnePdfAndCleanRemovesThem() throws Exception {
        String first = scan();
        // createpdf is called while the second scan is still open; the final PDF below still holds
        // both pages.
        String second = scan("createpdf");
        assertTrue(first.startsWith("file://") && first.endsWith(".jpg"));
        assertTrue(Utils.fileExists(second));

        String pdf = call("DocumentScannerPlugin", "createpdf").waitForResult(1).getStrMessage();
        try (PDDocument document = PDDocument.load(new File(Utils.toggleRootPath(pdf, false)))) {
            // Two pages, one for each scan.
            assertEquals(2, document.getNumberOfPages());
            PDFTextStripper text = new PDFTextStripper();
            // setStartPage counts from 1, while getPage below counts from 0, so both refer to the
            // second page.
            text.setStartPage(2);
            assertEquals("2", text.getText(document).trim());
            // The second page holds exactly one image XObject.
            assertEquals(1, document.getPage(1).getResources().getXObjectNames().spliterator().getExactSizeIfKnown());
        }

        // After clean, neither the scanned image nor the PDF exists any more.
        call("DocumentScannerPlugin", "clean").waitForResult(1);
        assertFalse(Utils.fileExists(first));
        assertFalse(Utils.fileExists(pdf));
    }
}
