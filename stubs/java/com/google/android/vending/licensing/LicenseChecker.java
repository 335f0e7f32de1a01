// Stand-in for the Play licensing library's checker and the licence server behind it. The server
// always refuses: every check is answered dontAllow(NOT_LICENSED), posted to the main thread as
// the real answer arrives; nothing is answered after onDestroy. No key is made or checked.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    /** The licence server's "Not Licensed" response. */
    private static final int NOT_LICENSED = 1297;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.dontAllow(NOT_LICENSED);
                }
            }
        });
    }

    public void onDestroy() {
        destroyed = true;
    }
}
