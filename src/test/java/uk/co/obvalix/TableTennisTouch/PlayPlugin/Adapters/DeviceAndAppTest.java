/*
 * Robolectric tests for the adapters that report device and app facts to the game, open the store
 * page and the news screen, exit the app and give the screen size. Each test first calls
 * Game.launch and then works through static adapter methods. Robolectric shadows and the JVM
 * default locale are global to the run, so a test that changes the locale restores it before it
 * ends.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;

import uk.co.obvalix.TableTennisTouch.Game;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.MainActivity;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.NewsBrowserActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndAppTest {
    @Test
    public void deviceFacts() {
        // The activity comes from launch before the device facts are set, and DeviceAdapter is
        // built after them, so the adapter must read the values set here.
        MainActivity activity = Game.launch();
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Google Pixel 5");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4294967296 bytes, 4 GiB; the long literal matters because the int 4 << 30
        // overflows to 0.
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Locale.setDefault changes the whole JVM, so the old default is kept and put back in the
        // finally block for later tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            DeviceAdapter device = new DeviceAdapter();
            // With manufacturer "Google" and model "Google Pixel 5" the result is "Pixel 5": a
            // leading manufacturer name is cut from the model.
            assertEquals("Pixel 5", device.GetModel());
            // Locale.FRANCE is fr_FR, and only its language part "fr" comes back.
            assertEquals("fr", device.GetLanguage());
            assertEquals(4L << 30, device.GetTotalSystemMemory());
            assertEquals("a1b2c3", device.GetDeviceId());
            // The same adapter sees this later change, so the model is read from Build on each
            // call; a manufacturer name at the end of the model is kept.
            ShadowBuild.setModel("Pixel 5 Google");
            assertEquals("Pixel 5 Google", device.GetModel());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void appFacts() {
        Game.launch();
        assertEquals("uk.co.obvalix.TableTennisTouch", MarketAdapter.GetPackageName());
        assertEquals("1.0", MetaAdapter.GetVersionName());
        // The bundle counts as owned only once Game.install has put that package on the device.
        assertFalse(AppBundleInfoAdapter.OwnsAppBundle("uk.co.obvalix.TableTennisTouch.bundle"));
        Game.install("uk.co.obvalix.TableTennisTouch.bundle");
        assertTrue(AppBundleInfoAdapter.OwnsAppBundle("uk.co.obvalix.TableTennisTouch.bundle"));

        MetaAdapter.LogInfo("info");
        MetaAdapter.LogWarning("warning");
        MetaAdapter.LogError("error");
        // All three levels log under the tag "TableTennisTouch" in call order, so the last three
        // entries are error, warning and info.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TableTennisTouch");
        ShadowLog.LogItem last = logs.get(logs.size() - 1);
        assertEquals(Log.ERROR, last.type);
        assertEquals("error", last.msg);
        assertEquals(Log.WARN, logs.get(logs.size() - 2).type);
        assertEquals(Log.INFO, logs.get(logs.size() - 3).type);
    }

    @Test
    public void storePageOpensTheMarketAndFallsBackToTheWeb() {
        MainActivity activity = Game.launch();
        String market = "market://details?id=uk.co.obvalix.TableTennisTouch";
        String web = "https://play.google.com/store/apps/details?id=uk.co.obvalix.TableTennisTouch";
        MarketAdapter.OpenMarketPlace(market, web);
        // getNextStartedActivity removes the intent it returns, so the second check below sees
        // only the second start.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(market), opened.getData());
        // The market intent must carry FLAG_ACTIVITY_NO_HISTORY.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        // No store app on the device: only a browser takes the web url.
        shadowOf(activity.getApplication()).checkActivities(true);
        // A resolver is registered only for the web URL, so with activity checks on, the market
        // intent resolves to nothing and its start fails.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        Game.packages().addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        MarketAdapter.OpenMarketPlace(market, web);
        // Only the web URL is started on the second call, which shows the adapter catches the
        // failed market start and falls back.
        assertEquals(Uri.parse(web), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void newsScreenShowsTheUrl() {
        MainActivity activity = Game.launch();
        NewsBrowserAdapter.Display("https://example.com/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Display starts NewsBrowserActivity by explicit component.
        assertEquals(NewsBrowserActivity.class.getName(), intent.getComponent().getClassName());

        // The activity is built from the started intent itself, so the URL reaches it only through
        // that intent's extras or data.
        NewsBrowserActivity news = Robolectric.buildActivity(NewsBrowserActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) news.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/news", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void exitFinishesTheActivity() {
        MainActivity activity = Game.launch();
        GeneralAdapter.ExitApp();
        // ExitApp finishes the launched activity rather than killing the process.
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void screenSize() {
        Game.launch();
        // The array holds width, height, DisplayMetrics.DENSITY_DEVICE_STABLE and the densityDpi,
        // in that order.
        assertArrayEquals(new int[] {1080, 1920, DisplayMetrics.DENSITY_DEVICE_STABLE, 480}, NativeScreenSizeProvider.GetNativeScreenSize());
    }
}
