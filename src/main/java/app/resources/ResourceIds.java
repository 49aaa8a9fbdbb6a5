/*
 * Exposes one int constant, assigned once in a static initializer.
 */
package app.resources;

public final class ResourceIds {
    public static final int resId;

    static {
        resId = 2131624099;
    }
}
