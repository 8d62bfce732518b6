/*
 * Drives the login activity in Robolectric against a local sign-in server, whose base URL setUp
 * writes into the external settings as the authentication and redirection URLs. Each test fills
 * the four login fields through login() and clicks the button. It then waits either for the
 * container activity to be started, parsing its loggedInUser extra back into a UserProfile, or for
 * the message of the next dialog. The cached-credential tests seed a profile and an auth URL
 * through Preferences, and the stay-logged-in tests seed a last-between-login date and a user id
 * before the activity starts.
 */
package com.velriria.mobileclient;

import static com.velriria.mobileclient.TestSupport.waitForDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velriria.mobileclient.authentication.Preferences;
import com.velriria.mobileclient.authentication.UserProfile;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standins.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

    /**
     * One day in milliseconds, used to age the cached dates: with the seven days the
     * stay-logged-in tests set, 2 * DAY lies inside the limit and 9 * DAY past it.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application app;
    /**
     * A new server is made for each test from stubs/standins/signin-users.json and stopped in
     * tearDown.
     */
    private SignInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startSignInServer();
        Map<String, String> settings = new HashMap<>();
        // All three URL settings point at the one server, so both the direct sign-on and the
        // redirection lookup, including the key with the _lollipop suffix, are answered by it;
        // useExternalSettings writes settings.json and reloads it.
        settings.put("authenticationserviceurl", server.getBaseUrl());
        settings.put("authredirectionserviceurl", server.getBaseUrl());
        settings.put("authredirectionserviceurl_lollipop", server.getBaseUrl());
        TestSupport.useExternalSettings(settings);
        TestSupport.freshStart();
        // Clears dialogs left by an earlier test, since waitForDialogMessage returns as soon as
        // any latest alert dialog exists.
        ShadowAlertDialog.reset();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so a server never outlives its test.
        server.stop();
    }

    private ActivityLogin start() {
        // setup() drives create, start and resume, so anything the activity does on starting has
        // been triggered when this returns.
        return Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    private void login(ActivityLogin activity, String user, String password, String group, String phrase) {
        ((EditText) activity.findViewById(R.id.edtUserName)).setText(user);
        ((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.edtUserGroup)).setText(group);
        ((EditText) activity.findViewById(R.id.edtPassPhrase)).setText(phrase);
        // The click is what starts a login; an empty phrase leaves the pass phrase field blank,
        // which the tests use for logins without one.
        activity.findViewById(R.id.btnLogin).performClick();
    }

    /** Waits for the container to be started and returns the user it was started with. */
    private UserProfile waitForContainer(ActivityLogin activity) throws Exception {
        // waitForStarted drains the activity's started intents until one targets the container,
        // failing after ten seconds; the profile is rebuilt from the JSON in the loggedInUser
        // extra, so it is exactly what login handed on.
        return new UserProfile(TestSupport.waitForStarted(activity, ActivityVelririaGap.class).getStringExtra("loggedInUser"));
    }

    /**
     * Saves a profile for jdoe in group acme, as a successful sign-on would, so a later login can
     * be judged against it: the password goes through Utils.encryptText and hashCredentials, and
     * lastLogin is the date the expiry tests age. The saved auth URL is non-null so that
     * cachedCredentialsExpireAfterMaxDaysOffline can see it cleared.
     */
    private void cacheProfile(String password, long lastLogin) {
        UserProfile cached = new UserProfile();
        cached.setUserName("jdoe");
        cached.setGroupName("acme");
        cached.setPassWord(Utils.encryptText(password));
        cached.hashCredentials();
        cached.setLastSuccessLoginDate(new Date(lastLogin));
        Preferences prefs = new Preferences(app);
        prefs.saveUserProfile(cached);
        prefs.setAuthUrl("http://signon.invalid");
    }

    @Test
    public void launcherShowsFieldsAndVersionAndMovesOldFiles() throws Exception {
        // Files under the old external folder must be moved on start to the app's current folder,
        // keeping their contents (the 3 bytes of a.jpg) and leaving no old folder.
        File oldRoot = new File(Environment.getExternalStorageDirectory(), "FMP360");
        new File(oldRoot, "photos").mkdirs();
        Files.write(new File(oldRoot, "photos/a.jpg").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(oldRoot, "notes.txt").toPath(), "n".getBytes());

        ActivityLogin activity = start();

        assertNotNull(activity.findViewById(R.id.edtUserName));
        assertNotNull(activity.findViewById(R.id.edtPassword));
        assertNotNull(activity.findViewById(R.id.edtUserGroup));
        assertNotNull(activity.findViewById(R.id.edtPassPhrase));
        // The version label must show this exact text.
        assertEquals("v2.5.511-normal-R", ((TextView) activity.findViewById(R.id.VersionNumber)).getText().toString());
        File newRoot = new File(Utils.getSDCardVelririaFolder(app));
        assertEquals(3, new File(newRoot, "photos/a.jpg").length());
        assertTrue(new File(newRoot, "notes.txt").exists());
        assertFalse(oldRoot.exists());
    }

    @Test
    public void firstLoginSignsOnSavesProfileAndStartsContainer() throws Exception {
        ActivityLogin activity = start();
        login(activity, "jdoe", "secret1", "acme", "");

        UserProfile user = waitForContainer(activity);
        assertEquals("jdoe", user.getUserName());
        // The internal id and file provider URL come from the server's user data; the settings
        // must mirror the profile the container got, and the profile, the server's URL and the
        // server's maximum of "7" days must be cached for later starts.
        assertEquals(42, user.getInternalId());
        assertEquals("42", VelririaApplication.getSetting("userid"));
        assertEquals("acme", VelririaApplication.getSetting("groupname"));
        assertEquals("https://files.service.example/acme", VelririaApplication.getSetting("fileproviderurl"));
        assertEquals(user.getUserToken(), VelririaApplication.getSetting("usertoken"));
        Preferences prefs = new Preferences(app);
        assertEquals("jdoe", prefs.getCachedUserProfile().getUserName());
        assertEquals(server.getBaseUrl(), prefs.getAuthUrl());
        assertEquals("7", prefs.getMaxDaysLoggedIn());
    }

    @Test
    public void passPhraseLoginGetsTheAuthenticationUrlFirst() throws Exception {
        // The configured authentication URL cannot resolve, so reaching the container shows that a
        // pass phrase login asks the redirection service for its URL first; that URL is then
        // saved.
        VelririaApplication.setSetting("authenticationserviceurl", "http://signon.invalid");
        ActivityLogin activity = start();
        login(activity, "asmith", "secret2", "globex", "globex-phrase");

        UserProfile user = waitForContainer(activity);
        assertEquals(77, user.getInternalId());
        assertEquals(server.getBaseUrl(), new Preferences(app).getAuthUrl());
    }

    @Test
    public void launchLinkLoginsGoThroughTheRedirectionForItsCustomerOrStraightOn() throws Exception {
        Preferences prefs = new Preferences(app);
        prefs.setAuthUrl("http://signon.invalid");
        // A launch link carrying a customer c hides the pass phrase field; with overwrite=true the
        // customer is resolved through the redirection service and its URL replaces the saved
        // .invalid one.
        ActivityLogin linked = Robolectric.buildActivity(ActivityLogin.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://launch.app.example/?c=C-1001&overwrite=true"))).setup().get();
        assertEquals(View.GONE, linked.findViewById(R.id.edtPassPhrase).getVisibility());
        login(linked, "jdoe", "secret1", "acme", "");
        assertEquals(42, waitForContainer(linked).getInternalId());
        assertEquals(server.getBaseUrl(), prefs.getAuthUrl());

        // signed off, overwrite=false keeps the saved authentication URL, whatever the customer
        VelririaApplication.setSetting("userid", "");
        // Redirection would reject the unknown customer, so reaching the container shows
        // overwrite=false signs on at the URL the first login saved.
        ActivityLogin kept = Robolectric.buildActivity(ActivityLogin.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://launch.app.example/?c=unknown&overwrite=false"))).setup().get();
        login(kept, "jdoe", "secret1", "acme", "");
        assertEquals(42, waitForContainer(kept).getInternalId());
    }

    @Test
    public void missingInputShowsItsOwnMessage() throws Exception {
        ActivityLogin activity = start();
        login(activity, "jdoe", "secret1", "", "");
        // Each call leaves exactly one field empty and expects that field's own message; the reset
        // between calls keeps the previous dialog from satisfying the next wait.
        assertEquals(app.getString(R.string.login_group_missing), waitForDialogMessage());
        ShadowAlertDialog.reset();
        login(activity, "", "secret1", "acme", "");
        assertEquals(app.getString(R.string.login_user_name_missing), waitForDialogMessage());
        ShadowAlertDialog.reset();
        login(activity, "jdoe", "", "acme", "");
        assertEquals(app.getString(R.string.login_password_missing), waitForDialogMessage());
    }

    @Test
    public void refusalsShowTheirMessages() throws Exception {
        ActivityLogin activity = start();
        login(activity, "jdoe", "wrong", "acme", "");
        // A wrong password is refused by sign-on; a group with a pass phrase goes to redirection,
        // which answers that it does not know the customer.
        assertEquals(app.getString(R.string.authentication_error_InvalidCredentials), waitForDialogMessage());

        ShadowAlertDialog.reset();
        login(activity, "jdoe", "secret1", "initech", "initech-phrase");
        assertEquals(app.getString(R.string.authredirection_error_CustomerUnknown), waitForDialogMessage());
    }

    @Test
    public void wipeDeviceRefusalWipesTheDatabase() throws Exception {
        ContentValues row = new ContentValues();
        row.put("Id", "m1");
        row.put("Subject", "kept until wiped");
        // A row written straight into Messages must be gone after the refusal for user wiped,
        // whose dialog mentions the deleted data.
        DatabaseHelper.getInstance().getDatabase().replaceOrThrow("Messages", null, row);

        ActivityLogin activity = start();
        login(activity, "wiped", "secret3", "acme", "");

        assertTrue(waitForDialogMessage().contains("data deleted"));
        try (Cursor cursor = DatabaseHelper.getInstance().getDatabase().rawQuery("SELECT * FROM Messages", null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void offlineAttemptsStopAtTheMaximum() throws Exception {
        // With at most one offline attempt and no active network, the first login uses up the
        // allowance and the second must be refused; the reset keeps the first attempt's dialog
        // from satisfying the wait.
        VelririaApplication.setSetting("maxOfflineLogonAttempts", "1");
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityLogin activity = start();
        login(activity, "jdoe", "secret1", "acme", "");
        ShadowAlertDialog.reset();
        login(activity, "jdoe", "secret1", "acme", "");
        assertEquals(app.getString(R.string.login_max_log_on_attempts_reached), waitForDialogMessage());
    }

    @Test
    public void offlineLoginWithCachedCredentials() throws Exception {
        // A profile cached just now is within any age limit, so the matching password must reach
        // the container.
        cacheProfile("secret1", System.currentTimeMillis());
        ActivityLogin activity = start();
        login(activity, "jdoe", "secret1", "acme", "");
        assertEquals("jdoe", waitForContainer(activity).getUserName());
    }

    @Test
    public void cachedCredentialsExpireAfterMaxDaysOffline() throws Exception {
        // A cache ten days old must be refused, and its saved auth URL cleared to null.
        cacheProfile("secret1", System.currentTimeMillis() - 10 * DAY);
        ActivityLogin activity = start();
        login(activity, "jdoe", "secret1", "acme", "");
        assertEquals(app.getString(R.string.login_cached_credentials_expired), waitForDialogMessage());
        assertNull(new Preferences(app).getAuthUrl());
    }

    @Test
    public void cachedCredentialsRefuseAnotherPassword() throws Exception {
        // The hash cached for secret1 must not match another password.
        cacheProfile("secret1", System.currentTimeMillis());
        ActivityLogin activity = start();
        login(activity, "jdoe", "guess", "acme", "");
        assertEquals(app.getString(R.string.login_credentials_invalid), waitForDialogMessage());
    }

    @Test
    public void userInsideMaxDaysLoggedInGoesStraightOn() throws Exception {
        Preferences prefs = new Preferences(app);
        // A minimal profile whose internal id matches the userid setting of 42; with the last
        // login two days back within seven, starting alone must open the container, with no click.
        prefs.saveUserProfile(new UserProfile(new JSONObject().put("userName", "jdoe").put("groupName", "acme")
                .put("internalId", 42).toString()));
        prefs.setMaxDaysLoggedIn("7");
        prefs.setLastDateBetweenLogIn(String.valueOf(System.currentTimeMillis() - 2 * DAY));
        VelririaApplication.setSetting("userid", "42");

        ActivityLogin activity = start();
        assertEquals("jdoe", waitForContainer(activity).getUserName());
    }

    @Test
    public void userPastMaxDaysLoggedInIsSignedOff() throws Exception {
        Preferences prefs = new Preferences(app);
        prefs.setMaxDaysLoggedIn("7");
        // Nine days back is past the seven allowed, so starting signs the user off: userid becomes
        // "" and a logged-out toast is shown.
        prefs.setLastDateBetweenLogIn(String.valueOf(System.currentTimeMillis() - 9 * DAY));
        VelririaApplication.setSetting("userid", "42");

        start();
        assertEquals("", VelririaApplication.getSetting("userid"));
        assertEquals(app.getString(R.string.login_user_logged_out), ShadowToast.getTextOfLatestToast());
    }
}
