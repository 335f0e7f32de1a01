// Stand-in for Google Play services (common): availability and its error dialog. Not the real library; see README.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil {
    /** SUCCESS when the package com.google.android.gms is installed. */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /**
     * For a missing Play services, the only error the player can resolve here, a dialog naming it;
     * cancelling it runs onCancel. Its button opens Play services' store page for a result under
     * requestCode. Null for any other code.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener onCancel) {
        if (errorCode != ConnectionResult.SERVICE_MISSING) return null;
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: SERVICE_MISSING")
                .setPositiveButton("Get Google Play services", (dialog, which) -> activity.startActivityForResult(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")), requestCode))
                .setOnCancelListener(onCancel)
                .create();
    }
}
