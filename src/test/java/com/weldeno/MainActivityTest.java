/*
 * Tests the launch screen. MainActivity holds drawing while it asks the page, frame by frame,
 * whether it is ready. It lets go only after a true answer and the completion of the visual state
 * request that follows. The test also checks how window insets become content padding, and that a
 * launch destroyed mid-probe stops probing and holds nothing.
 */
package com.weldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static void nextFrame() {
        // Advances the main looper by 20 ms of virtual time so that delayed posts, such as the
        // next probe, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Readiness probes evaluated in the page, leaving out Capacitor's own scripts. */
    private static long probes(Host page) {
        return page.scripts.stream().filter(script -> !script.startsWith("window.Capacitor")).count();
    }

    private static boolean splashHeld(MainActivity activity) {
        // True when a pre-draw listener cancels the draw, which is how the splash is held.
        return activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    @Test
    public void splashStaysUntilThePageAnswersReadyAndItsFrameIsPrepared() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host page = Shadow.extract(activity.getBridge().getWebView());
        System.out.println("Splash up: " + splashHeld(activity) + "; page loaded: " + page.getLastLoadedUrl()
            + "; plugins: " + activity.getBridge().getPlugin("AppTheme").getId() + ", "
            + activity.getBridge().getPlugin("WeldeNoUpdate").getId());
        nextFrame();
        // The first probe answers not ready, so another must follow on the next frame.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, probes(page));
        nextFrame();
        assertEquals(2, probes(page));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        nextFrame();
        // After a true answer no third probe is sent, yet drawing stays held until the pending
        // visual state callback runs.
        assertEquals(2, probes(page));
        assertTrue(splashHeld(activity));
        page.framesPending.get(0).run();
        assertFalse(splashHeld(activity));
        System.out.println("Splash lifted: the page answered ready");

        View content = activity.findViewById(android.R.id.content);
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 16))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(10, 0, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build());
        // Each side takes the largest inset there: left 10 from the cutout, top 24 from the bars,
        // and bottom 300 from the keyboard rather than the bars' 16.
        assertEquals(10, content.getPaddingLeft());
        assertEquals(24, content.getPaddingTop());
        assertEquals(300, content.getPaddingBottom());

        // A launch destroyed while its probe is out neither probes again nor holds the splash.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        Host nextPage = Shadow.extract(next.get().getBridge().getWebView());
        nextFrame();
        ValueCallback<String> probe = nextPage.getLastEvaluatedJavascriptCallback();
        next.pause().stop().destroy();
        // This answer arrives after destroy and must neither start a second probe nor hold
        // drawing.
        probe.onReceiveValue("false");
        nextFrame();
        assertEquals(1, probes(nextPage));
        assertFalse(splashHeld(next.get()));
    }
}
