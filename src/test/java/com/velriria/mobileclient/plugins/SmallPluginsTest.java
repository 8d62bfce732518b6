/*
 * Exercises the container's small Cordova plugins NativeSettings, NativeUtilities and NativeView
 * through their execute entry point. Each test checks the status of every action's result and its
 * effect on settings, wake locks, dialogs and started activities. Every test starts from a fresh
 * state with services bound and a running container. The helper call builds the argument array
 * from its varargs, runs the action and blocks until the first result arrives. json builds an
 * object from alternating keys and values, and ok gives the OK status as the ordinal that results
 * carry.
 */
package com.velriria.mobileclient.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PowerManager;

import com.velriria.mobileclient.ActivityLogin;
import com.velriria.mobileclient.ActivityVelririaGap;
import com.velriria.mobileclient.RecordingCallback;
import com.velriria.mobileclient.Spinner;
import com.velriria.mobileclient.TestSupport;
import com.velriria.mobileclient.VelririaApplication;

import java.util.Collections;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SmallPluginsTest {

    private Application app;
    private ActivityVelririaGap activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.freshStart();
        TestSupport.bindServices();
        activity = TestSupport.startContainer().get();
    }

    /**
     * With no args the array is empty, which is how the tests provoke JSON_EXCEPTION from actions
     * that need options; only the first result is returned even if more arrive.
     */
    private PluginResult call(String plugin, String action, Object... args) throws Exception {
        RecordingCallback callback = new RecordingCallback(TestSupport.appView(activity));
        TestSupport.plugin(activity, plugin).execute(action, new JSONArray(args), callback);
        TestSupport.waitFor(() -> !callback.results.isEmpty());
        return callback.results.get(0);
    }

    private static JSONObject json(Object... pairs) throws Exception {
        JSONObject object = new JSONObject();
        // Pairs are read two at a time, key first; keys must be Strings, and an odd count throws
        // on the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static int ok() {
        // Results store the status as its ordinal, so assertions compare ordinals rather than enum
        // values.
        return PluginResult.Status.OK.ordinal();
    }

    @Test
    public void nativeSettingsGetSetAndPushWhereTheDeviceFileWins() throws Exception {
        // The device settings file supplies applocation, which the push below must not override.
        TestSupport.useExternalSettings(Collections.singletonMap("applocation", "https://device.service.example/app"));
        assertEquals(ok(), call("NativeSettings", "setSetting", json("name", "theme", "value", "dark")).getStatus());
        PluginResult theme = call("NativeSettings", "getSetting", json("name", "theme"));
        // getSetting answers with a JSON object whose value field holds the setting.
        assertEquals("dark", new JSONObject(theme.getMessage()).getString("value"));

        assertEquals(ok(), call("NativeSettings", "pushSettings", json("pageSize", 25, "applocation", "https://pushed.example")).getStatus());
        // Pushed numbers are stored as strings, so 25 reads back as "25", while applocation keeps
        // the device file's URL instead of the pushed one.
        assertEquals("25", VelririaApplication.getSetting("pageSize"));
        assertEquals("https://device.service.example/app", VelririaApplication.getSetting("applocation"));

        // An unknown name answers ERROR with the message in value. An empty name gives
        // INVALID_ACTION, and a missing value gives JSON_EXCEPTION.
        PluginResult unknown = call("NativeSettings", "getSetting", json("name", "nope"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.getStatus());
        assertEquals("Setting 'nope' not found!", new JSONObject(unknown.getMessage()).getString("value"));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call("NativeSettings", "setSetting", json("name", "", "value", "x")).getStatus());
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), call("NativeSettings", "setSetting", json("name", "a")).getStatus());
    }

    @Test
    public void nativeUtilitiesAnswerIdsVersionsAndWakeLocks() throws Exception {
        String first = new JSONObject(call("NativeUtilities", "getUUIDString").getMessage()).getString("value");
        String second = new JSONObject(call("NativeUtilities", "getUUIDString").getMessage()).getString("value");
        // 36 characters is the length of a UUID in its standard hyphenated form, and two calls
        // must give different values.
        assertEquals(36, first.length());
        assertNotEquals(first, second);

        assertEquals(ok(), call("NativeUtilities", "acquireWakeLock", json("timeout", 60000)).getStatus());
        // getLatestWakeLock returns the lock most recently created, which the test then watches
        // being held and released.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(ok(), call("NativeUtilities", "releaseWakeLock").getStatus());
        assertFalse(lock.isHeld());
        // Releasing when no lock is held answers ERROR, and acquire with no options fails with
        // JSON_EXCEPTION because there is no timeout to read.
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("NativeUtilities", "releaseWakeLock").getStatus());
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), call("NativeUtilities", "acquireWakeLock").getStatus());

        assertEquals("2.5.511-normal-R", new JSONObject(call("NativeUtilities", "getNativeVersion").getMessage()).getString("value"));
        // The server version is empty until the serverVersion setting is stored, and is then read
        // back from it.
        assertEquals("", new JSONObject(call("NativeUtilities", "getServerVersion").getMessage()).getString("value"));
        VelririaApplication.setSetting("serverVersion", "4.2.0");
        assertEquals("4.2.0", new JSONObject(call("NativeUtilities", "getServerVersion").getMessage()).getString("value"));
        assertFalse(new JSONObject(call("NativeUtilities", "getDeviceName").getMessage()).getString("value").isEmpty());
    }

    @Test
    public void nativeViewShowsViewsAndSpinner() throws Exception {
        // Showing home with clear_history starts ActivityLogin with FLAG_ACTIVITY_CLEAR_TOP as its
        // only flag and leaves the container running; an unknown view name gives
        // CLASS_NOT_FOUND_EXCEPTION.
        assertEquals(ok(), call("NativeView", "show", json("view", "home", "clear_history", true)).getStatus());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertFalse(activity.isFinishing());
        assertEquals(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION.ordinal(), call("NativeView", "show", json("view", "report")).getStatus());
        // Unlike home, showing login finishes the container.
        assertEquals(ok(), call("NativeView", "show", json("view", "login")).getStatus());
        assertTrue(activity.isFinishing());

        assertEquals(ok(), call("NativeView", "startSpinner", json("title", "Saving")).getStatus());
        // The dialog shows later than the OK result, so the test waits until it is showing before
        // taking hold of it.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertEquals(ok(), call("NativeView", "stopSpinner").getStatus());
        TestSupport.waitFor(() -> !spinner.isShowing());
        // An action name the plugin does not know answers ERROR.
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("NativeView", "fly").getStatus());

        // a spinner that a worker thread starts and stops before the screen shows it stays away
        Thread worker = new Thread(() -> Spinner.start(activity, "Sending"));
        // The worker's start is joined before stop runs on the test thread, and only then is the
        // main looper idled. Any show that start queued therefore runs after stop and must not
        // leave the dialog showing.
        worker.start();
        worker.join();
        Spinner.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nativeViewStartsMapsNavigationAndApps() throws Exception {
        assertEquals(ok(), call("NativeView", "maps", json("location", "52.37,4.89")).getStatus());
        // maps turns the location into a geo URI that repeats it as the query, while navigate
        // passes its location through unchanged as the data URI.
        assertEquals("geo:52.37,4.89?q=52.37,4.89", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(ok(), call("NativeView", "navigate", json("location", "google.navigation:q=Dam+1")).getStatus());
        assertEquals("google.navigation:q=Dam+1", shadowOf(activity).getNextStartedActivity().getDataString());
        // Without a location field, maps answers ERROR.
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("NativeView", "maps", json("place", "x")).getStatus());

        // Registering a package with a launcher activity lets startapp find a launch intent for
        // it.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.planner";
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.planner", "com.example.planner.Main"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.planner", "com.example.planner.Main"),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        assertEquals(ok(), call("NativeView", "startapp", json("appPackage", "com.example.planner")).getStatus());
        assertEquals("com.example.planner", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // A value that is not an installed package falls back to a VIEW intent with that value as
        // its URI, with no component set so that resolution picks the handler.
        assertEquals(ok(), call("NativeView", "startapp", json("appPackage", "planner://open/42")).getStatus());
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fallback.getAction());
        assertEquals("planner://open/42", fallback.getDataString());
        assertNull(fallback.getComponent());

        // checkActivities makes starting an intent that no activity resolves throw, and navigate
        // reports that as ERROR.
        shadowOf(app).checkActivities(true);
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("NativeView", "navigate", json("location", "nowhere:42")).getStatus());
    }
}
