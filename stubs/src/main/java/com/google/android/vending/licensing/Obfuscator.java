// Stand-in for Google Play licensing (LVL): what a policy uses to hide the state it keeps. The
// stand-in policies keep their state in memory only, so no member of it is called.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
