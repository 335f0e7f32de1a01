package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/** An adapter for interacting with the Google Play store. */
public class MarketAdapter {
  /** The activity to use as a context. */
  private static Activity context;

  /**
   * Initialise the adapter.
   * @param activity Activity to use as a context.
   */
  public static void InitialiseFromJava(final Activity activity) {
    context = activity;
  }

  /**
   * Gets the package name for the app.
   * @return The package name.
   */
  public static String GetPackageName() {
    return context.getPackageName();
  }

  /**
   * Navigates the user to Google Play.
   * Attempts to open the Play store, however if this fails then navigates using the browser instead.
   * @param marketUrl The market url to open
   * @param fallbackUrl The HTTP url to open if the market url fails
   */
  public static void OpenMarketPlace(String marketUrl, String fallbackUrl) {
    Uri marketUri = Uri.parse(marketUrl);
    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
    // NO_HISTORY keeps the store page off the back stack once the user leaves. MULTIPLE_TASK with
    // NEW_DOCUMENT opens it in its own task rather than the game's.
    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    try {
      context.startActivity(marketIntent);
    } catch (ActivityNotFoundException e) {
      Uri webUri = Uri.parse(fallbackUrl);
      Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
      context.startActivity(webIntent);
    }
  }
}
