/*
 * Picks the activity theme. Inside any setup wizard flow it defers to the setup design library;
 * otherwise it chooses the day-night or light GLIF v3 style. In both cases it then tries to apply
 * dynamic color.
 */
package com.google.android.carriersetup.util;

import android.app.Activity;

import com.google.android.carriersetup.R;
import com.google.android.setupcompat.util.WizardManagerHelper;

/** Helper class to set theme for CarrierSetup. */
public class ThemeHelper {

    /** Sets the theme for CarrierSetup. */
    public static void setCarrierSetupTheme(Activity activity) {
        if (WizardManagerHelper.isAnySetupWizard(activity.getIntent())) {
            com.google.android.setupdesign.util.ThemeHelper.applyTheme(activity);
        } else {
            int themeResId = 0;

            if (com.google.android.setupdesign.util.ThemeHelper.isSetupWizardDayNightEnabled(
                    activity)) {
                themeResId = R.style.SudThemeGlifV3_DayNight;
            } else {
                themeResId = R.style.SudThemeGlifV3_Light;
            }
            if (themeResId != 0) {
                activity.setTheme(themeResId);
            }
        }

        // This runs after the theme is chosen, so dynamic color is layered on top of whichever
        // theme was set.
        com.google.android.setupdesign.util.ThemeHelper.trySetDynamicColor(activity);
    }
}
