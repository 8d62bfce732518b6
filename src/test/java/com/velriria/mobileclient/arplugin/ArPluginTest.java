/*
 * Runs the AR plugin's startArView action under Robolectric. Each test builds an options object
 * and calls the plugin through a recording callback. When the plugin launches a scan activity for
 * result, the test builds that activity itself, drives the scan engine's listener by hand and
 * feeds the activity's result back to the container, so the callback receives the outcome. setUp
 * gives every test a fresh container with services bound and autofocus reported present; one test
 * switches autofocus off partway. The last test gets the media adapter from the Dagger component
 * and checks the intent it sends to an external package once that package has a launcher activity.
 */
package com.velriria.mobileclient.arplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import at.bravalia.anyline.AnylineListener;
import at.bravalia.anyline.models.AnylineImage;
import at.bravalia.anyline.models.AnylineResult;
import at.bravalia.anyline.modules.energy.EnergyScanView;

import com.velriria.mobileclient.ActivityVelririaGap;
import com.velriria.mobileclient.R;
import com.velriria.mobileclient.RecordingCallback;
import com.velriria.mobileclient.TestSupport;
import com.velriria.mobileclient.VelririaApplication;
import com.velriria.mobileclient.adapters.ARMediaAdapter;
import com.velriria.mobileclient.adapters.AdapterModule;
import com.velriria.mobileclient.adapters.DaggerAdapterComponent;
import com.velriria.mobileclient.augmentedsdks.Anyline.AnyLineScanView;

