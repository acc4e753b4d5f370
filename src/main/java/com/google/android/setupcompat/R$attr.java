/*
 * Holds integer resource identifiers for theme attributes the setup library reads, such as its
 * layout theme, button styles and a partner-resource flag.
 */
package com.google.android.setupcompat;

public abstract class R$attr {
    public static final int sucGlifExpressiveStyleEnabled = 2130969813;
    public static final int sucLayoutTheme = 2130969821;
    public static final int sucMaterialButtonStyle = 2130969824;
    public static final int sucMaterialOutlinedButtonStyle = 2130969825;
    public static final int sucMaterialTonalButtonStyle = 2130969826;
    public static final int sucUsePartnerResource = 2130969830;
}
