/*
 * Integer identifier constants, grouped in one final class so code can refer to them by name.
 */
package androidx.fragment;

public final class R$id {
    /**
     * These are compile-time constants, so code that uses them inlines their values.
     */
    public static final int fragment_container_view_tag = 2131296470;
    public static final int special_effects_controller_view_tag = 2131296683;
    public static final int visible_removing_fragment_view_tag = 2131296824;
}
