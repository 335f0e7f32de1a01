// Stand-in for the Play licensing library's obfuscator: takes the salt and ids and keeps none of
// them, as nothing is stored through it. See README.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
