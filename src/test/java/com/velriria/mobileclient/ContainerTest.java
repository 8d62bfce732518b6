/*
 * Exercises the container activity, the notification handler and the crash handler in Robolectric.
 * setUp resets the static singletons through freshStart and binds the sync and file services, so
 * that a container can start. The container tests open it through TestSupport.startContainer as
 * jdoe (42) and reach its Cordova web view and plug-ins by reflection; deep links are delivered as
 * new intents through the activity controller and checked at RecordingCallback subscribers. The
 * last test renames a corrupt database through the crash handler and expects a fresh copy and a
 * dialog on the login screen.
 */
package com.velriria.mobileclient;

import static com.velriria.mobileclient.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velriria.mobileclient.authentication.Preferences;
import com.velriria.mobileclient.authentication.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContainerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.freshStart();
        // Creates the manifest's content providers and the sync and file services, and registers
        // their binders so that bindService calls from the container are answered.
        TestSupport.bindServices();
    }

    @Test
    public void containerLoadsTheApplicationUrlAndIgnoresBack() throws Exception {
        // The applocation setting is the page the container must load; loading happens after
        // setup, so waitFor runs the main looper until the web view's last loaded URL matches.
        VelririaApplication.setSetting("applocation", "https://app.service.example/start.html");
        ActivityVelririaGap activity = TestSupport.startContainer().get();
        WebView webView = (WebView) TestSupport.appView(activity).getView();
        waitFor(() -> "https://app.service.example/start.html".equals(shadowOf(webView).getLastLoadedUrl()));

        // Back must be ignored: the activity is still not finishing afterwards.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void containerWithoutUserOpensTheLoginScreen() {
        // also after a notification was tapped while a user id is kept
        VelririaApplication.setSetting("NotificationClicked", "true");
        VelririaApplication.setSetting("userid", "42");
        // Built without a loggedInUser extra, the container must start the login activity and
        // finish itself, even with NotificationClicked set and a user id kept.
        ActivityVelririaGap activity = Robolectric.buildActivity(ActivityVelririaGap.class).setup().get();
        assertEquals(ActivityLogin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinksReachTheirSubscribers() throws Exception {
        ActivityController<ActivityVelririaGap> controller = TestSupport.startContainer();
        ActivityVelririaGap activity = controller.get();
        CordovaWebView webView = TestSupport.appView(activity);
        // Subscribers are registered through the plug-ins first; the wait below lets the
        // appointment and open-work callbacks each receive their first result before any link
        // arrives.
        RecordingCallback appointment = new RecordingCallback(webView);
        TestSupport.plugin(activity, "SyncPlugin").execute("onNewAppointment", new JSONArray(), appointment);
        RecordingCallback createWork = new RecordingCallback(webView);
        RecordingCallback openWork = new RecordingCallback(webView);
        TestSupport.plugin(activity, "FmpMapsPlugin").execute("subscribeCreateWork", new JSONArray(), createWork);
        TestSupport.plugin(activity, "FmpMapsPlugin").execute("subscribeOpenWork", new JSONArray(), openWork);
        waitFor(() -> appointment.results.size() == 1 && openWork.results.size() == 1);

        // The link is delivered as a paused activity gets it, then resumed; its query parameters
        // must come back as fields of the JSON sent to the appointment subscriber.
        Uri appointmentLink = Uri.parse("https://apps.velriria.mobileclient.com/?activitytypeid=7&assettypeid=8&asset=A-9");
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, appointmentLink));
        controller.resume();
        // waitForResult counts only results other than NO_RESULT, so index 1 is the first result
        // carrying data.
        JSONObject started = new JSONObject(appointment.waitForResult(1).getMessage());
        assertEquals("7", started.getString("activitytypeid"));
        assertEquals("8", started.getString("assettypeid"));
        assertEquals("A-9", started.getString("asset"));

        // Links with the create and open paths carry a URL-encoded JSON array after the question
        // mark; create must reach createWork, and open must reach openWork with the object's
        // externalid.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fmp360://apps.velriria.mobileclient.com/create?"
                + Uri.encode("[{\"createworkscreenname\":\"Survey\"}]"))));
        createWork.waitForResult(1);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fmp360://apps.velriria.mobileclient.com/open?"
                + Uri.encode("[{\"externalid\":\"E-1\",\"sourceurl\":\"https://maps.service.example\"}]"))));
        assertEquals("E-1", new JSONObject(openWork.waitForResult(1).getStrMessage()).getString("externalid"));

        // an appointment link after a maps link reaches the appointment subscriber again
        controller.pause();
        // The same appointment link again must yield a second data result for the appointment
        // subscriber.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, appointmentLink));
        controller.resume();
        assertEquals("A-9", new JSONObject(appointment.waitForResult(2).getMessage()).getString("asset"));
        // openWork must still hold exactly one OK result, so the earlier maps link was not
        // delivered again.
        assertEquals(1, openWork.results.stream().filter(r -> r.getStatus() == PluginResult.Status.OK.ordinal()).count());
    }

    @Test
    public void tappedNotificationOpensTheContainerWithTheCachedUser() throws Exception {
        // Caches user 42 and listens for the priority-order broadcast that the tapped notification
        // must send exactly once.
        new Preferences(app).saveUserProfile(new UserProfile(TestSupport.user("jdoe", 42)));
        List<Intent> priorityOrders = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                priorityOrders.add(intent);
            }
        }, new IntentFilter("SyncServicePriorityOrderArrived"));

        // A tap carries the SyncServiceSyncStats extra; the handler must then open the container
        // with the cached profile, while a plain start of the handler must open the login screen.
        Intent tapped = new Intent(app, ActivityNotificationHandler.class).putExtra("SyncServiceSyncStats", "SyncServiceSyncStats");
        ActivityNotificationHandler handler = Robolectric.buildActivity(ActivityNotificationHandler.class, tapped).setup().get();

        assertEquals(1, priorityOrders.size());
        Intent next = shadowOf(handler).getNextStartedActivity();
        assertEquals(ActivityVelririaGap.class.getName(), next.getComponent().getClassName());
        assertEquals(42, new UserProfile(next.getStringExtra("loggedInUser")).getInternalId());

        ActivityNotificationHandler plain = Robolectric.buildActivity(ActivityNotificationHandler.class).setup().get();
        assertEquals(ActivityLogin.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartCopiesTheDatabaseAndACorruptOneIsReplaced() throws Exception {
        // freshStart in setUp has already copied the database into the app's database directory.
        File database = new File(app.getDir("database", Context.MODE_PRIVATE), "velriria.db");
        assertTrue(database.exists());

        List<Throwable> passedOn = new ArrayList<>();
        // The crash handler must hand the exception on to the default handler, captured here, and
        // for a malformed-database SQLiteException move the file aside to a .corrupt copy.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        new CustomExceptionHandler().uncaughtException(Thread.currentThread(),
                new SQLiteException("database disk image is malformed (code 11)"));
        assertEquals(1, passedOn.size());
        assertFalse(database.exists());
        assertTrue(new File(database.getPath() + ".corrupt").exists());

        // Starting again copies a new database; the next login screen must show the
        // corrupt-database dialog and leave an .old file beside it.
        TestSupport.freshStart();
        assertTrue(database.exists());
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(ActivityLogin.class).setup();
        assertEquals(app.getString(R.string.database_corrupt), TestSupport.waitForDialogMessage());
        assertTrue(new File(database.getPath() + ".old").exists());
    }
}
