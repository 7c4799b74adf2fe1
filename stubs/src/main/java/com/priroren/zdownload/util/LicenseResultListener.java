// Stand-in for Google Play licensing (LVL): the checker's callback (LicenseCheckerCallback).
package com.priroren.zdownload.util;

public interface LicenseResultListener {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
