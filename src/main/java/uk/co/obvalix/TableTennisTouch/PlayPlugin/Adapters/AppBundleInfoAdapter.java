package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import android.app.Activity;
import android.content.pm.PackageManager;

/** An Adapter to query app bundle status. */
public class AppBundleInfoAdapter {
  /** Activity for the application context. */
  private static Activity context;

  /**
   * Initialise the service from java.
   * @param activity Activity to use as a context
   */
  public static void InitialiseFromJava(final Activity activity) {
    context = activity;
  }

  /**
   * Checks if the app bundle for the package name has been installed.
   * @param packageName The name of the package to check
   * @return True if the package is installed, else false
   */
  public static boolean OwnsAppBundle(String packageName) {
    // Requires InitialiseFromJava to have run first. The check works for any package on the
    // device, not only this app.
    return isPackageInstalled(packageName, context.getPackageManager());
  }

  /**
   * Checks if a package is installed.
   * @param packageName Package to check.
   * @param packageManager Package manager to use for the check.
   * @return True if the package has been installed.
   */
  private static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
    try {
      // Flags of 0 request no extra details; only whether the lookup succeeds matters.
      packageManager.getPackageInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package surfaces as NameNotFoundException, so this is the "not installed"
      // result.
      return false;
    }
  }
}
