/*
 * Unity's activity with the plugin attached. onCreate migrates PlayerPrefs, starts Unity, records
 * its player for PluginHelpers, hands the activity to each adapter, then chooses where textures
 * are read from. Activity results are passed on to the game services and point-of-sale adapters,
 * and the licence check is torn down on destroy.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import uk.co.obvalix.TableTennisTouch.PlayCommons.Adapters.GameServicesAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.AppBundleInfoAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.DeviceAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.EntryPointHelpers;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.GeneralAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.KeyboardAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.LicenceAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.MarketAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.MetaAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.NativeScreenSizeProvider;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.NewsBrowserAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.PointOfSaleAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.TextureLoaderAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.SampleDownloader.SampleDownloaderService;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.ExpansionFileImageStreamProvider;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.PlayerPrefsMigrator;

/** The game's activity: starts Unity and sets the plugin's adapters going. */
public class MainActivity extends UnityPlayerActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Unity reads PlayerPrefs as it starts, so they are migrated first.
    new PlayerPrefsMigrator(this).Migrate();
    super.onCreate(savedInstanceState);
    // mUnityPlayer exists only after super.onCreate, so this assignment must follow it;
    // PluginHelpers.PauseUnity and ResumeUnity use this field.
    PluginHelpers.unityPlayer = mUnityPlayer;

    AppBundleInfoAdapter.InitialiseFromJava(this);
    DeviceAdapter.InitialiseFromJava(this);
    GameServicesAdapter.InitialiseFromJava(this);
    GeneralAdapter.InitialiseFromJava(this);
    KeyboardAdapter.InitialiseFromJava(this);
    LicenceAdapter.InitialiseFromJava(this);
    MarketAdapter.InitialiseFromJava(this);
    MetaAdapter.InitialiseFromJava(this);
    NewsBrowserAdapter.InitialiseFromJava(this);
    PointOfSaleAdapter.InitialiseFromJava(this);
    // The screen-size provider is given only the window manager, not the activity.
    NativeScreenSizeProvider.InitializeFromJava(getWindowManager());

    // The expansion file is tried first; any exception from building its provider sends control to
    // the fallback below.
    try {
      TextureLoaderAdapter.InitialiseFromJava(new ExpansionFileImageStreamProvider(this));
    } catch (Exception e) {
      // No expansion file yet: fetch it, and read the textures from the APK meanwhile.
      PluginHelpers.Log("No expansion file: " + e);
      startService(new Intent(this, SampleDownloaderService.class));
      // If the assets are not ready either, TextureLoaderAdapter is not initialised in this call.
      if (EntryPointHelpers.AreAssetsReady(this)) {
        TextureLoaderAdapter.InitialiseFromJava(getAssets());
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result reaches both adapters, in this order; the game-services request codes the tests
    // use (5001, 5002, 5003, 6001, 6101, 9001) arrive through here.
    GameServicesAdapter.OnActivityResult(requestCode, resultCode, data);
    PointOfSaleAdapter.OnActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    // Runs before super.onDestroy, while the activity is still alive.
    LicenceAdapter.Destroy();
    super.onDestroy();
  }
}
