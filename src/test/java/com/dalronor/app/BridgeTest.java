package com.dalronor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and calls its plugins the way the page does, through androidBridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.ShadowServiceWorkerController.class)
public abstract class BridgeTest {

    /** Robolectric has no WebView provider, so the bridge gets a controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    protected MainActivity activity;
    protected WebView webView;
    /**
     * Counts every call in a test from 1, so tests name answers by position: "2" is the second
     * call.
     */
    private int callbackId;

    @Before
    public void startApp() {
        // Robolectric reports no current WebView package unless one is set, and Capacitor reads
        // that package's version when the bridge starts.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Runs the plugin thread and the main looper until both are idle. */
    protected static void idle() {
        // One pass can leave work that one looper posted to another, as when the plugin thread
        // answers on the main looper. Three rounds cover these hand-offs.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Posts one call as the page does; returns Capacitor's answer, or null while the call is pending. */
    protected JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        // Pre-increment, so the first id is "1".
        String id = String.valueOf(++callbackId);
        // Same shape as the message the page posts to androidBridge.
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", pluginId).put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // The plugin answers on its own thread, so the answer is read only after idling.
        idle();
        return answer(id);
    }

    /** The answer to callback id, if it is the last script that Capacitor evaluated. */
    protected JSONObject answer(String id) throws Exception {
        // Only the last evaluated script is examined. An answer followed by any other script reads
        // as null.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js == null || !js.startsWith("window.Capacitor.fromNative(")) return null;
        // Strips the call around the JSON, e.g. window.Capacitor.fromNative({...}) gives {...}.
        JSONObject data = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        // An answer for another id reads as null, just like a pending call.
        return id.equals(data.optString("callbackId")) ? data : null;
    }

    /** The error message of a rejected answer. */
    protected static String error(JSONObject answer) throws Exception {
        // Throws if the answer has no error, i.e. it was resolved.
        return answer.getJSONObject("error").getString("message");
    }
}
