package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

/** Methods to grab information about and log from the plugin. */
public class MetaAdapter {
  /** The version name for the app. */
  private static String versionName;

  /**
   * Initialises the meta adapter.
   * @param activity Context to use to retrieve meta data.
   */
  public static void InitialiseFromJava(final Activity activity) {
    try {
      String packageName = activity.getPackageName();
      PackageManager packageManager = activity.getPackageManager();
      // Looks up this app's own package; flags of 0 return the basic info, which includes
      // versionName.
      PackageInfo info = packageManager.getPackageInfo(packageName, 0);
      versionName = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // This fallback is the version reported when the app's own package cannot be found.
      versionName = "0.1";
    }
  }

  /**
   * Gets the version name for the app.
   * @return The version name
   */
  public static String GetVersionName() {
    // Null until InitialiseFromJava has run.
    return versionName;
  }

  /**
   * Logs an info message to the logging service.
   * @param message Message to log.
   */
  public static void LogInfo(String message) {
    // These wrappers let Unity write to the same log as the plugin.
    PluginHelpers.Log(message);
  }

  /**
   * Logs a warning message to the logging service.
   * @param message Message to log.
   */
  public static void LogWarning(String message) {
    PluginHelpers.LogWarning(message);
  }

  /**
   * Logs an error message to the logging service.
   * @param message Message to log.
   */
  public static void LogError(String message) {
    PluginHelpers.LogError(message);
  }
}
