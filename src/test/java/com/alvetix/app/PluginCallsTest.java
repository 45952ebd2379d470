/*
 * Drives MainActivity through Page: each test launches the app, posts plug-in calls and then
 * checks the answer, the started intent, the permission request or the stored preferences. The
 * data and error helpers unwrap an answer that must succeed or must fail, and answer plays the
 * user's reply to a permission dialog. Location grants are made on Robolectric's application, and
 * each result is expected to follow them.
 */
package com.alvetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** MainActivity's intents and the page's calls through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginCallsTest {

    /**
     * Holds a complete site, one without coordinates and one without a name; the tests expect the
     * second to be dropped and the third to be named Job site. org.json's lenient parser accepts
     * the unquoted keys and single quotes.
     */
    private static final String SITES = "{sites:[{id:1,name:'North yard',lat:40.1,lng:-75.2,radius_ft:500},"
            + "{id:2,name:'No coords'},{id:3,lat:40.3,lng:-75.3}]}";

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return GeofenceHelper.prefs(app);
    }

    /**
     * Grants all three location permissions; registerNeedsLocationPermissionAndEnabled shows that
     * fine location alone registers nothing.
     */
    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * Fails with the whole answer as the message unless success is true, then returns its data
     * object, or null when there is none.
     */
    private static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * The auth deep link's query and fragment must reach the site root exactly as sent, so a%20b
     * stays encoded.
     */
    @Test
    public void signInReturnLoadsSiteWithSameQueryAndFragment() {
        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("com.alvetix.app://auth?code=a%20b&state=9#token=x"));
        Page page = Page.launch(in);
        assertEquals("https://jobsite.example/?code=a%20b&state=9#token=x", page.loadedUrl());
        // The launch intent's data is expected to be cleared once it has been handled.
        assertNull(page.activity.getIntent().getData());

        // A later auth link reloads the site with its query, but a link with another host is
        // ignored and the page stays on code=2.
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.alvetix.app://auth?code=2")));
        assertEquals("https://jobsite.example/?code=2", page.loadedUrl());
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.alvetix.app://other?code=3")));
        assertEquals("https://jobsite.example/?code=2", page.loadedUrl());
    }

    @Test
    public void reminderTapStashesActionUntilConsumed() throws Exception {
        // consumeAction must hand out the tapped action once, then answer without an action key.
        Page page = Page.launch(new Intent().putExtra("hqs_action", "clock"));
        assertEquals("clock", data(page.call("consumeAction", "{}")).getString("action"));
        assertFalse(data(page.call("consumeAction", "{}")).has("action"));

        // A tap while the app is running must both call the page's hook and stash the action in
        // preferences; the && skips the call when the hook is undefined.
        page.controller.newIntent(new Intent().putExtra("hqs_action", "clock"));
        // Drains the loopers so that posted work has run before the last script is read.
        Page.idle();
        assertEquals("window.hqsNativeAction && window.hqsNativeAction()",
                page.webView().getLastEvaluatedJavascript());
        assertEquals("clock", prefs().getString("pending_action", null));
    }

    @Test
    public void statusReportsPermissionsSitesAndVersion() throws Exception {
        // Exit data is seeded before launch; with no grants and no sites, status must show fine as
        // false and zero sites, while enabled defaults to true.
        prefs().edit().putString("last_exit_site", "7").putLong("last_exit_at", 5).apply();
        JSONObject s = data(Page.launch(null).call("status", "{}"));
        assertTrue(s.getBoolean("native"));
        assertFalse(s.getBoolean("fine"));
        assertTrue(s.getBoolean("enabled"));
        assertEquals(0, s.getInt("sites"));
        assertEquals("7", s.getString("lastExitSite"));
        assertEquals(5, s.getLong("lastExitAt"));
        assertEquals("1.0", s.getString("versionName"));
    }

    @Test
    public void openAuthUsesCustomTabForHttpsOnly() throws Exception {
        Page page = Page.launch(null);
        data(page.call("openAuth", "{url:'https://login.example/a'}"));
        Intent tab = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://login.example/a"), tab.getData());
        // The customtabs session extra shows that the https URL went to a Custom Tab; plain http
        // is refused.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals("bad url", error(page.call("openAuth", "{url:'http://login.example/a'}")));
    }

    @Test
    public void openExternalStartsBrowserOrRejects() throws Exception {
        Page page = Page.launch(null);
        data(page.call("openExternal", "{url:'https://help.example/'}"));
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://help.example/", view.getDataString());
        assertEquals("bad url", error(page.call("openExternal", "{}")));

        // With checkActivities on, Robolectric's startActivity throws when nothing resolves the
        // intent, which stands in for a phone without a browser.
        shadowOf(app).checkActivities(true);
        assertEquals("no browser", error(page.call("openExternal", "{url:'https://help.example/'}")));
    }

    /** Answers the permission request that the last call made, as the user would. */
    private static void answer(Page page, boolean grant) {
        PermissionsRequest req = shadowOf(page.activity).getLastRequestedPermission();
        int[] results = new int[req.requestedPermissions.length];
        // Every requested permission gets the same result, so partial grants are not exercised
        // here.
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // On a grant, the shadow is updated before the callback, so any check made inside the
        // callback already sees the permissions.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        page.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
    }

    @Test
    public void requestForegroundAsksThenRegistersFences() throws Exception {
        Page page = Page.launch(null);
        data(page.call("setSites", SITES));
        // No answer is sent while the dialog is open, so the return value of call is ignored here.
        page.call("requestForeground", "{}");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(page, true);
        JSONObject s = data(page.answer());
        // answer rereads the last script, so this second read confirms that the answer belongs to
        // requestForeground.
        assertEquals("requestForeground", page.answer().getString("methodName"));
        assertTrue(s.getBoolean("fine"));
        assertTrue(data(page.call("requestForeground", "{}")).getBoolean("fine"));
    }

    @Test
    public void requestBackgroundAsksForBackgroundAlias() throws Exception {
        // Fine location is granted before launch, so background location is the first permission
        // requested.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Page page = Page.launch(null);
        page.call("requestBackground", "{}");
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(page, true);
        assertTrue(data(page.answer()).getBoolean("background"));
        assertTrue(data(page.call("requestBackground", "{}")).getBoolean("background"));
    }

    @Test
    public void requestNotificationsAsksOnTiramisuAndLater() throws Exception {
        Page page = Page.launch(null);
        page.call("requestNotifications", "{}");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Denying notifications must still end the call with success.
        answer(page, false);
        assertEquals("requestNotifications", page.answer().getString("methodName"));
        assertTrue(page.answer().getBoolean("success"));
    }

    @Test
    public void setSitesCachesCleanedSitesAndRegistersFences() throws Exception {
        grantLocation();
        Page page = Page.launch(null);
        // Only the two sites with coordinates are cached and registered.
        JSONObject r = data(page.call("setSites", SITES));
        assertEquals(2, r.getInt("registered"));
        assertEquals(2, r.getInt("sites"));
        assertEquals("North yard", GeofenceHelper.siteName(app, "1"));
        assertEquals("Job site", GeofenceHelper.siteName(app, "3"));
        // A list whose only site has a non-numeric id is refused as bad_sites.
        assertEquals("bad_sites", error(page.call("setSites", "{sites:[{id:'x',lat:1,lng:2}]}")));
    }

    @Test
    public void setSitesKeepsAtMostFiftySites() throws Exception {
        grantLocation();
        StringBuilder sites = new StringBuilder("{sites:[");
        for (int i = 0; i < 60; i++) sites.append("{id:").append(i).append(",lat:40,lng:-75},");
        JSONObject r = data(Page.launch(null).call("setSites", sites.append("]}").toString()));
        // Sixty valid sites go in, and fifty are cached and fifty registered.
        assertEquals(50, r.getInt("sites"));
        assertEquals(50, r.getInt("registered"));
    }

    @Test
    public void registerNeedsLocationPermissionAndEnabled() throws Exception {
        Page page = Page.launch(null);
        assertEquals(0, data(page.call("setSites", SITES)).getInt("registered"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location alone still registers nothing.
        assertEquals(0, data(page.call("setSites", SITES)).getInt("registered"));
        grantLocation();
        // With full grants, the enabled flag alone decides: off gives zero registered, and on
        // again gives both located sites.
        assertFalse(data(page.call("setEnabled", "{enabled:false}")).getBoolean("enabled"));
        assertEquals(0, GeofenceHelper.register(app));
        assertTrue(data(page.call("setEnabled", "{enabled:true}")).getBoolean("enabled"));
        assertEquals(2, GeofenceHelper.register(app));
    }

    @Test
    public void setClockStoresStateForReminders() throws Exception {
        // jobId is sent as a number but stored as the string 42.
        Page.launch(null).call("setClock", "{clockedIn:true,jobId:42,lang:'es'}");
        assertTrue(prefs().getBoolean("clocked_in", false));
        assertEquals("42", prefs().getString("clock_job", null));
        assertEquals("es", prefs().getString("lang", null));
    }
}
