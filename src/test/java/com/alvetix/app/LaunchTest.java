/*
 * Launches MainActivity with no intent and checks that the Capacitor bridge holds the HqsGeofence
 * plug-in and that the web view loaded the site's root URL.
 */
package com.alvetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts as MainActivity under Robolectric, its host here. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchRegistersPluginAndLoadsSite() {
        Page page = Page.launch(null);
        Bridge bridge = page.activity.getBridge();
        // Both results are printed before the asserts, so the log shows each one even when the
        // first assert fails.
        System.out.println("HqsGeofence plug-in registered: " + (bridge.getPlugin("HqsGeofence") != null));
        System.out.println("Web view loaded: " + page.loadedUrl());
        assertNotNull(bridge.getPlugin("HqsGeofence"));
        assertEquals("https://jobsite.example", page.loadedUrl());
    }
}
