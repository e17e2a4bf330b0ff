/*
 * Checks the theme plugin through the bridge, called as the page calls it. Each accepted theme
 * must give the status bar, navigation bar and WebView background its matching surface colour, and
 * must turn on light bar icons only for the light theme. Unknown or missing themes are refused and
 * change nothing.
 */
package com.weldeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class AppThemePluginTest {
    @Test
    public void themeColoursTheBarsAndThePageAndRejectsOtherAppearances() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host page = Shadow.extract(activity.getBridge().getWebView());
        Window window = activity.getWindow();
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, window.getDecorView());
        // Index 0 is dark and 1 is light, matching themes, so the loop counter also gives the
        // expected light-appearance flag.
        int[] colors = {activity.getColor(R.color.app_surface_dark), activity.getColor(R.color.app_surface_light)};
        String[] themes = {"dark", "light"};
        for (int light = 0; light < 2; light++) {
            String options = "{\"theme\":\"" + themes[light] + "\"}";
            assertNull(Host.error(page.answer(page.post(themes[light], "AppTheme", "setTheme", options))));
            assertEquals(colors[light], window.getStatusBarColor());
            assertEquals(colors[light], window.getNavigationBarColor());
            assertEquals(colors[light], page.getBackgroundColor());
            assertEquals(light == 1, bars.isAppearanceLightStatusBars());
            assertEquals(light == 1, bars.isAppearanceLightNavigationBars());
        }
        for (String options : new String[] {"{\"theme\":\"sepia\"}", "{}"}) {
            // The options' length makes the ids differ, 17 for the sepia object and 2 for the
            // empty one, so each answer is found under its own callback id.
            String id = page.post("unsupported" + options.length(), "AppTheme", "setTheme", options);
            assertEquals("Unsupported appearance", Host.error(page.answer(id)));
        }
        // Still the light colour from the loop's last pass, so the refused calls left the theme as
        // it was.
        assertEquals(colors[1], window.getStatusBarColor());
    }
}
