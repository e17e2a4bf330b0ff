/*
 * Keeps the splash screen up until the web content reports it is ready and a frame of it has been
 * prepared, and lays the content out edge to edge. A script read from a raw resource runs in the
 * web view on an animation frame, first at creation and again on each page load, until it returns
 * true. A visual-state callback then marks the frame prepared, and a redraw lets the splash check
 * the phase again. LaunchReadiness holds the phase, and probeQueued keeps at most one frame
 * callback posted.
 */
package com.weldeno;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends BridgeActivity {
    private WebView launchWebView;
    private boolean probeQueued;
    private String readinessProbe;
    private final LaunchReadiness launchReadiness = new LaunchReadiness();

    /**
     * probeQueued is cleared first, so a not-ready result can post the next probe from inside the
     * callback.
     */
    private final Runnable probeNextFrame = () -> {
        probeQueued = false;
        WebView webView = launchWebView;
        if (webView == null || !launchReadiness.beginProbe()) return;

        // The script result comes back JSON-encoded, so only a boolean true arrives as "true";
        // null, false or the string "true" (which arrives with quotes) count as not ready.
        webView.evaluateJavascript(readinessProbe, result -> {
            if (launchReadiness.completeProbe("true".equals(result))) {
                webView.postVisualStateCallback(0, new WebView.VisualStateCallback() {
                    @Override
                    public void onComplete(long requestId) {
                        launchReadiness.framePrepared();
                        // The splash checks its keep condition as the decor view draws, so this
                        // invalidation lets it see READY without waiting for some other redraw.
                        getWindow().getDecorView().postInvalidateOnAnimation();
                    }
                });
                return;
            }
            // Retries on the next frame; queueReadinessProbe returns at once unless the phase
            // still needs a probe.
            queueReadinessProbe();
        });
    };

    private final WebViewListener launchListener = new WebViewListener() {
        @Override
        public void onPageLoaded(WebView webView) {
            queueReadinessProbe();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash, the web view listener and both plugins are set up before super.onCreate,
        // which builds the bridge from bridgeBuilder.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        readinessProbe = readReadinessProbe();
        bridgeBuilder.addWebViewListener(launchListener);
        registerPlugin(AppThemePlugin.class);
        registerPlugin(WeldeNoUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        View content = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, windowInsets) -> {
            Insets systemArea = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            Insets keyboardArea = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding is the larger of the system bars and the keyboard; a 48 px bar
            // with an 800 px keyboard gives 800, not 848.
            view.setPadding(
                systemArea.left,
                systemArea.top,
                systemArea.right,
                Math.max(systemArea.bottom, keyboardArea.bottom)
            );
            // Consuming the insets keeps child views, the web view among them, from applying them
            // a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(content);

        splashScreen.setKeepOnScreenCondition(launchReadiness::shouldKeepSplash);
        splashScreen.setOnExitAnimationListener(provider -> provider.remove());

        // Without a bridge or a probe script, the ready signal can never come, so the splash is
        // released at once.
        if (bridge == null || readinessProbe == null) {
            launchReadiness.nativeFailureVisible();
        } else {
            launchWebView = bridge.getWebView();
            queueReadinessProbe();
        }
    }

    private void queueReadinessProbe() {
        if (launchWebView == null || probeQueued || !launchReadiness.needsProbe()) return;
        probeQueued = true;
        launchWebView.postOnAnimation(probeNextFrame);
    }

    private String readReadinessProbe() {
        try (InputStream input = getResources().openRawResource(R.raw.launch_ready);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[1024];
            int read;
            while ((read = input.read(chunk)) != -1) {
                output.write(chunk, 0, read);
            }
            // The whole resource is returned as UTF-8 text; a read failure returns null, which
            // onCreate treats as the failure path.
            return output.toString("UTF-8");
        } catch (IOException error) {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // The phase is marked destroyed first, so a probe result still in flight returns false
        // from completeProbe; the later retry then finds launchWebView null and does nothing.
        launchReadiness.destroy();
        if (launchWebView != null) {
            launchWebView.removeCallbacks(probeNextFrame);
        }
        if (bridge != null) {
            bridge.removeWebViewListener(launchListener);
        }
        launchWebView = null;
        super.onDestroy();
    }
}