import java.io.File;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ArPluginTest {

    /**
     * Refilled by setUp before each test; the plugin is looked up in the started container by its
     * registered name.
     */
    private Application app;
    private ActivityVelririaGap activity;
    private CordovaPlugin arPlugin;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.freshStart();
        TestSupport.bindServices();
        // Autofocus is reported present before the container starts, so every test begins with it;
        // only the error test turns it off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        activity = TestSupport.startContainer().get();
        arPlugin = TestSupport.plugin(activity, "ArPlugin");
    }

    /**
     * Two datasources in the order the scans fill them: the first scan's value lands at index 0
     * and the second at index 1.
     */
    private static JSONObject mapping() throws Exception {
        return new JSONObject().put("datasources", new JSONArray()
                .put(new JSONObject().put("name", "meterReading")).put(new JSONObject().put("name", "meterBarcode")));
    }

    /**
     * The options go in as the single argument of startArView. The callback is returned without
     * waiting, so the caller can drive a scan activity first and then wait.
     */
    private RecordingCallback startArView(JSONObject options) throws Exception {
        RecordingCallback callback = new RecordingCallback(TestSupport.appView(activity));
        arPlugin.execute("startArView", new JSONArray().put(options), callback);
        return callback;
    }

    /**
     * scantypeorder is JSON text rather than a JSONArray, e.g. "[\"electricmeter\",\"barcode\"]";
     * config is the non-empty string "{}", so the empty-config check is not reached.
     */
    private static JSONObject anyline(String scanTypes) throws Exception {
        return new JSONObject().put("type", "ANYLINE").put("mapping", mapping()).put("config", "{}").put("scantypeorder", scanTypes);
    }

    /** Waits for the scan view the adapter started and creates it as the host would. */
    private AnyLineScanView openScanView(Intent[] request) throws Exception {
        ShadowActivity container = shadowOf(activity);
        // Polls because the launch may come after execute has returned;
        // getNextStartedActivityForResult then removes the intent, so a later call sees only a new
        // launch.
        TestSupport.waitFor(() -> container.peekNextStartedActivityForResult() != null);
        // Stored in the caller's one-element array so the same intent can later be handed to
        // receiveResult, which pairs the result with its request.
        request[0] = container.getNextStartedActivityForResult().intent;
        // setup runs create, start and resume, so the scan view has read its intent before the
        // test goes on; in the error cases it has already set a result.
        return Robolectric.buildActivity(AnyLineScanView.class, request[0]).setup().get();
    }

    /**
     * Plays one engine pass: a 64 by 32 ARGB bitmap is reported under "$image", then the finished
     * output is reported with the value under resultKey.
     */
    private static void playEngine(AnylineListener engine, String resultKey, String value) {
        engine.onReportsVariable("$image", new AnylineImage(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888)));
        engine.onFinishedWithOutput(new AnylineResult().put(resultKey, value));
    }

    @Test
    public void scansFillTheMappingStepByStepAndComeBack() throws Exception {
        // electricmeter comes first in the order, so the view starts in electric meter mode and
        // switches to barcode after the first output.
        RecordingCallback callback = startArView(anyline("[\"electricmeter\",\"barcode\"]"));
        Intent[] request = new Intent[1];
        AnyLineScanView scanView = openScanView(request);
        EnergyScanView energy = scanView.findViewById(R.id.energy_scan_view);
        // Calling the listener registered on the controller directly takes the place of the engine
        // reporting results.
        AnylineListener engine = energy.getAnylineController().getListener();
        assertEquals(EnergyScanView.ScanMode.ELECTRIC_METER, energy.getScanMode());

        // The first output fills datasource 0 and moves the view to the next scan type in the
        // order.
        playEngine(engine, "$result", "004711");
        assertEquals(EnergyScanView.ScanMode.BARCODE, energy.getScanMode());
        playEngine(engine, "ean", "4006381333931");

        // After the last scan type the view finishes itself. Its result is then passed to the
        // container by hand, since Robolectric does not deliver it.
        assertTrue(scanView.isFinishing());
        shadowOf(activity).receiveResult(request[0], shadowOf(scanView).getResultCode(), shadowOf(scanView).getResultIntent());
        // The message is JSON text holding resultCode plus the filled mapping, and that mapping is
        // itself a JSON string.
        JSONObject result = new JSONObject(callback.waitForResult(1).getMessage());
        assertEquals(Activity.RESULT_OK, result.getInt("resultCode"));
        JSONObject filled = new JSONObject(result.getString("mapping"));
        JSONArray sources = filled.getJSONArray("datasources");
        assertEquals("004711", sources.getJSONObject(0).getString("value"));
        assertEquals("4006381333931", sources.getJSONObject(1).getString("value"));
        // Two engine passes were played, yet the filled mapping lists a single image path, and
        // that path names a non-empty file.
        assertEquals(1, filled.getJSONArray("images").length());
        assertTrue(new File(filled.getJSONArray("images").getString(0)).length() > 0);

        // the web app opens the scan image with the file opener
        shadowOf(activity).clearNextStartedActivities();
        RecordingCallback opened = new RecordingCallback(TestSupport.appView(activity));
        TestSupport.plugin(activity, "FileOpener").execute("openFile", new JSONArray().put(filled.getJSONArray("images").getString(0)), opened);
        opened.waitForResult(1);
        // The file is handed to the viewer as a content URI, not as a plain file path.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void wrongScanTypeAndMissingAutofocusEndInError() throws Exception {
        // gasmeter is not an accepted scan type, so the scan view ends with an error message and
        // no engine calls are needed.
        RecordingCallback wrongType = startArView(anyline("[\"gasmeter\"]"));
        Intent[] request = new Intent[1];
        AnyLineScanView scanView = openScanView(request);
        shadowOf(activity).receiveResult(request[0], shadowOf(scanView).getResultCode(), shadowOf(scanView).getResultIntent());
        assertEquals("Wrong scantype gasmeter provided", wrongType.waitForResult(1).getStrMessage());

        // Turning autofocus off after the first launch shows the check is made at each launch.
        // barcode on its own is a valid type, so the missing feature is the only error left.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, false);
        RecordingCallback noFocus = startArView(anyline("[\"barcode\"]"));
        // The same array is reused; openScanView overwrites its slot with the new request.
        scanView = openScanView(request);
        shadowOf(activity).receiveResult(request[0], shadowOf(scanView).getResultCode(), shadowOf(scanView).getResultIntent());
        assertEquals("Missing feature autofocus", noFocus.waitForResult(1).getStrMessage());
    }

    @Test
    public void unknownTypeAndMissingOptionsAreRefused() throws Exception {
        // An unknown type is answered with an error directly, without any scan view to drive.
        PluginResult unknown = startArView(new JSONObject().put("type", "HOLOGRAM")).waitForResult(1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.getStatus());
        assertEquals("Adapter provided is not support", unknown.getStrMessage());
        // Options without scantypeorder also fail; only the status is checked here.
        PluginResult noOrder = startArView(new JSONObject().put("type", "ANYLINE").put("mapping", mapping()).put("config", "{}")).waitForResult(1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), noOrder.getStatus());
        // anyline() sets config to "{}", so put overwrites it with an empty string to reach the
        // empty-config check.
        PluginResult emptyConfig = startArView(anyline("[]").put("config", "")).waitForResult(1);
        assertEquals("configtype is empty in options", emptyConfig.getStrMessage());
    }

    /**
     * Goes through the generated Dagger component rather than using the adapter directly. The
     * options carry the point cloud path, asset bundle path and starting scene that are checked
     * later.
     */
    private ARMediaAdapter arMedia() throws Exception {
        JSONObject options = new JSONObject().put("mapping", mapping()).put("pointcloudpath", "/clouds/hall.pcd")
                .put("assetbundlepath", "/bundles/hall").put("startingscene", "Hall");
        return DaggerAdapterComponent.builder().adapterModule(new AdapterModule(new ARMediaAdapter(options))).build().provideARMediaAdapter();
    }

    @Test
    public void arMediaAdapterHandsTheMappingToTheUnityPackage() throws Exception {
        // These settings come back in the sent JSON as engineerid and commserver.
        VelririaApplication.setSetting("userid", "42");
        VelririaApplication.setSetting("commserver", "http://127.0.0.1:9");
        // Before the package is registered, startArView throws a JSONException with this message
        // instead of launching anything.
        try {
            arMedia().startArView(arPlugin.cordova, arPlugin, app);
            throw new AssertionError("missing package must be refused");
        } catch (org.json.JSONException expected) {
            assertEquals("Velriria Unity package is not installed", expected.getMessage());
        }

        // Registers the package plus an activity with a MAIN/LAUNCHER filter, so that a launcher
        // intent resolves for the package.
        PackageInfo unity = new PackageInfo();
        unity.packageName = "com.velriria.unity";
        shadowOf(app.getPackageManager()).installPackage(unity);
        ComponentName launcher = new ComponentName("com.velriria.unity", "com.velriria.unity.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        // Now the adapter starts the package's activity for result, with the mapping and settings
        // passed as JSON text in EXTRA_TEXT.
        arMedia().startArView(arPlugin.cordova, arPlugin, app);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.velriria.unity", started.getComponent().getPackageName());
        JSONObject sent = new JSONObject(started.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("42", sent.getString("engineerid"));
        assertEquals("/clouds/hall.pcd", sent.getString("pointcloudpath"));
        assertEquals("Hall", sent.getString("startingscene"));
        assertEquals("http://127.0.0.1:9", sent.getString("commserver"));
        assertEquals("meterReading", sent.getJSONArray("datasources").getJSONObject(0).getString("name"));
    }
}
