// Stand-in for the Play licensing library's obfuscator: holds what it is built with, nothing is
// stored through it. See README.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
