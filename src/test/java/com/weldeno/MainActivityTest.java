package com.weldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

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
    private static int probes(MainActivity activity, String probe) {
        Host page = Shadow.extract(activity.getBridge().getWebView());
        return (int) page.scripts.stream().filter(probe::equals).count();
    }

    private static void answer(MainActivity activity, String result) {
        shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
    }

    private static void nextFrame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void splashStaysUntilThePageAnswersReadyAndItsFrameIsPrepared() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View content = activity.findViewById(android.R.id.content);
        String probe = "document.readyState === \"complete\"\n";
        System.out.println("Splash up: " + content.getViewTreeObserver().dispatchOnPreDraw());
        System.out.println("Page loaded: " + activity.getBridge().getWebView().getUrl());
        System.out.println("Plugins: " + activity.getBridge().getPlugin("AppTheme").getId() + ", "
            + activity.getBridge().getPlugin("WeldeNoUpdate").getId());

        nextFrame();
        assertEquals(1, probes(activity, probe));
        answer(activity, "false");
        assertEquals(1, probes(activity, probe));
        nextFrame();
        assertEquals(2, probes(activity, probe));
        assertTrue(content.getViewTreeObserver().dispatchOnPreDraw());

        answer(activity, "true");
        nextFrame();
        assertEquals(2, probes(activity, probe));
        assertTrue(content.getViewTreeObserver().dispatchOnPreDraw());
        Host page = Shadow.extract(activity.getBridge().getWebView());
        assertEquals(1, page.framesPending.size());
        page.framesPending.get(0).run();
        assertFalse(content.getViewTreeObserver().dispatchOnPreDraw());
        System.out.println("Splash lifted over the ready page");

        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 16))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(10, 0, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build());
        assertEquals(10, content.getPaddingLeft());
        assertEquals(24, content.getPaddingTop());
        assertEquals(300, content.getPaddingBottom());

        // A launch destroyed while its probe is out neither probes again nor holds the splash.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        nextFrame();
        int sent = probes(next.get(), probe);
        next.pause().stop().destroy();
        answer(next.get(), "false");
        nextFrame();
        assertEquals(sent, probes(next.get(), probe));
        assertFalse(next.get().findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw());
    }
}
