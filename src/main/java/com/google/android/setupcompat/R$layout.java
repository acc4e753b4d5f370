/*
 * Holds integer resource identifiers for the button and footer button bar layouts.
 */
package com.google.android.setupcompat;

public abstract class R$layout {
    public static final int suc_button = 2131492983;
    public static final int suc_footer_button_bar = 2131492984;
}
