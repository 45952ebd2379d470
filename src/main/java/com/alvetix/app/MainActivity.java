package com.alvetix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(HqsGeofencePlugin.class);
        super.onCreate(savedInstanceState);
        stash(getIntent());
        authReturn(getIntent());
    }

    /** Notification tapped while the app was already open — react right away. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        stash(intent);
        if (authReturn(intent)) return; // page loads on the web view
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(
                    "window.hqsNativeAction && window.hqsNativeAction()", null));
        }
    }

    /** Remember a clock action so the page can pick it up. */
    private void stash(Intent intent) {
        if (intent != null && "clock".equals(intent.getStringExtra("hqs_action"))) {
            GeofenceHelper.prefs(this).edit().putString("pending_action", "clock").apply();
        }
    }

    /** A return via the app's scheme (com.alvetix.app://auth?...) is turned
     *  into a site URL carrying the same query and fragment, which is loaded
     *  into the web view. */
    private boolean authReturn(Intent intent) {
        if (intent == null || intent.getData() == null) return false;
        Uri data = intent.getData();
        if (!"com.alvetix.app".equals(data.getScheme())
                || !"auth".equals(data.getHost())) return false;
        String encodedFragment = data.getEncodedFragment();
        String encodedQuery = data.getEncodedQuery();
        String siteUrl = "https://jobsite.example/"
                + (encodedQuery != null ? ("?" + encodedQuery) : "")
                + (encodedFragment != null ? ("#" + encodedFragment) : "");
        intent.setData(null); // consume so it isn't re-processed
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().post(() -> bridge.getWebView().loadUrl(siteUrl));
        }
        return true;
    }
}
