package com.weldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class AppThemePluginTest {
    private static JSONObject setTheme(WebView webView, String id, String options) throws Exception {
        return Shadow.<Host>extract(webView).call(id, "AppTheme", "setTheme", options);
    }

    @Test
    public void themeColoursTheBarsAndThePageAndRejectsOtherAppearances() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Window window = activity.getWindow();
        WebView webView = activity.getBridge().getWebView();
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, window.getDecorView());
        int dark = activity.getColor(R.color.app_surface_dark);
        int light = activity.getColor(R.color.app_surface_light);

        assertTrue(setTheme(webView, "dark", "{\"theme\":\"dark\"}").getBoolean("success"));
        assertEquals(dark, window.getStatusBarColor());
        assertEquals(dark, window.getNavigationBarColor());
        assertEquals(dark, shadowOf(webView).getBackgroundColor());
        assertFalse(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());

        assertTrue(setTheme(webView, "light", "{\"theme\":\"light\"}").getBoolean("success"));
        assertEquals(light, window.getStatusBarColor());
        assertEquals(light, window.getNavigationBarColor());
        assertEquals(light, shadowOf(webView).getBackgroundColor());
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());

        for (String options : new String[] {"{\"theme\":\"sepia\"}", "{}"}) {
            JSONObject answer = setTheme(webView, "unsupported" + options.length(), options);
            assertFalse(answer.getBoolean("success"));
            assertEquals("Unsupported appearance", answer.getJSONObject("error").getString("message"));
            assertEquals(light, window.getStatusBarColor());
        }
    }
}
