package com.alvetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the site's page: launches MainActivity, posts plug-in calls to the
 * bridge as Capacitor's JavaScript does and reads the answers sent back.
 */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private int callbacks;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Launches the app on a device whose WebView is a current Chrome one. */
    static Page launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    ShadowWebView webView() {
        return shadowOf(activity.getBridge().getWebView());
    }

    String loadedUrl() {
        idle();
        return webView().getLastLoadedUrl();
    }

    /** Posts Capacitor.Plugins.HqsGeofence.method(options) and returns the message sent back. */
    JSONObject call(String method, String options) throws Exception {
        JSObject msg = new JSObject();
        msg.put("type", "message");
        msg.put("callbackId", String.valueOf(++callbacks));
        msg.put("pluginId", "HqsGeofence");
        msg.put("methodName", method);
        msg.put("options", new JSObject(options));
        ((MessageHandler) webView().getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        return answer();
    }

    /** The last answer the bridge sent to the page, null before the first. */
    JSONObject answer() throws Exception {
        idle();
        String js = webView().getLastEvaluatedJavascript();
        if (js == null || !js.startsWith("window.Capacitor.fromNative(")) return null;
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
