/*
 * Holds integer view identifiers for layout parts such as the content, footer and status areas,
 * plus an intrinsic-size layout.
 */
package com.google.android.setupcompat;

public abstract class R$id {
    public static final int suc_customization_original_weight = 2131296743;
    public static final int suc_intrinsic_size_layout = 2131296745;
    public static final int suc_layout_content = 2131296746;
    public static final int suc_layout_footer = 2131296747;
    public static final int suc_layout_status = 2131296748;
}
