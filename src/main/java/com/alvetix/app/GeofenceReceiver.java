/*
 * Turns geofence broadcasts from the OS into local notifications, deciding per fence from state
 * that the plugin's setClock and setSites calls left in the shared preferences file (clocked_in,
 * clock_job, lang, sites). It also writes back into that file: a per-site arrival date that limits
 * how often arrival prompts fire, and the last exit, which the plugin's status reports. Each
 * notification carries the extra hqs_action=clock, which MainActivity stores as pending_action for
 * the page to consume.
 */
package com.alvetix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fires when the phone arrives at or leaves a registered job site.
 *
 * ENTER while not clocked in (between 05:00 and 20:00, once per site per day)
 * → "You're at <site>" notification.
 * EXIT while clocked in at that site → "You left <site>" reminder.
 * Taps open the app with the clock action.
 */
public class GeofenceReceiver extends BroadcastReceiver {

    /**
     * Channel id shared by both reminder types; the channel is created on first use in notify.
     */
    static final String CHANNEL = "hqs_clock";

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent ev = GeofencingEvent.fromIntent(intent);
        // Error events or events without fences carry nothing to act on.
        if (ev == null || ev.hasError() || ev.getTriggeringGeofences() == null) return;
        int transition = ev.getGeofenceTransition();

        SharedPreferences p = GeofenceHelper.prefs(context);
        boolean clockedIn = p.getBoolean("clocked_in", false);
        String clockedJob = p.getString("clock_job", "");
        // Falls back to the device language until setClock has stored one; only "es" switches the
        // text to Spanish.
        boolean es = "es".equals(p.getString("lang", Locale.getDefault().getLanguage()));
        // Locale.US keeps the digits stable, so the date string compares equal to the one stored
        // under arrived_<id>.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Device-local hour, so the 05:00–20:00 window follows the phone's time zone.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        // A single event can report several fences, all with the same transition.
        for (Geofence g : ev.getTriggeringGeofences()) {
            String jobId = g.getRequestId();
            String name = GeofenceHelper.siteName(context, jobId);

            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                if (clockedIn || hour < 5 || hour >= 20) continue;
                String seenKey = "arrived_" + jobId;
                if (today.equals(p.getString(seenKey, ""))) continue; // one reminder per site per day
                // The date is stored before notifying, so a failed or blocked notification still
                // counts as today's prompt.
                p.edit().putString(seenKey, today).apply();
                // Java's remainder keeps the sign of hashCode, so the id lands between 1 and 1999;
                // a repeat arrival at the same site reuses the id and replaces the notification.
                notify(context, 1000 + (jobId.hashCode() % 1000),
                        es ? "Llegaste a " + name : "You're at " + name,
                        es ? "Toca para marcar tu entrada." : "Tap to clock in.");
            } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                long now = System.currentTimeMillis();
                // Every exit is recorded, clocked in or not, so the page can read it through
                // status.
                p.edit()
                 .putString("last_exit_site", jobId)
                 .putString("last_exit_name", name)
                 .putLong("last_exit_at", now)
                 .apply();
                // clock_job holds String.valueOf(jobId) and the request id is String.valueOf(id),
                // so the same job compares equal.
                if (clockedIn && jobId.equals(clockedJob)) {
                    notify(context, 2000 + (jobId.hashCode() % 1000),
                            es ? "Saliste de " + name : "You left " + name,
                            es ? "¿Sigues trabajando? Toca para marcar tu salida." : "Still on the clock? Tap to clock out.");
                }
            }
        }
    }

    static void notify(Context c, int id, String title, String text) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating one with an existing id is skipped by the
        // null check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            if (nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "Time clock reminders",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Reminders to clock in when you arrive at a job and to clock out when you leave");
                nm.createNotificationChannel(ch);
            }
        }
        Intent open = new Intent(c, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("hqs_action", "clock");
        // Using the notification id as request code gives each notification its own PendingIntent
        // instead of one shared and overwritten.
        PendingIntent pi = PendingIntent.getActivity(c, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_clock)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            // Posting throws SecurityException when notification permission is missing; the
            // reminder is then dropped.
            NotificationManagerCompat.from(c).notify(id, b.build());
        } catch (SecurityException ignore) {
            // POST_NOTIFICATIONS not granted.
        }
    }
}
