/*
 * Holds integer resource identifiers for the down button's dimensions: height, corner radius and
 * width.
 */
package com.google.android.setupcompat;

public abstract class R$dimen {
    public static final int suc_glif_expressive_down_button_height = 2131166224;
    public static final int suc_glif_expressive_down_button_radius = 2131166225;
    public static final int suc_glif_expressive_down_button_width = 2131166226;
}
