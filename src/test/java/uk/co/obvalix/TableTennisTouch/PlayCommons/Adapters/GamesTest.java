/*
 * Drives GameServicesAdapter through a Robolectric MainActivity and checks what Unity is sent for
 * sign-in, sign-out, missing Play services, account resolution and the Play Games screens. start
 * and connect prepare the device and do the Unity-side initialisation. started takes the next
 * activity launched for a result and checks its request code. result feeds a result code back to
 * the activity, whose onActivityResult passes it to the adapter, then runs the posted work. Each
 * message is read as "GameServiceAdapter.Method(args)".
 */
package uk.co.obvalix.TableTennisTouch.PlayCommons.Adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import uk.co.obvalix.TableTennisTouch.Game;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    private MainActivity activity;

    /** The game on a device with Play services and, unless null, this Google account. */
    private void start(String account) {
        Game.install("com.google.android.gms");
        if (account != null) Game.addGoogleAccount(account);
        activity = Game.launch();
        GameServicesAdapter.InitialiseFromUnity();
    }

    private void connect(String account) {
        start(account);
        GameServicesAdapter.RequestConnect();
        // The connection completes in posted work, so IsConnected is only true after this idle.
        Game.idle();
        assertTrue(GameServicesAdapter.IsConnected());
    }

    private Intent started(int requestCode) {
        // Taking the launch off the queue means each launched screen is checked once and the next
        // call sees the following one.
        IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    private void result(Intent started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
        Game.idle();
    }

    @Test
    public void signsInAsTheAccountAndSignsOut() {
        connect("signin@example.com");
        // The connect handler is sent with no arguments, so the message ends in "()".
        assertEquals("GameServiceAdapter.PlayService_Connected()", Game.lastReceived());
        assertEquals("signin@example.com", GameServicesAdapter.GetUsername());

        GameServicesAdapter.SignOut();
        Game.idle();
        assertEquals("GameServiceAdapter.PlayService_Disconnected()", Game.lastReceived());
        assertFalse(GameServicesAdapter.IsConnected());
    }

    @Test
    public void withoutPlayServicesSignInFailsAndTheErrorDialogLeadsToTheStore() {
        // No Game.install here, so Play services is absent and IsAvailable is false.
        Game.addGoogleAccount("nogms@example.com");
        activity = Game.launch();
        GameServicesAdapter.InitialiseFromUnity();
        assertFalse(GameServicesAdapter.IsAvailable());
        GameServicesAdapter.RequestConnect();
        Game.idle();
        assertEquals("GameServiceAdapter.PlayService_ConnectFailed()", Game.lastReceived());
        assertFalse(GameServicesAdapter.IsConnected());

        GameServicesAdapter.DisplayAvailabilityErrorDialog("OnAvailabilityDialogCancelled");
        // The positive button leads to the store page for Play services, launched with request
        // code 5002.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
        Intent store = started(5002);
        assertEquals("market://details?id=com.google.android.gms", store.getDataString());
        // Coming back from the store, even cancelled, is reported as ScreenReturned.
        result(store, Activity.RESULT_CANCELED, null);
        assertEquals("GameServiceAdapter.PlayService_ScreenReturned()", Game.lastReceived());

        GameServicesAdapter.DisplayAvailabilityErrorDialog("OnAvailabilityDialogCancelled");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Cancelling calls back the handler name the dialog was given, with no arguments.
        dialog.cancel();
        Game.idle();
        assertEquals("GameServiceAdapter.OnAvailabilityDialogCancelled()", Game.lastReceived());

        // Once Play services is installed there is no error to show, and the game hears so at once.
        Game.install("com.google.android.gms");
        assertTrue(GameServicesAdapter.IsAvailable());
        GameServicesAdapter.DisplayAvailabilityErrorDialog("OnNoAvailabilityError");
        Game.idle();
        assertEquals("GameServiceAdapter.OnNoAvailabilityError()", Game.lastReceived());
    }

    @Test
    public void withoutAnAccountSignInAsksForOneUntilItIsAdded() {
        start(null);
        GameServicesAdapter.RequestConnect();
        Game.idle();
        // With no account on the device, the sign-in resolution opens the add-account settings
        // screen under request code 9001.
        Intent addAccount = started(9001);
        assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.getAction());
        // The resolution is in progress: asking again starts nothing more.
        GameServicesAdapter.RequestConnect();
        Game.idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        result(addAccount, Activity.RESULT_CANCELED, null);
        assertEquals("GameServiceAdapter.PlayService_SignInCancelled()", Game.lastReceived());

        GameServicesAdapter.RequestConnect();
        Game.idle();
        // Result code 1, neither OK nor CANCELED, is reported as SignInFailed rather than
        // SignInCancelled.
        result(started(9001), 1, null);
        assertEquals("GameServiceAdapter.PlayService_SignInFailed()", Game.lastReceived());

        GameServicesAdapter.RequestConnect();
        Game.idle();
        addAccount = started(9001);
        // The account is added before the OK result so that the connection that follows finds it.
        Game.addGoogleAccount("added@example.com");
        result(addAccount, Activity.RESULT_OK, null);
        assertEquals("GameServiceAdapter.PlayService_Connected()", Game.lastReceived());
        assertEquals("added@example.com", GameServicesAdapter.GetUsername());
    }

    @Test
    public void unlockedAchievementsAreListed() {
        connect("achievements@example.com");
        // Achievement ids go in as one '|'-separated string, and the screen lists them in the same
        // order.
        GameServicesAdapter.UnlockAchievements("first_win|ten_rallies");
        GameServicesAdapter.ListAchievements();
        Game.idle();
        assertEquals(Arrays.asList("first_win", "ten_rallies"),
                started(5001).getStringArrayListExtra(Achievements.EXTRA_UNLOCKED));
    }

    @Test
    public void theLeaderboardsShowTheBestScore() {
        connect("leaderboards@example.com");
        GameServicesAdapter.UpdateLeaderboard("high_score", 120);
        // The later, lower score does not replace 120: the screen shows the best one.
        GameServicesAdapter.UpdateLeaderboard("high_score", 80);
        GameServicesAdapter.ListLeaderboards();
        Game.idle();
        assertEquals(120L, started(5003).getBundleExtra(Leaderboards.EXTRA_SCORES).getLong("high_score"));
    }

    @Test
    public void returningFromTheScreensReachesTheGameAndSignedOutThereDisconnects() {
        connect("screens@example.com");
        GameServicesAdapter.ListAchievements();
        Game.idle();
        // A cancelled return from either screen is reported as ScreenReturned.
        result(started(5001), Activity.RESULT_CANCELED, null);
        assertEquals("GameServiceAdapter.PlayService_ScreenReturned()", Game.lastReceived());
        GameServicesAdapter.ListLeaderboards();
        Game.idle();
        result(started(5003), Activity.RESULT_CANCELED, null);
        assertEquals("GameServiceAdapter.PlayService_ScreenReturned()", Game.lastReceived());

        // 10001: the player signed out from the Play Games screen.
        GameServicesAdapter.ListLeaderboards();
        Game.idle();
        result(started(5003), 10001, null);
        // The adapter takes this result code as a sign-out, so IsConnected turns false.
        assertEquals("GameServiceAdapter.PlayService_Disconnected()", Game.lastReceived());
        assertFalse(GameServicesAdapter.IsConnected());
    }

    @Test
    public void leavingTheMultiplayerScreensCancelsTheAction() {
        connect("multiplayer@example.com");
        // Messages sent before this point, such as PlayService_Connected, are left out of the
        // check.
        int before = Game.unityReceived().size();
        GameServicesAdapter.OpenInvitationInbox();
        Game.idle();
        // An OK result with no data intent means nothing was picked, and it still counts as
        // cancelled.
        result(started(6001), Activity.RESULT_OK, null);
        GameServicesAdapter.OpenInvitationInbox();
        Game.idle();
        // CANCELED with an empty intent is cancelled as well, as is leaving the invitation picker
        // (6101) below.
        result(started(6001), Activity.RESULT_CANCELED, new Intent());
        GameServicesAdapter.SendInvitation();
        Game.idle();
        result(started(6101), Activity.RESULT_CANCELED, null);
        List<String> received = Game.unityReceived();
        assertEquals(Collections.nCopies(3, "GameServiceAdapter.Multiplayer_ActionCancelled()"), received.subList(before, received.size()));
    }
}
