package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

/** Various classes to help in the application entry point. */
public class EntryPointHelpers {
  /**
   * Checks if the assets are ready.
   * Attempts to retrieve the list of files in the assets folder.
   * @param context Context to retrieve the folder names in.
   * @return True if the assets folder could be listed, else false.
   */
  public static boolean AreAssetsReady(Context context) {
    boolean isReady;
    try {
      // Listing the assets root only tests that the asset store can be read. The names are logged
      // but not checked, so an empty listing still counts as ready.
      String[] files = context.getAssets().list("");
      PluginHelpers.Log("Folders : " + Arrays.toString(files));
      isReady = true;
    }
    catch (IOException ex) {
      PluginHelpers.LogError("Failed to check for textures in assets folder " + ex.getMessage());
      isReady = false;
    }

    PluginHelpers.Log(String.format("Are assets ready : %b", isReady));
    return isReady;
  }
}
