/*
 * Holds one compile-time integer constant for the CardView style resource.
 */
package androidx.cardview;

public abstract class R$style {
    /**
     * Constant initializer, so Java inlines this value into referencing code.
     */
    public static final int CardView = 0x7f10012e;
}
