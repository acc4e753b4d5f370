/*
 * Applies the setup wizard theme to an activity. If that fails, it sets the default setup wizard
 * theme instead and then tries to apply dynamic color on top of it.
 */
package com.google.android.carriersetup.util;

import android.app.Activity;
import android.util.Log;

import com.google.android.setupdesign.util.ThemeHelper;

public abstract class CarrierSetupThemeHelper {
    private static final String TAG =
            CarrierSetupThemeHelper.class.getSimpleName();

    public static void setCarrierSetupTheme(Activity activity) {
        if (ThemeHelper.trySetSuwTheme(activity)) {
            Log.d(TAG, "SUW theme applied");
            return;
        }

        Log.d(TAG, "SUW theme not applied, falling back to default theme");
        activity.setTheme(ThemeHelper.getSuwDefaultTheme(activity));
        ThemeHelper.trySetDynamicColor(activity);
    }

}
