// Stand-in for setupdesign's ThemeHelper. The themes are the styles in res/; the setup wizard's
// choices are read from system properties, the settings of this host:
// setupwizard.theme.day_night (day/night theme) and setupwizard.theme.glif_expressive (Material
// dialogs).
package com.google.android.setupdesign.util;

import android.app.Activity;
import android.content.Context;
import android.os.SystemProperties;

import com.google.android.setupcompat.util.WizardManagerHelper;
import com.google.android.setupdesign.R;

public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** Sets the wizard's theme on a step that the setup wizard started. */
    public static boolean trySetSuwTheme(Activity activity) {
        if (!WizardManagerHelper.isAnySetupWizard(activity.getIntent())) {
            return false;
        }
        applyTheme(activity);
        return true;
    }

    public static void applyTheme(Activity activity) {
        activity.setTheme(getSuwDefaultTheme(activity));
    }

    public static int getSuwDefaultTheme(Context context) {
        return isSetupWizardDayNightEnabled(context) ? R.style.SudThemeGlifV3_DayNight
                : R.style.SudThemeGlifV3_Light;
    }

    public static boolean isSetupWizardDayNightEnabled(Context context) {
        return SystemProperties.getBoolean("setupwizard.theme.day_night", false);
    }

    /** Dynamic colours come from the wallpaper, which this host has none of. */
    public static boolean trySetDynamicColor(Activity activity) {
        return false;
    }

    public static boolean shouldApplyGlifExpressiveStyle(Context context) {
        return SystemProperties.getBoolean("setupwizard.theme.glif_expressive", false);
    }
}
