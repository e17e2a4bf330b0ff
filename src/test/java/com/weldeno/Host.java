/*
 * Shadows the app's WebView so tests can talk to the bridge as the page would. post pushes a
 * message into the bridge's JavaScript interface. Every script the native side evaluates is kept
 * in order, and answer idles the main looper until the final answer for that callback id appears
 * among them. Visual state callbacks are held in framesPending until the test runs them. The
 * nested shadows supply a service worker controller and let APK signature digests read the file.
 */
package com.weldeno;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, which Robolectric lacks. Its WebView provider: each WebView records the scripts
 * evaluated in it for the test to read and answer, its visual state callbacks wait until the test
 * fires them, and a WebView package is installed.
 */
@Implements(WebView.class)
public class Host extends ShadowWebView {
    /**
     * Every evaluated script in order, including the bridge's answers that answers parses later.
     */
    final List<String> scripts = new ArrayList<>();
    /**
     * Each entry completes one visual state request with its own id, and nothing runs until the
     * test calls run.
     */
    final List<Runnable> framesPending = new ArrayList<>();

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        return webViewPackage;
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calling the parent first keeps Robolectric's record of the last script and callback,
        // which tests use to answer probes.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        // Not passed to the parent, so the callback fires only when the test runs this entry.
        framesPending.add(() -> callback.onComplete(requestId));
    }

    /** Posts a call to the bridge as the page does, and returns its callback id. */
    String post(String callbackId, String plugin, String method, String options) {
        ((MessageHandler) getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + callbackId
            + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The caller picks the id, and the options are spliced in raw, so they must already be a
        // JSON value.
        return callbackId;
    }

    /** The answers evaluated back in the page for a call so far. */
    List<JSONObject> answers(String callbackId) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        for (String script : scripts) {
            if (!script.startsWith("window.Capacitor.fromNative(")) continue;
            // The prefix is 28 characters long, so this keeps what lies between it and the closing
            // parenthesis, which is the answer object.
            JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
            if (callbackId.equals(answer.getString("callbackId"))) answers.add(answer);
        }
        return answers;
    }

    /** Runs the main looper until the call's final answer arrives, and returns it. */
    JSONObject answer(String callbackId) throws Exception {
        // Waits up to 60 seconds of wall time and polls every 10 ms, so answers posted from other
        // threads have time to reach the main looper.
        for (long deadline = System.nanoTime() + 60_000_000_000L; System.nanoTime() < deadline; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            for (JSONObject answer : answers(callbackId)) {
                // Answers marked save, such as repeated listener events, are passed over, and the
                // first unsaved one is the call's final answer.
                if (!answer.getBoolean("save")) return answer;
            }
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    /** The error message of an answer, or null where the call resolved. */
    static String error(JSONObject answer) throws Exception {
        return answer.getBoolean("success") ? null : answer.getJSONObject("error").getString("message");
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A new controller on each call, with no service worker settings, which drops any
            // client it is given.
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

    /** Reads the APK's bytes for signature checks: the framework maps them into a buffer the JDK can't make. */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class ApkData {
        @RealObject
        private Object source;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset,
            int size) throws IOException {
            FileDescriptor file = ReflectionHelpers.getField(source, "mFd");
            long start = ReflectionHelpers.<Long>getField(source, "mFilePosition") + offset;
            ByteBuffer data = ByteBuffer.allocate(size);
            FileChannel channel = new FileInputStream(file).getChannel();
            // Positional reads leave the channel's position alone. The loop stops once size bytes
            // are in or the file ends, and in the second case the digester gets fewer bytes.
            while (data.hasRemaining() && channel.read(data, start + data.position()) >= 0) {
            }
            // Flipping limits the buffer to the bytes read and rewinds it, so consume sees exactly
            // those bytes.
            data.flip();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, data));
        }
    }
}
