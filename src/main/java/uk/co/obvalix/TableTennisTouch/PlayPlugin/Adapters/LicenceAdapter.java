package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import android.app.Activity;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.LicenceService;

/** An adapter for the client licence verification service . */
public class LicenceAdapter {
  /** The activity to use a context. */
  private static Activity activity;

  /** The licence service. */
  private static LicenceService licenceService;

  /**
   * Initialise the adapter.
   * @param context Context to use to create the service.
   */
  public static void InitialiseFromJava(final Activity context) {
    activity = context;
  }

  /**
   * Must follow InitialiseFromJava, because the service is built with the stored activity.
   * BeginCheck and GetStatus require this to have run.
   */
  public static void InitialiseFromUnity() {
    // Initialise the licence service.
    licenceService = new LicenceService(activity);
  }

  /** Starts the process of checking the users licence status. */
  public static void BeginCheck() {
    licenceService.Check();
  }

  /** Destroy the service. */
  public static void Destroy() {
    // Does nothing before InitialiseFromUnity. The reference is kept after Destroy.
    if (licenceService != null) {
      licenceService.Destroy();
    }
  }

  /**
   * Gets the status of the licence check.
   * @return The status reported by the licence service.
   */
  public static int GetStatus() {
    return licenceService.GetStatus();
  }
}
