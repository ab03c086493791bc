/*
 * Lets JavaScript recolor the system status and navigation bars and choose their icon contrast,
 * through the module "ThemeModule". applyAppTheme parses both color strings with parseColor and
 * applies every window change on the UI thread.
 */
package com.allevia;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowInsetsControllerCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class ThemeModule extends ReactContextBaseJavaModule {

    public ThemeModule(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "ThemeModule";
    }

    /**
     * Does nothing when there is no current activity or window.
     */
    @ReactMethod
    public void applyAppTheme(String statusBarColor, String navigationBarColor, boolean isDarkColorScheme) {
        // Window changes must run on the UI thread, so the work is posted there instead of running
        // on the bridge thread.
        UiThreadUtil.runOnUiThread(() -> {
            Activity activity = getCurrentActivity();
            if (activity == null) return;

            Window window = activity.getWindow();
            if (window == null) return;

            int statusColor = parseColor(statusBarColor);
            int navColor = parseColor(navigationBarColor);

            // The translucent-status flag is cleared so the status bar color set next takes
            // effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(statusColor);
            window.setNavigationBarColor(navColor);

            WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, window.getDecorView());

            // Light appearance means dark icons, so a dark scheme (true) gets light icons on both
            // bars.
            insetsController.setAppearanceLightStatusBars(!isDarkColorScheme);
            insetsController.setAppearanceLightNavigationBars(!isDarkColorScheme);
        });
    }

    /**
     * Accepts "#RGB", "#RRGGBB" or "#AARRGGBB", with or without "#". Null, empty or unparsable
     * input gives black. Example: "#abc" becomes "abc", then "aabbcc", then "FFaabbcc".
     */
    private int parseColor(String colorString) {
        int defaultColor = Color.BLACK;

        if (colorString == null || colorString.isEmpty()) {
            return defaultColor;
        }

        if (colorString.startsWith("#")) {
            colorString = colorString.substring(1);
        }

        if (colorString.length() == 3) {
            colorString = colorString.replaceAll("(.)", "$1$1");
        }

        if (colorString.length() == 6) {
            colorString = "FF" + colorString;
        }

        try {
            // Parsed as a long because eight hex digits such as FFaabbcc exceed the int range; the
            // cast keeps the low 32 bits as the ARGB int.
            return (int) Long.parseLong(colorString, 16);
        } catch (NumberFormatException e) {
            return defaultColor;
        }
    }
}
