// Stand-in for Google Play licensing (LVL): the obfuscator built from a salt, the application id
// and a device id. The stand-in policy keeps nothing on disk, so it only holds what it is given.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt;
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
