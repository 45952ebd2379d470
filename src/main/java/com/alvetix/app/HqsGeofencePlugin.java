/*
 * Exposes geofencing and permission control to the web page through Capacitor. Methods that change
 * state write to the same preferences file the receiver reads, then call GeofenceHelper.register,
 * which removes every fence and re-adds them from the cached site list. Nearly every method
 * resolves with the statusObj snapshot, so the page always gets fresh permission and site state
 * back. Permission requests go through the declared aliases and return in afterPerm, which
 * re-registers the same way.
 */
package com.alvetix.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JS ↔ native bridge for permissions, geofencing, and the clock page.
 *
 * Plugin permissions via @Permission aliases (location / background /
 * notifications). Status is read-only and safe to poll.
 */
@CapacitorPlugin(
        name = "HqsGeofence",
        permissions = {
                @Permission(alias = "location", strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION }),
                @Permission(alias = "background", strings = {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION }),
                @Permission(alias = "notifications", strings = {
                        Manifest.permission.POST_NOTIFICATIONS })
        })
public class HqsGeofencePlugin extends Plugin {

    private Context ctx() { return getContext(); }

    // Builds the snapshot purely from permission checks and stored preferences; nothing is
    // changed.
    private JSObject statusObj() {
        Context c = ctx();
        SharedPreferences p = GeofenceHelper.prefs(c);
        JSObject o = new JSObject();
        o.put("native", true);
        o.put("fine", GeofenceHelper.hasFine(c));
        o.put("background", GeofenceHelper.hasBackground(c));
        o.put("notifications", NotificationManagerCompat.from(c).areNotificationsEnabled());
        o.put("enabled", p.getBoolean("enabled", true));
        try {
            JSONArray sites = new JSONArray(p.getString("sites", "[]"));
            // Counts cached sites, not registered fences; register can add fewer or none when
            // permissions are missing.
            o.put("sites", sites.length());
        } catch (Exception e) {
            o.put("sites", 0);
        }
        // Null until the receiver records a first exit.
        o.put("lastExitSite", p.getString("last_exit_site", null));
        o.put("lastExitName", p.getString("last_exit_name", null));
        o.put("lastExitAt", p.getLong("last_exit_at", 0));
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The cast keeps only the low 32 bits of the long version code.
                o.put("versionCode", (int) pi.getLongVersionCode());
            } else {
                o.put("versionCode", pi.versionCode);
            }
            o.put("versionName", pi.versionName);
        } catch (Exception e) {
            // On failure versionName is left out of the result.
            o.put("versionCode", 0);
        }
        o.put("googleAuth", true);
        return o;
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(statusObj());
    }

    /**
     * Open a sign-in URL in a Chrome Custom Tab.
     */
    @PluginMethod
    public void openAuth(PluginCall call) {
        String url = call.getString("url");
        // Only https URLs pass; any other scheme or a missing url rejects the call.
        if (url == null || !url.startsWith("https://")) {
            call.reject("bad url");
            return;
        }
        // Custom tabs are launched from the UI thread; the call resolves after the attempt whether
        // or not any browser opened.
        getActivity().runOnUiThread(() -> {
            try {
                new CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .build()
                        .launchUrl(getActivity(), Uri.parse(url));
            } catch (Exception e) {
                // No Custom Tabs provider — fall back to the default browser.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getActivity().startActivity(i);
                } catch (Exception ignore) {}
            }
            call.resolve();
        });
    }

    /** Open a URL in the device's default browser. */
    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url");
        if (url == null || !url.startsWith("https://")) { call.reject("bad url"); return; }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is required because the plugin starts the activity from a context rather
            // than from the activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("no browser");
        }
    }

    @PluginMethod
    public void requestForeground(PluginCall call) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            call.resolve(statusObj());
        } else {
            // The string names the @PermissionCallback method below; it must match afterPerm
            // exactly.
            requestPermissionForAlias("location", call, "afterPerm");
        }
    }

    @PluginMethod
    public void requestBackground(PluginCall call) {
        // Below Android Q there is no separate background permission, so fences are registered
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            GeofenceHelper.register(ctx());
            call.resolve(statusObj());
            return;
        }
        if (getPermissionState("background") == PermissionState.GRANTED) {
            GeofenceHelper.register(ctx());
            call.resolve(statusObj());
        } else {
            requestPermissionForAlias("background", call, "afterPerm");
        }
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // Below Android 13 notifications need no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("notifications") == PermissionState.GRANTED) {
            call.resolve(statusObj());
        } else {
            requestPermissionForAlias("notifications", call, "afterPerm");
        }
    }

    @PermissionCallback
    private void afterPerm(PluginCall call) {
        // Runs whether the user granted or denied; register rechecks permissions itself and
        // registers nothing when they are missing.
        GeofenceHelper.register(ctx());
        call.resolve(statusObj());
    }

    /** Cache the tracked-site list locally and (re)register the fences. */
    @PluginMethod
    public void setSites(PluginCall call) {
        // An empty or absent list caches [] and so removes all fences.
        JSArray sites = call.getArray("sites", new JSArray());
        JSONArray cleaned = new JSONArray();
        try {
            // The cap counts input entries, skipped ones included: with 60 entries whose first 10
            // lack coordinates, only entries 10 to 49 are kept, giving 40 sites.
            for (int i = 0; i < sites.length() && i < GeofenceHelper.MAX_SITES; i++) {
                JSONObject s = sites.getJSONObject(i);
                if (!s.has("lat") || s.isNull("lat") || !s.has("lng") || s.isNull("lng")) continue;
                JSONObject out = new JSONObject();
                // A missing or non-numeric id throws, rejecting the whole call and leaving the
                // cached list unchanged.
                out.put("id", s.getLong("id"));
                out.put("name", s.optString("name", "Job site"));
                out.put("lat", s.getDouble("lat"));
                out.put("lng", s.getDouble("lng"));
                // Default radius matches the 300 ft fallback used in register.
                out.put("radius_ft", s.optDouble("radius_ft", 300));
                cleaned.put(out);
            }
        } catch (Exception e) {
            call.reject("bad_sites");
            return;
        }
        // apply updates the in-memory preferences at once, so register on the next line reads the
        // new list.
        GeofenceHelper.prefs(ctx()).edit().putString("sites", cleaned.toString()).apply();
        int n = GeofenceHelper.register(ctx());
        JSObject r = statusObj();
        r.put("registered", n);
        call.resolve(r);
    }

    /** Keep the native side in sync with the clock state (for exit reminders). */
    @PluginMethod
    public void setClock(PluginCall call) {
        Boolean clockedIn = call.getBoolean("clockedIn", false);
        // org.json's isNull is also true when the key is absent, so a missing jobId stores an
        // empty string that no fence id equals.
        Long jobId = call.getData().isNull("jobId") ? null : call.getData().optLong("jobId");
        String lang = call.getString("lang", "en");
        GeofenceHelper.prefs(ctx()).edit()
                .putBoolean("clocked_in", clockedIn != null && clockedIn)
                .putString("clock_job", jobId == null ? "" : String.valueOf(jobId))
                .putString("lang", lang)
                .apply();
        call.resolve(statusObj());
    }

    /** Worker opt-out/in. Off removes all fences; on re-registers from cache. */
    @PluginMethod
    public void setEnabled(PluginCall call) {
        // A null value counts as off; an absent key defaults to on.
        boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        GeofenceHelper.prefs(ctx()).edit().putBoolean("enabled", on).apply();
        // When off, register still removes all fences before returning 0.
        GeofenceHelper.register(ctx());
        call.resolve(statusObj());
    }

    /** Poll-and-clear the pending notification action (e.g. "clock"). */
    @PluginMethod
    public void consumeAction(PluginCall call) {
        SharedPreferences p = GeofenceHelper.prefs(ctx());
        // Read-then-remove, so the action is delivered once; null means nothing is pending.
        String a = p.getString("pending_action", null);
        p.edit().remove("pending_action").apply();
        JSObject r = new JSObject();
        r.put("action", a);
        call.resolve(r);
    }
}
