// Stand-in for the APK expansion downloader's service. Started, it asks the licence server (the
// licensing stand-in) for the expansion file's location; refused, it logs the download as failed
// and stops. It downloads nothing. See README.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

/**
 * Binding gives null here, and the alarm receiver name is never read, unlike the library's
 * service, which binds clients to report download progress.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Download started");
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        AESObfuscator obfuscator = new AESObfuscator(getSALT(), getPackageName(), deviceId);
        final LicenseChecker checker = new LicenseChecker(this, new ServerManagedPolicy(this, obfuscator), getPublicKey());
        checker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                finish(checker, "no expansion file at the location");
            }

            @Override
            public void dontAllow(int reason) {
                finish(checker, "unlicensed");
            }

            @Override
            public void applicationError(int errorCode) {
                finish(checker, "licence error " + errorCode);
            }
        });
        return START_NOT_STICKY;
    }

    private void finish(LicenseChecker checker, String reason) {
        Log.w(TAG, "Download failed: " + reason);
        checker.onDestroy();
        stopSelf();
    }
}
