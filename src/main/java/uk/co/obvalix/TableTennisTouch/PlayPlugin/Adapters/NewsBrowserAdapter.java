package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import android.app.Activity;
import android.content.Intent;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.NewsBrowserActivity;

/**
 * Opens the news feed in a separate activity, using the activity set by InitialiseFromJava.
 */
public class NewsBrowserAdapter {
    private static Activity activity;

    /**
     * Sets the activity to use as a context.
     * @param context Activity to use as a context
     */
    public static void InitialiseFromJava(final Activity context) {
        activity = context;
    }

    /**
     * Displays the news feed.
     * @param url Url to be displayed
     */
    public static void Display(String url) {
        Intent myIntent = new Intent(activity, NewsBrowserActivity.class);
        // The url is passed under the key "obvalixUrl", so the receiving activity has to read the
        // same key.
        myIntent.putExtra("obvalixUrl", url);
        activity.startActivity(myIntent);
    }
}
