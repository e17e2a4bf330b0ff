/*
 * Switches the system bars and the web view background between a light and a dark surface colour
 * when JavaScript calls setTheme. The theme value is checked on the calling thread, every window
 * change then runs on the UI thread, and the call resolves only after they are applied.
 */
package com.weldeno;

import android.os.Build;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppTheme")
public class AppThemePlugin extends Plugin {

    @PluginMethod
    public void setTheme(PluginCall call) {
        String appearance = call.getString("theme");

        // Any value other than exactly "light" or "dark" is rejected before the window is touched,
        // including a missing key (null) or a different case such as "Dark".
        if (!"light".equals(appearance) && !"dark".equals(appearance)) {
            call.reject("Unsupported appearance");
            return;
        }

        getActivity().runOnUiThread(() -> {
            boolean light = "light".equals(appearance);
            Window window = getActivity().getWindow();
            int color = ContextCompat.getColor(
                getContext(),
                light ? R.color.app_surface_light : R.color.app_surface_dark
            );
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);

            WindowInsetsControllerCompat controls = new WindowInsetsControllerCompat(
                window,
                window.getDecorView()
            );
            // A light appearance gives dark bar icons, so they stay legible on the light surface;
            // the dark theme gets light icons.
            controls.setAppearanceLightStatusBars(light);
            controls.setAppearanceLightNavigationBars(light);
            // Contrast enforcement exists from API 29 (Q); turning it off stops the system from
            // laying a scrim over the chosen bar colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }

            // Any part of the web view the page leaves unpainted shows the same colour as the
            // bars.
            getBridge().getWebView().setBackgroundColor(color);
            call.resolve();
        });
    }
}
