package com.weldeno;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The WebView provider's part, which Robolectric lacks: scripts are recorded for the test to read
 * and answer, visual state callbacks wait until the test fires them, and a WebView package is
 * installed.
 */
@Implements(WebView.class)
public class WebViewHost extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();
    static final List<Runnable> framesPending = new ArrayList<>();

    static {
        reset();
    }

    @Resetter
    public static void reset() {
        ShadowWebView.reset();
        scripts.clear();
        framesPending.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        setCurrentWebViewPackage(webViewPackage);
    }

    /** Posts a call to the bridge as the page does and returns the answers evaluated back for it. */
    static List<JSONObject> call(WebView webView, String callbackId, String plugin, String method, String options)
        throws Exception {
        MessageHandler bridge = (MessageHandler) Shadow.<ShadowWebView>extract(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return answers(callbackId);
    }

    /** Runs the main looper until the call's final answer arrives. */
    static List<JSONObject> answers(String callbackId) throws Exception {
        for (long deadline = System.nanoTime() + 60_000_000_000L; System.nanoTime() < deadline; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            List<JSONObject> answers = new ArrayList<>();
            synchronized (scripts) {
                for (String script : scripts) {
                    if (!script.startsWith("window.Capacitor.fromNative(")) continue;
                    JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
                    if (callbackId.equals(answer.getString("callbackId"))) answers.add(answer);
                }
            }
            if (!answers.isEmpty() && !answers.get(answers.size() - 1).getBoolean("save")) return answers;
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(script);
        }
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        framesPending.add(() -> callback.onComplete(requestId));
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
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
}
