/*
 * Groups build-wide boolean switches as constants; flagBravo alone is non-final and can be
 * reassigned at runtime.
 */
package com.priroren.zdownload;

public class BuildFlags {
    public static final boolean FLAG_ALPHA = true;
    public static boolean flagBravo = false;
    public static final boolean FLAG_CHARLIE = true;
    public static final boolean FLAG_DELTA = false;
    public static final boolean FLAG_ECHO = true;
    public static final boolean FLAG_FOXTROT = false;
}
