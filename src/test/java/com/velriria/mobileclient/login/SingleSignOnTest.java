/*
 * Drives the single sign-on login end to end through the AppAuth activities. An OpenID provider
 * and a sign-in server run on the host, and a browser package is registered in the package
 * manager. Setup points every group that has OAuth settings at the provider's discovery document,
 * and points the app's authentication URLs at the sign-in server. signInAtProvider plays the
 * browser's part: it fetches the authorization URL itself, feeds the provider's redirect to the
 * redirect receiver and returns the login screen that AppAuth reopens, which then starts the
 * container carrying the logged-in user. Both servers are stopped after each test.
 */
package com.velriria.mobileclient.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.velriria.mobileclient.ActivityLogin;
import com.velriria.mobileclient.ActivityVelririaGap;
import com.velriria.mobileclient.R;
import com.velriria.mobileclient.TestSupport;
import com.velriria.mobileclient.VelririaApplication;
import com.velriria.mobileclient.authentication.UserProfile;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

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

import standins.OpenIdServer;
import standins.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class SingleSignOnTest {

    private Application app;
    private OpenIdServer openId;
    private SignInServer signIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The provider issues tokens whose claims carry the unique_name that the tests later
        // expect as the logged-in user name.
        openId = new OpenIdServer("target/openid-standin.p12", "changeit",
                new JSONObject().put("unique_name", "jane.sso").put("name", "Jane"));
        // The group directory is read from a file in the project and edited in memory before the
        // sign-in server receives it as a string.
        JSONObject directory = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standins/signin-users.json"))));
        JSONArray groups = directory.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            // Only groups with an oAuthSettings object are touched; their discovery_uri is set to
            // the address of the provider started above, and the other groups pass through
            // unchanged.
            JSONObject settings = groups.getJSONObject(i).optJSONObject("oAuthSettings");
            if (settings != null) {
                settings.put("discovery_uri", openId.getDiscoveryUri());
            }
        }
        signIn = new SignInServer(directory.toString());
        // All three authentication URL settings point at the sign-in server, so the login screen
        // reaches it whichever of them it reads.
        Map<String, String> settings = new HashMap<>();
        settings.put("authenticationserviceurl", signIn.getBaseUrl());
        settings.put("authredirectionserviceurl", signIn.getBaseUrl());
        settings.put("authredirectionserviceurl_lollipop", signIn.getBaseUrl());
        TestSupport.useExternalSettings(settings);
        // freshStart runs after the external settings are in place, and the browser is installed
        // last, before any test opens the login screen.
        TestSupport.freshStart();
        installBrowser();
    }

    @After
    public void tearDown() {
        openId.stop();
        signIn.stop();
    }

    /** The browser is the host's part: one that views http and https links. */
    private void installBrowser() {
        // AppAuth opens the authorization request in a browser, which it finds among packages that
        // resolve a browsable VIEW of http or https links; without this package there is nothing
        // to open the request in.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        // The package is given a signature so that code reading the browser package's signatures
        // finds one.
        browser.signatures = new Signature[]{new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(browser);
        ComponentName main = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, view);
    }

    /** Signs in at the provider as the browser would and returns the login screen the redirect opens. */
    private ActivityLogin signInAtProvider(ActivityLogin login) throws Exception {
        // The login screen first starts AppAuth's management activity; building it with setup lets
        // it fire the authorization intent, which must target the installed browser.
        Intent management = TestSupport.waitForStarted(login, AuthorizationManagementActivity.class);
        ActivityController<AuthorizationManagementActivity> flow = Robolectric.buildActivity(AuthorizationManagementActivity.class, management).setup();
        Intent authorization = shadowOf(flow.get()).getNextStartedActivity();
        assertEquals("com.example.browser", authorization.getPackage());

        // The test acts as the browser. It opens the authorization URL over HTTP with redirects
        // turned off, so the provider's 302 can be read. Its Location then points at the app's
        // redirect URI rather than at a page to load.
        HttpURLConnection browser = (HttpURLConnection) new URL(authorization.getDataString()).openConnection();
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")));
        // The redirect receiver forwards the response to the management activity. Pausing it,
        // handing it the forwarded intent and resuming it mirrors how the system brings it back,
        // after which it starts the completion intent for ActivityLogin.
        Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class, redirect).setup().get();

        flow.pause().newIntent(shadowOf(receiver).getNextStartedActivity()).resume();
        Intent completed = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), completed.getComponent().getClassName());
        // Building ActivityLogin from the completion intent lets it act on the finished
        // authorization.
        return Robolectric.buildActivity(ActivityLogin.class, completed).setup().get();
    }

    private static UserProfile waitForContainer(ActivityLogin login) throws Exception {
        // Waits until the login screen starts the container and reads the user from its
        // loggedInUser extra.
        return new UserProfile(TestSupport.waitForStarted(login, ActivityVelririaGap.class).getStringExtra("loggedInUser"));
    }

    @Test
    public void passPhraseOfASingleSignOnGroupLogsInAsTheMappedUser() throws Exception {
        // The group and pass phrase entered here belong to a group with OAuth settings, so the
        // login click leads on to the provider's flow.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.edtUserGroup)).setText("initrode");
        ((EditText) login.findViewById(R.id.edtPassPhrase)).setText("initrode-phrase");
        login.findViewById(R.id.btnLogin).performClick();

        UserProfile user = waitForContainer(signInAtProvider(login));
        // The user name matches the unique_name claim given to the provider. The internal id shows
        // up both on the profile and as the userid setting, and hasSSO is set.
        assertEquals("jane.sso", user.getUserName());
        assertEquals(88, user.getInternalId());
        assertEquals("88", VelririaApplication.getSetting("userid"));
        assertEquals("mobile-client", VelririaApplication.getSetting("client_id"));
        assertTrue(VelririaApplication.getSettingBoolean("hasSSO"));
    }

    @Test
    public void signedOffSingleSignOnUserLogsInAgainWithTheGroupOnly() throws Exception {
        // Reuses the first test to reach a completed single sign-on before signing off.
        passPhraseOfASingleSignOnGroupLogsInAsTheMappedUser();
        VelririaApplication.clearRuntimeSettings();
        // client_id must survive clearing the runtime settings.
        assertEquals("mobile-client", VelririaApplication.getSetting("client_id"));
        VelririaApplication.setSetting("hasSSO_SignedOff", true);
        // signing off keeps the provider's configuration and drops the tokens
        AuthStateManager states = AuthStateManager.getInstance(app);
        // The new AuthState keeps only the stored service configuration, so a later login still
        // knows the provider but has no tokens to reuse.
        states.replace(new AuthState(states.getCurrent().getAuthorizationServiceConfiguration()));

        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // With the signed-off flag set, the login screen hides the user name and password fields
        // and asks only for the group.
        assertEquals(View.GONE, login.findViewById(R.id.edtUserName).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.edtPassword).getVisibility());
        ((EditText) login.findViewById(R.id.edtUserGroup)).setText("initrode");
        login.findViewById(R.id.btnLogin).performClick();

        // Entering just the group leads through the provider again to the same user, and the
        // completed login clears the signed-off flag.
        assertEquals("jane.sso", waitForContainer(signInAtProvider(login)).getUserName());
        assertFalse(VelririaApplication.getSettingBoolean("hasSSO_SignedOff"));
    }
}
