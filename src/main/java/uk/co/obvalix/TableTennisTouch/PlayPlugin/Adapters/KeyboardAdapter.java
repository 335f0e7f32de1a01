package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import android.app.Activity;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.KeyboardService;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.KeyboardServiceListener;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

/**
 * Used by the Unity managed keyboard to display the keyboard.
 */
public class KeyboardAdapter {
  /**
   * The main application activity.
   */
  private static Activity activity;

  /**
   * An instance of the keyboard service for controlling the keyboard UI.
   */
  private static KeyboardService keyboardService;

  /**
   * Initialises the service from java.
   * @param context Context of the main Unity Activity
   */
  public static void InitialiseFromJava(Activity context) {
    activity = context;
    // KeyboardService receives the activity before InitialiseFromUnity builds any keyboard
    // instance.
    KeyboardService.Initialise(activity);
  }

  /**
   * Initialises a new keyboard from Unity.
   * @param completed Name of the handler for completed events
   * @param changed Name of the handler for value changed events
   * @param text Initial text to set for the keyboard
   * @param mask The mask to use when displaying the text
   * @param minLength The minimum length for the input
   * @param maxLength The maximum length for the input
   * @param changeRequired Whether a change to the text is required
   */
  public static void InitialiseFromUnity(
          final String completed,
          final String changed,
          final String text,
          final String mask,
          final int minLength,
          final int maxLength,
          final boolean changeRequired) {
    // All keyboard work is posted to the UI thread, since Android views may only be touched there.
    // Every method needs InitialiseFromJava to have set the activity first.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        KeyboardServiceListener listener = new KeyboardServiceListener() {
          @Override
          public void Completed(String text) {
            // Results go back to Unity by handler name, so completed and changed must name
            // handlers on the managed side.
            PluginHelpers.SendMessageToUnityHandler(completed, text);
          }

          @Override
          public void ValueChanged(String text) {
            PluginHelpers.SendMessageToUnityHandler(changed, text);
          }
        };

        // A second call replaces the stored reference without calling Close on the earlier
        // instance.
        keyboardService = new KeyboardService(listener, text, mask, minLength, maxLength, changeRequired);
      }
    });
  }

  /**
   * Closes the keyboard.
   */
  public static void Close() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Closing when no keyboard exists, or closing twice, does nothing.
        if (keyboardService == null) {
          return;
        }
        keyboardService.Close();
        // Clearing the reference makes later Close calls no-ops until InitialiseFromUnity creates
        // a new keyboard.
        keyboardService = null;
      }
    });
  }

  /**
   * Hides the keyboard.
   */
  public static void Hide() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Requires a keyboard created by InitialiseFromUnity and not yet closed. Hide, SetText and
        // Show have no null check, unlike Close.
        keyboardService.Hide();
      }
    });
  }

  /**
   * Sets the text on the keyboard.
   * @param text Text to set on the keyboard input
   */
  public static void SetText(final String text) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        keyboardService.SetText(text);
      }
    });
  }

  /**
   * Shows the keyboard.
   */
  public static void Show() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        keyboardService.Show();
      }
    });
  }
}
