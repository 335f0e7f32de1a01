// Stand-in for the Play licensing library's server-managed policy. The stand-in licence server
// never allows, so there is no response to cache. See README.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
