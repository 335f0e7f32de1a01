/*
 * Plays one start-up of the game under Robolectric, in the order the Unity scripts would. It
 * prepares a device with the Play services and Play Store packages, a Google account and two
 * billing products, then launches MainActivity so each adapter gets the activity. It then makes
 * the Unity-side initialise, check and connect calls. Game.idle runs the main-thread work those
 * calls post, so results are read only after an idle. What Unity was sent is printed last, taken
 * from the "Unity" log.
 */
package uk.co.obvalix.TableTennisTouch;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.obvalix.TableTennisTouch.PlayCommons.Adapters.GameServicesAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.DeviceAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.KeyboardAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.LicenceAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.MetaAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.PointOfSaleAdapter;

/**
 * The example: starts the game's activity on a device with Play services, the Play Store and one Google
 * account, plays the game scripts' part once and prints what Unity receives. Run it with
 * mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void playOnce() {
        Game.install("com.google.android.gms");
        Game.install("com.android.vending");
        Game.addGoogleAccount("player@example.com");
        // These product ids are the ones PointOfSaleAdapter is given below, so RetrievePrices has
        // prices to find.
        BillingClient.addProduct("ttt_boost_small", 990000, "GBP");
        BillingClient.addProduct("ttt_full_game", 2990000, "GBP");

        // Launching comes first because onCreate runs every InitialiseFromJava, and the Unity-side
        // initialisers below must follow them.
        Game.launch();
        GameServicesAdapter.InitialiseFromUnity();
        LicenceAdapter.InitialiseFromUnity();
        PointOfSaleAdapter.InitialiseFromUnity("ttt_boost_small|ttt_full_game");
        KeyboardAdapter.InitialiseFromUnity("KeyboardCompleted", "KeyboardChanged", "", "[A-Za-z]", 1, 12, false);
        Game.idle();

        System.out.println("Version name: " + MetaAdapter.GetVersionName());
        System.out.println("Model: " + new DeviceAdapter().GetModel());
        LicenceAdapter.BeginCheck();
        GameServicesAdapter.RequestConnect();
        PointOfSaleAdapter.Connect();
        // Connect has to finish before prices are asked for, hence the idle between the two calls.
        Game.idle();
        PointOfSaleAdapter.RetrievePrices();
        Game.idle();
        System.out.println("Licence status: " + LicenceAdapter.GetStatus());
        System.out.println("Signed in as: " + GameServicesAdapter.GetUsername());

        for (String message : Game.unityReceived()) {
            System.out.println("Unity received: " + message);
        }
    }
}
