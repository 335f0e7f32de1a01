package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

/**
 * An adapter for querying information on the device the game is running on.
 */
public class DeviceAdapter {
  /**
   * Context for the main game activity.
   */
  private static Activity context;

  /**
   * Initialise the adapter.
   * @param activity Activity to use as a context for retrieving the device information
   */
  public static void InitialiseFromJava(final Activity activity) {
    context = activity;
  }

  /**
   * Gets the device that we are running on.
   * @return The device
   */
  public String GetDevice() {
    return Build.DEVICE;
  }

  /**
   * Gets the device id of the device the application is running on.
   * @return The Android ID
   */
  public String GetDeviceId() {
    // Depends on the context stored by InitialiseFromJava. The value is written to the log in full
    // on every call.
    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    PluginHelpers.Log("DeviceID: " + androidId);
    return androidId;
  }

  /**
   * Gets the current language of the device.
   * @return The current device language, iso639-1
   */
  public String GetLanguage() {
    try {
      // Returns the default locale's language code, such as "en". Any exception falls through to
      // the "en" fallback below.
      return Locale.getDefault().getLanguage();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Reached only when reading the locale throws.
    return "en";
  }

  /**
   * Gets the manufacturer of the device the app is running on.
   * @return The manufacturer
   */
  public String GetManufacturer() {
    return Build.MANUFACTURER;
  }

  /**
   * Gets the model of the device the app is running on.
   * @return The model of the device
   */
  public String GetModel() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // Strips a repeated manufacturer prefix. For example, manufacturer "Google" and model "Google
    // Pixel 5" gives substring(7) = "Pixel 5". The match is case-sensitive and needs the space.
    if (model.startsWith(manufacturer + " ")) {
      return model.substring(manufacturer.length() + 1);
    } else {
      return model;
    }
  }

  /**
   * Gets the total system memory the device has.
   * @return The total RAM
   */
  public long GetTotalSystemMemory() {
    try {
      // Any failure here, including a context that was never set, is caught and reported as 0.
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
      activityManager.getMemoryInfo(memoryInfo);
      PluginHelpers.Log(String.format("GetTotalSystemMemory: %d", memoryInfo.totalMem));
      return memoryInfo.totalMem;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // 0 means the memory could not be read, not a real size.
    return 0;
  }
}
