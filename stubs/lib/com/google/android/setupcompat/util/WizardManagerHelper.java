// Stand-in for setupcompat's WizardManagerHelper. The setup wizard marks the intents of its steps
// with the extras below, and a step that is done starts the wizard's NEXT action with its result.
package com.google.android.setupcompat.util;

import android.content.Intent;

public final class WizardManagerHelper {
    static final String EXTRA_IS_FIRST_RUN = "firstRun";
    static final String EXTRA_IS_SETUP_FLOW = "isSetupFlow";
    static final String ACTION_NEXT = "com.android.wizard.NEXT";
    static final String EXTRA_RESULT_CODE = "com.android.setupwizard.ResultCode";

    private WizardManagerHelper() {
    }

    public static boolean isAnySetupWizard(Intent intent) {
        return intent != null && (intent.getBooleanExtra(EXTRA_IS_FIRST_RUN, false)
                || intent.getBooleanExtra(EXTRA_IS_SETUP_FLOW, false));
    }

    /** The wizard's state travels in the step's extras, so they go on to the next step. */
    public static Intent getNextIntent(Intent originalIntent, int resultCode) {
        Intent intent = new Intent(ACTION_NEXT);
        intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        return intent;
    }
}
