/*
 * Plays two signed-in players against each other. The game plays through GameServicesAdapter on
 * the launched MainActivity. The opponent is a PlayService built directly on a second activity,
 * and its listener is a proxy that records each callback in other. Setup signs both players in and
 * clears the logs, so each test sees only its own messages; teardown leaves any room and
 * disconnects both. The game side is checked through what Unity receives and through the "Unity"
 * and "Glue" logs.
 */
package uk.co.obvalix.TableTennisTouch.PlayCommons.Services;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.obvalix.TableTennisTouch.Game;
import uk.co.obvalix.TableTennisTouch.PlayCommons.Adapters.GameServicesAdapter;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.MainActivity;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.UnityService;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {
    @Rule public final TestName test = new TestName();
    /** What the other player's PlayService reports: method names, with a message's bytes. */
    private final List<String> other = new ArrayList<>();
    private MainActivity activity;
    private PlayService opponent;
    private String me;
    private String them;

    /** The game and a second device, signed in as two players; logs cleared. */
    @Before
    public void twoPlayersSignedIn() {
        // Names built from the test method keep each test's players distinct.
        me = test.getMethodName() + "@game";
        them = test.getMethodName() + "@other";
        Game.install("com.google.android.gms");
        activity = Game.launch();
        GameServicesAdapter.InitialiseFromUnity();
        // The game connects while only its own account is on the device; signIn swaps the account
        // before the opponent connects.
        signIn(me, GameServicesAdapter::RequestConnect);
        // Each call records its method name and, when it has arguments, the first one printed as a
        // byte array, e.g. "MultiplayerMessageReceived [-1, 16]". Because of the cast, only
        // methods with no arguments or a byte[] first argument can be recorded.
        PlayServiceListener recorder = (PlayServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PlayServiceListener.class}, (proxy, method, args) -> {
                    other.add(method.getName() + (args == null ? "" : " " + Arrays.toString((byte[]) args[0])));
                    return null;
                });
        // The opponent's callbacks go to the recorder: after both sign-ins, Unity holds only the
        // game's own PlayService_Connected.
        opponent = new PlayService(Robolectric.buildActivity(Activity.class).setup().get(), recorder, new UnityService());
        signIn(them, opponent::RequestConnect);
        assertEquals(asList(m("PlayService_Connected")), Game.unityReceived());
        // The opponent's callback names have no underscore, unlike the Unity handler names.
        assertEquals(asList("PlayServiceConnected"), other);
        other.clear();
        // Clearing the logs also empties what Game.unityReceived reads, since that comes from the
        // same log.
        ShadowLog.clear();
    }

    @After
    public void leaveAndSignOut() {
        // Rooms are left before disconnecting, and the idle lets the leaving go through first.
        GameServicesAdapter.LeaveRoom();
        opponent.LeaveRoom();
        Game.idle();
        GameServicesAdapter.Disconnect();
        opponent.Disconnect();
    }

    private static void signIn(String player, Runnable connect) {
        // Only one account is on the device at a time, so the client that connects picks this
        // player.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).removeAllAccounts();
        Game.addGoogleAccount(player);
        connect.run();
        Game.idle();
    }

    private static String m(String method) {
        return "GameServiceAdapter." + method + "()";
    }

    private static List<String> lines(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) lines.add(item.msg);
        return lines;
    }

    private static Intent picked(String player) {
        // Invites exactly this one player, with no auto-matched players added.
        return new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(asList(player)))
                .putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
    }

    /** The other player picks the game's player as opponent; the dialog that brings up. */
    private AlertDialog challengeTheGame() {
        // The opponent is handed a picker result for request code 6101 naming the game's player,
        // which sends the game an invitation and brings up its dialog.
        opponent.OnActivityResult(6101, Activity.RESULT_OK, picked(me));
        Game.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void autoMatchedPlayersExchangeMessagesAndALeaveIsReportedOnce() {
        GameServicesAdapter.StartAutoMatch();
        Game.idle();
        opponent.StartAutoMatch();
        Game.idle();
        // The game is told the match started when it asked, and told it is connected once the
        // opponent joined.
        assertEquals(asList(m("Multiplayer_ActionStarted"), m("Multiplayer_Connected")), Game.unityReceived());

        opponent.SendMessageUnreliably(new byte[] {1, 2, 3});
        GameServicesAdapter.SendMessageUnreliably(new byte[] {-1, 16});
        Game.idle();
        // The game logs each message it receives under "Glue", with its size and its bytes in hex.
        assertEquals(asList("Multiplayer_MessageReceived size 3: 01 02 03"), lines("Glue"));
        assertEquals(asList("MultiplayerActionStarted", "MultiplayerConnected", "MultiplayerMessageReceived [-1, 16]"), other);

        opponent.LeaveRoom();
        Game.idle();
        // The opponent leaving reports Disconnected to the game once; the game's own LeaveRoom
        // afterwards sends nothing more.
        List<String> received = asList(m("Multiplayer_ActionStarted"), m("Multiplayer_Connected"), m("Multiplayer_Disconnected"));
        assertEquals(received, Game.unityReceived());
        GameServicesAdapter.LeaveRoom();
        Game.idle();
        assertEquals(received, Game.unityReceived());
    }

    @Test
    public void aPlayerWhoSignsOutOrDisconnectsLeavesTheirRooms() {
        GameServicesAdapter.StartAutoMatch();
        Game.idle();
        // Signing out while waiting takes the game out of the match, so the opponent gets only
        // ActionStarted.
        GameServicesAdapter.SignOut();
        opponent.StartAutoMatch();
        Game.idle();
        assertEquals(asList("MultiplayerActionStarted"), other);

        // Signing in again removes the opponent's account from the device, but the opponent stays
        // connected and the game's new auto-match connects with it.
        signIn(me, GameServicesAdapter::RequestConnect);
        GameServicesAdapter.StartAutoMatch();
        Game.idle();
        assertEquals(m("Multiplayer_Connected"), Game.lastReceived());
        // The other player disconnecting ends the room for the game as well.
        opponent.Disconnect();
        Game.idle();
        assertEquals(m("Multiplayer_Disconnected"), Game.lastReceived());
    }

    @Test
    public void anAcceptedInvitationIsJoinedOnceOnResponding() {
        AlertDialog dialog = challengeTheGame();
        assertEquals(them + " has challenged you to an online match.\n\nDo you accept?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
        // The "Unity" log shows the player paused and resumed before the acceptance is sent.
        assertEquals(asList("pause", "resume", "UnitySendMessage " + m("Multiplayer_AcceptedInvitation")), lines("Unity"));

        // Accepting in the dialog only reports it; RespondToInvitation is what joins the room.
        GameServicesAdapter.RespondToInvitation();
        Game.idle();
        assertEquals(asList(m("Multiplayer_AcceptedInvitation"), m("Multiplayer_ActionStarted"), m("Multiplayer_Connected")),
                Game.unityReceived());
        assertEquals(asList("MultiplayerActionStarted", "MultiplayerConnected"), other);

        // With the invitation used up, a second response is cancelled, arriving as the fourth
        // message.
        GameServicesAdapter.RespondToInvitation();
        Game.idle();
        assertEquals(m("Multiplayer_ActionCancelled"), Game.unityReceived().get(3));
    }

    @Test
    public void aDeclinedInvitationIsReportedToTheInviter() {
        GameServicesAdapter.SendInvitation();
        // SendInvitation launches the picker at once, so no idle is needed before reading it.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6101, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked(them));
        Game.idle();
        // The latest dialog is the opponent's invitation dialog, and declining it is reported to
        // the game as the inviter.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Game.idle();
        assertEquals(asList(m("Multiplayer_ActionStarted"), m("Multiplayer_InvitationDeclined")), Game.unityReceived());
    }

    @Test
    public void anInvitationPickedInTheInboxIsJoined() {
        List<Invitation> invitations = new ArrayList<>();
        // A third client on the game's activity, signed in as the game's player, used to capture
        // the Invitation object that the challenge sends.
        GoogleApiClient inbox = new GoogleApiClient.Builder(activity).build();
        // signIn removes the opponent's account first; the opponent is already connected and stays
        // so.
        signIn(me, inbox::connect);
        Games.Invitations.registerInvitationListener(inbox, new OnInvitationReceivedListener() {
            public void onInvitationReceived(Invitation invitation) { invitations.add(invitation); }
            public void onInvitationRemoved(String invitationId) { }
        });
        challengeTheGame();
        inbox.disconnect();

        GameServicesAdapter.OpenInvitationInbox();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6001, screen.requestCode);
        assertEquals(Invitations.ACTION_INBOX, screen.intent.getAction());
        // The inbox returns the captured invitation under EXTRA_INVITATION, and the game joins
        // that room.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
                new Intent().putExtra(Multiplayer.EXTRA_INVITATION, invitations.get(0)));
        Game.idle();
        assertEquals(asList(m("Multiplayer_ActionStarted"), m("Multiplayer_Connected")), Game.unityReceived());
        assertEquals(asList("MultiplayerActionStarted", "MultiplayerConnected"), other);
    }
}
