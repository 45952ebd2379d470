/*
 * Sends geofence transitions to GeofenceReceiver through the app's own PendingIntent, shaped as
 * Play services' broadcast, and checks the reminders and exit records that follow. setUp grants
 * location and notifications, sets the local hour to 10, launches the app with two named sites and
 * clocks out. Each test then changes the hour, clock state or language before sending. at shifts
 * the default time zone, which tearDown restores.
 */
package com.alvetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Play services' geofence broadcasts to GeofenceReceiver and the reminders they give. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private NotificationManager nm;
    private Page page;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        nm = app.getSystemService(NotificationManager.class);
        at(10);
        page = Page.launch(null);
        page.call("setSites", "{sites:[{id:1,name:'North yard',lat:40.1,lng:-75.2},{id:2,name:'Depot',lat:40.3,lng:-75.3}]}");
        page.call("setClock", "{clockedIn:false}");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Makes the local time some minutes past the given hour, whatever hour the test runs at. */
    private static void at(int hour) {
        long now = System.currentTimeMillis();
        // Takes the UTC hour from epoch millis, then the offset to the wanted hour: at 22 UTC,
        // asking for 10 gives floorMod(-12, 24) = 12.
        int offset = Math.floorMod(hour - (int) (now / 3_600_000L % 24), 24);
        // Offsets past 12 wrap to negative so the zone stays within ±12 hours: at 03 UTC, asking
        // for 20 gives 17, used as -7, which is 20 on the day before.
        if (offset > 12) offset -= 24;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3_600_000, "test"));
    }

    private SharedPreferences prefs() {
        return GeofenceHelper.prefs(app);
    }

    /** Sends what Play services sends to the app's PendingIntent when the phone crosses sites' fences. */
    private static Intent event(int transition, String... siteIds) {
        ArrayList<byte[]> fences = new ArrayList<>();
        for (String id : siteIds) {
            // The site id becomes the fence's request id; the region and expiry are fixed values.
            Geofence g = new Geofence.Builder().setRequestId(id).setCircularRegion(40, -75, 100)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build();
            Parcel p = Parcel.obtain();
            ((SafeParcelable) g).writeToParcel(p, 0);
            fences.add(p.marshall());
            p.recycle();
        }
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
    }

    private void send(Intent fillIn) throws Exception {
        // Fills and sends the PendingIntent the app uses, then idles so the receiver has run
        // before the checks.
        GeofenceHelper.pending(app).send(app, 0, fillIn);
        Page.idle();
    }

    private List<Notification> shown() {
        return shadowOf(nm).getAllNotifications();
    }

    private String title(int i) {
        return shown().get(i).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void arrivalRemindsOncePerSiteAndDayAndTapOpensClock() throws Exception {
        // Entering site 1 at 10 while clocked out must give one reminder whose tap opens
        // MainActivity with the clock action.
        send(event(Geofence.GEOFENCE_TRANSITION_ENTER, "1"));
        assertEquals(1, shown().size());
        Notification n = shown().get(0);
        assertEquals("You're at North yard", title(0));
        assertEquals(GeofenceReceiver.CHANNEL, n.getChannelId());
        assertEquals(R.drawable.ic_stat_clock, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("clock", tap.getStringExtra("hqs_action"));

        nm.cancelAll();
        // On the same day, a second entry to site 1 is silent, while site 2 still reminds.
        send(event(Geofence.GEOFENCE_TRANSITION_ENTER, "1"));
        assertEquals(0, shown().size());
        send(event(Geofence.GEOFENCE_TRANSITION_ENTER, "2"));
        assertEquals("You're at Depot", title(0));
    }

    @Test
    public void arrivalOnlyOffTheClockBetweenFiveAndEight() throws Exception {
        // Entries at 4 and at 20, then at 10 while clocked in, must all stay silent.
        at(4);
        send(event(Geofence.GEOFENCE_TRANSITION_ENTER, "1"));
        at(20);
        send(event(Geofence.GEOFENCE_TRANSITION_ENTER, "1"));
        prefs().edit().putBoolean("clocked_in", true).apply();
        at(10);
        send(event(Geofence.GEOFENCE_TRANSITION_ENTER, "1"));
        assertEquals(0, shown().size());

        prefs().edit().putBoolean("clocked_in", false).putString("lang", "es").apply();
        // At 5, clocked out and with lang es, the reminder shows in Spanish, so 5 is inside the
        // window.
        at(5);
        send(event(Geofence.GEOFENCE_TRANSITION_ENTER, "1"));
        assertEquals("Llegaste a North yard", title(0));
    }

    @Test
    public void leavingRecordsExitAndRemindsWhenClockedInThere() throws Exception {
        // Clocked in on job 1, leaving site 1 gives a reminder and records the exit for status.
        page.call("setClock", "{clockedIn:true,jobId:1}");
        send(event(Geofence.GEOFENCE_TRANSITION_EXIT, "1"));
        assertEquals("You left North yard", title(0));
        JSONObject status = page.call("status", "{}").getJSONObject("data");
        assertEquals("1", status.getString("lastExitSite"));
        assertEquals("North yard", status.getString("lastExitName"));
        assertTrue(status.getLong("lastExitAt") > 0);

        nm.cancelAll();
        // Leaving site 2 while on job 1 records the exit but shows nothing, and so does leaving
        // site 1 once clocked out.
        send(event(Geofence.GEOFENCE_TRANSITION_EXIT, "2"));
        assertEquals("Depot", prefs().getString("last_exit_name", null));
        prefs().edit().putBoolean("clocked_in", false).apply();
        send(event(Geofence.GEOFENCE_TRANSITION_EXIT, "1"));
        assertEquals(0, shown().size());
    }

    @Test
    public void errorOrOtherIntentDoesNothing() throws Exception {
        // An event with a Play services error code and an intent without geofence extras must both
        // be ignored.
        send(event(Geofence.GEOFENCE_TRANSITION_EXIT, "1").putExtra("gms_error_code", 1000));
        send(new Intent());
        assertEquals(0, shown().size());
        assertFalse(prefs().contains("last_exit_site"));
    }
}
