package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import android.app.Activity;

/** An adapter for general plugin functionality. */
public class GeneralAdapter {
  /** The main game activity. */
  private static Activity context;

  /** Initialises the adapter. */
  public static void InitialiseFromJava(Activity activity) {
    context = activity;
  }

  /** Performs a clean exit of the application. */
  public static void ExitApp() {
    // Calling this before InitialiseFromJava does nothing instead of throwing.
    if (context == null) {
      return;
    }

    // Only this activity is finished; the process itself is not killed here.
    context.finish();
  }
}
