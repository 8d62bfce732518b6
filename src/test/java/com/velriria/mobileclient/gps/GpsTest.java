/*
 * Checks, under Robolectric, that the GPS plugin's background worker turns simulated fixes into
 * only one position message per interval, and that the message reaches the server after a sync.
 * Each test starts with location permissions granted, the GPS provider enabled and a container
 * activity wired to a CommServer. The helper call runs a plugin action and hands back its
 * RecordingCallback without waiting. The helper location builds fixes that differ only in their
 * elapsed-time stamp. The CommServer is stopped after each test.
 */
package com.velriria.mobileclient.gps;

import static com.velriria.mobileclient.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.impl.background.systemjob.SystemJobService;

import com.velriria.mobileclient.ActivityVelririaGap;
import com.velriria.mobileclient.RecordingCallback;
import com.velriria.mobileclient.TestSupport;
import com.velriria.mobileclient.VelririaApplication;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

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
public class GpsTest {

    private Application app;
    private CommServer comm;
    private ActivityVelririaGap activity;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a fresh application, so the permission grants and provider
        // state below are set on it before the container starts and the plugin finds location
        // access already allowed.
        app = RuntimeEnvironment.getApplication();
        comm = new CommServer();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Enabling GPS in the shadow LocationManager makes location requests for that provider and
        // the fixes simulated for it act as if the provider were live.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = TestSupport.containerWithServer(comm).get();
    }

    @After
    public void tearDown() {
        // Each test builds its own CommServer, so the one from this test is stopped before the
        // next test starts.
        comm.stop();
    }

    /**
     * Runs the action straight on the plugin instance held by the container and returns the
     * callback at once; callers wait for the answer through waitForResult.
     */
    private RecordingCallback call(String plugin, String action, JSONArray args) throws Exception {
        RecordingCallback callback = new RecordingCallback(TestSupport.appView(activity));
        TestSupport.plugin(activity, plugin).execute(action, args, callback);
        return callback;
    }

    /** A fix taken minutes after the start, past the fastest interval that the worker asks for. */
    private static Location location(double latitude, double longitude, int minutes) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Only this stamp separates the fixes: minutes 1 and 4 lie three minutes apart, while both
        // carry the current wall-clock time set above.
        location.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(minutes));
        return location;
    }

    @Test
    public void workerSendsALocationOncePerInterval() throws Exception {
        // The single options object carries the interval the worker uses and the administration
        // id, which must reappear in the position message.
        JSONArray options = new JSONArray().put(new JSONObject().put("geoTaggingInterval", 900).put("administrationId", 5));
        assertEquals(PluginResult.Status.OK.ordinal(), call("GpsPlugin", "initializeGps", options).waitForResult(1).getStatus());
        // A repeated initialize must also answer OK, and the test still expects a single position
        // at the end, so calling it twice must not double the reports.
        assertEquals(PluginResult.Status.OK.ordinal(), call("GpsPlugin", "initializeGps", options).waitForResult(1).getStatus());

        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // simulateLocation only reaches listeners that are already registered, so the test waits
        // until the worker has asked for updates before feeding a fix.
        waitFor(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        shadowOf(locationManager).simulateLocation(location(52.37, 4.89, 1));
        // Waiting for LastGpsSyncDate makes sure the first fix has been handled before the second
        // arrives, which fixes the order of the two.
        waitFor(() -> VelririaApplication.hasSetting("LastGpsSyncDate"));
        // The later fix at minute 4 must not add a second position message, because the assertions
        // below expect exactly one, carrying the first fix's latitude.
        shadowOf(locationManager).simulateLocation(location(52.38, 4.90, 4));
        // Idling the main looper runs whatever the fix and the worker posted to the main thread
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // WorkManager repeats the work through its job service
        assertTrue(app.getPackageManager().getServiceInfo(new ComponentName(app, SystemJobService.class), 0).enabled);

        // The sync moves queued messages to the CommServer, where they are read back under "42";
        // messages of other types are filtered out.
        call("SyncPlugin", "sync", new JSONArray()).waitForResult(1);
        List<JSONObject> positions = comm.messages("42").stream()
                .filter(m -> "MSG_EngineerPosition".equals(m.optString("Type"))).collect(Collectors.toList());
        assertEquals(1, positions.size());
        JSONObject position = positions.get(0).getJSONObject("Data").getJSONObject("GpsPosition");
        // Latitude 52.37 belongs to the fix at minute 1, so the one message came from the first
        // fix and not from the later one at 52.38.
        assertEquals(52.37, position.getDouble("Latitude"), 0.0001);
        assertEquals(5, position.getInt("Administration_Id"));
    }
}
