/*
 * Checks that sign-on profiles survive parsing and the offline rules for cached credentials. The
 * client is built with a local address on port 1, and only its cached-credential checks are
 * called. daysAgo supplies the moment a hash was made or a login last succeeded, shifted back by
 * whole days from now.
 */
package com.velriria.mobileclient.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationRulesTest {

    /**
     * Calendar.add on DAY_OF_MONTH rolls into earlier months and years, so daysAgo(40) still lands
     * 40 days back.
     */
    private static Calendar daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar;
    }

    /**
     * maxDaysOffline is the window that both cached-credential checks apply; the third argument is
     * passed as null.
     */
    private static AuthenticationClient client(int maxDaysOffline) {
        return new AuthenticationClient("http://127.0.0.1:1/signOn", maxDaysOffline, null);
    }

    @Test
    public void profileFieldsOfSignOnSurviveTheRoundTrip() throws Exception {
        JSONObject signOn = new JSONObject().put("userName", "jdoe").put("groupName", "acme").put("key", "k-1")
                .put("internalId", 42).put("urlToFileProvider", "https://files.service.example/a")
                .put("fileProviderUrl", "https://files.service.example/b").put("maxDaysLoggedIn", "7")
                .put("appConfigVersionNumber", "3").put("timeToLive", "2030-01-31").put("authType", "2")
                .put("oAuthSettings", JSONObject.NULL).put("verified", "true");

        // Parses the sign-on JSON, writes it back out and parses it again, so any field that
        // toJSONObject drops or renames fails here. urlToFileProvider is read back through
        // getApplicationUrl.
        UserProfile copy = new UserProfile(new UserProfile(signOn.toString()).toJSONObject().toString());

        assertEquals("k-1", copy.getKey());
        assertEquals(42, copy.getInternalId());
        assertEquals("https://files.service.example/a", copy.getApplicationUrl());
        assertEquals("https://files.service.example/b", copy.getFileProviderUrl());
        assertEquals("7", copy.getMaxDaysLoggedIn());
        assertEquals("3", copy.getAppConfigVersionNumber());
        // Compared as a formatted date because getTimeToLive returns a date, not the input string.
        assertEquals("2030-01-31", new SimpleDateFormat("yyyy-MM-dd").format(copy.getTimeToLive()));
        assertEquals("2", copy.getAuthType());
        // A JSON null for oAuthSettings comes back as a Java null.
        assertNull(copy.getOAuthSettings());
        assertEquals("true", copy.getVerified());
    }

    @Test
    public void cachedHashIsValidInsideTheOfflineWindowOnly() {
        // With a 3-day window, a hash made 3 days ago is accepted and one made 4 days ago is not,
        // so the boundary day counts as inside the window.
        AuthenticationClient client = client(3);
        String threeDaysOld = AuthenticationClient.hashCachedCredentials("jdoe", "pw", "acme", daysAgo(3));
        String fourDaysOld = AuthenticationClient.hashCachedCredentials("jdoe", "pw", "acme", daysAgo(4));

        assertTrue(client.areCachedCredentialsValid(threeDaysOld, "jdoe", "pw", "acme"));
        assertFalse(client.areCachedCredentialsValid(fourDaysOld, "jdoe", "pw", "acme"));
        // A different password gives a different hash, so the check fails even inside the window.
        assertFalse(client.areCachedCredentialsValid(threeDaysOld, "jdoe", "other", "acme"));
        // A zero-day window rejects even the 3-day-old hash.
        assertFalse(client(0).areCachedCredentialsValid(threeDaysOld, "jdoe", "pw", "acme"));
    }

    @Test
    public void cachedLoginExpiresAfterMaxDaysOffline() {
        // The same window decides expiry: with 5 days allowed, 4 days old is still valid and 6
        // days old has expired; exactly 5 is not tested.
        assertFalse(client(5).areCachedCredentialsExpired(daysAgo(4)));
        assertTrue(client(5).areCachedCredentialsExpired(daysAgo(6)));
    }
}
