package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Caches display metrics once, at initialisation. Later rotation or display changes are not
 * reflected until InitializeFromJava runs again.
 */
public class NativeScreenSizeProvider {
  private static DisplayMetrics s_displayMetrics;

  /**
   * Initialize the class from an Android activity.
   *
   * @param windowManager Window manager for a given activity.
   */
  public static void InitializeFromJava(WindowManager windowManager) {
    s_displayMetrics = new DisplayMetrics();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      // From API 17, getRealMetrics includes the areas used by system bars; older devices fall
      // back to getMetrics, which excludes them.
      windowManager.getDefaultDisplay().getRealMetrics(s_displayMetrics);
    } else {
      windowManager.getDefaultDisplay().getMetrics(s_displayMetrics);
    }
  }

  /**
   * Get the native width and height of the screen, followed by the stable and current densities.
   *
   * @return The native width, height and densities of the display.
   */
  public static int[] GetNativeScreenSize() {
    // Fixed order: width, height, stable density, current densityDpi. Requires InitializeFromJava
    // first. Before API 24 there is no stable density field, and the current density stands in.
    return new int[] { s_displayMetrics.widthPixels, s_displayMetrics.heightPixels, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? DisplayMetrics.DENSITY_DEVICE_STABLE : s_displayMetrics.densityDpi, s_displayMetrics.densityDpi };
  }
}
