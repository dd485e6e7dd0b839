/*
 * Holds three fixed integer view IDs, referenced by name.
 */
package app.res;

/**
 * View ID references.
 */
public final class ViewIds {

    public static final int primary = 2131296419;

    public static final int secondary = 2131296583;

    public static final int tertiary = 2131296681;
}
