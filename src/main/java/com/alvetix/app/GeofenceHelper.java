package com.alvetix.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native on-device geofencing for the time clock.
 *
 * The phone remembers the tracked job-site radii locally and registers them
 * with the OS geofencing service. On arrival it shows a local “clock in?”
 * notification; on exit while clocked in it shows a “clock out?” reminder.
 * The notifications open the clock page via an intent action.
 */
public class GeofenceHelper {
    static final String PREFS = "hqs_geofence";
    /* Upper bound on registered geofences; sites beyond it are ignored. */
    static final int MAX_SITES = 50;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean hasFine(Context c) {
        return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean hasBackground(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasFine(c);
        }
        return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static PendingIntent pending(Context c) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(c, 4711, new Intent(c, GeofenceReceiver.class), flags);
    }

    /** Rebuild the geofence set from the locally cached site list. */
    static int register(Context c) {
        GeofencingClient client = LocationServices.getGeofencingClient(c);
        client.removeGeofences(pending(c));
        if (!prefs(c).getBoolean("enabled", true)) return 0;
        if (!hasFine(c) || !hasBackground(c)) return 0; // Q+ fences fail without background location

        List<Geofence> list = new ArrayList<>();
        try {
            JSONArray sites = new JSONArray(prefs(c).getString("sites", "[]"));
            for (int i = 0; i < sites.length() && list.size() < MAX_SITES; i++) {
                JSONObject s = sites.getJSONObject(i);
                float radiusMeters = (float) Math.max(100.0, s.optDouble("radius_ft", 300.0) * 0.3048);
                list.add(new Geofence.Builder()
                        .setRequestId(String.valueOf(s.getLong("id")))
                        .setCircularRegion(s.getDouble("lat"), s.getDouble("lng"), radiusMeters)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setNotificationResponsiveness(60000)
                        .build());
            }
        } catch (Exception e) {
            return 0;
        }
        if (list.isEmpty()) return 0;

        GeofencingRequest req = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(list)
                .build();
        try {
            client.addGeofences(req, pending(c));
        } catch (SecurityException e) {
            return 0; // permission vanished between check and call
        }
        return list.size();
    }

    static String siteName(Context c, String id) {
        try {
            JSONArray sites = new JSONArray(prefs(c).getString("sites", "[]"));
            for (int i = 0; i < sites.length(); i++) {
                JSONObject s = sites.getJSONObject(i);
                if (String.valueOf(s.getLong("id")).equals(id)) {
                    return s.optString("name", "the job site");
                }
            }
        } catch (Exception ignore) {}
        return "the job site";
    }
}
