/*
 * Connects the activity to Google Play games services through one GoogleApiClient and exposes
 * sign-in, achievements, leaderboards, cloud data and real-time multiplayer to a
 * PlayServiceListener. RequestConnect starts the client; if onConnectionFailed launches a
 * resolution screen, its result comes back to OnActivityResult under 9001 and triggers a
 * reconnect. The data, screen and score calls first check IsConnected, which rechecks device
 * availability, and otherwise do nothing or return null or an empty string. Screens opened here
 * use fixed request codes that the host activity must pass to OnActivityResult, which turns them
 * into listener calls or a new MultiplayerRoom held in room.
 */
package uk.co.obvalix.TableTennisTouch.PlayCommons.Services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.plus.Plus;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.IUnityService;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

public class PlayService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnInvitationReceivedListener {

    /**
     * Static, so it holds the status from the last IsAvailable call by any caller; IsConnected
     * refreshes it each time it runs.
     */
    private static int availabilityStatus;
    private PlayServiceListener listener;

    /**
     * Shows the error for the most recent IsAvailable result, so that must run first. callback
     * runs when the dialog is cancelled, or at once when there is no error the player can resolve.
     * Request code 5002 is routed to PlayServiceReturnedFromScreen.
     */
    public static void DisplayAvailabilityErrorDialog(Activity activity, final Runnable callback) {
        PluginHelpers.Log("PlayService: DisplayAvailabilityErrorDialog   "+availabilityStatus);
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(availabilityStatus, activity, 5002,
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callback.run();
                }
            }
        );

        if (errorDialog != null) errorDialog.show(); else callback.run();
    }

    /**
     * Room from the latest auto-match, invitation send or invitation accept; each new start
     * replaces it, and LeaveRoom and SendMessageUnreliably act on whichever is current.
     */
    private MultiplayerRoom room;


    public static boolean IsAvailable(Activity activity) {
        availabilityStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        return availabilityStatus == ConnectionResult.SUCCESS;
    }

    /**
     * Only Connecting, Connected and SigningIn stop RequestConnect; every other state lets a new
     * connect start.
     */
    private enum State {Unknown, Connecting, Connected, ConnectionFailed, ConnectionSuspended, Disconnected, IntentFailed, SigningIn, SignedIn, SignInCancelled, SignInFailed}


    private final GoogleApiClient mGoogleApiClient;
    private final Activity activity;
    private State state;
    /**
     * Invitation accepted in the prompt or delivered with the connection hint but not yet joined;
     * RespondToInvitation takes it exactly once.
     */
    private Invitation pendingInvitation;
    private final AggregatedCloudField aggregatedCloudField;
    private final CloudCareerStatus careerStatus;

    public PlayService(Activity activity, PlayServiceListener listener, IUnityService unityService) {
        this.activity = activity;
        this.listener = listener;

        // The one client here is shared by the cloud helpers and every MultiplayerRoom this class
        // creates, so its connection state governs all of them.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
                .build();

        aggregatedCloudField = new AggregatedCloudField(mGoogleApiClient, activity);
        careerStatus = new CloudCareerStatus(mGoogleApiClient, unityService, activity);

        // Starting in Disconnected lets the first RequestConnect through and makes Disconnect a
        // no-op before any connect.
        state = State.Disconnected;
    }

    /**
     * The state check makes repeat calls harmless: the client is disconnected and the listener
     * told only when state was something else.
     */
    public void Disconnect() {
        if (state != State.Disconnected) {
            state = State.Disconnected;
            mGoogleApiClient.disconnect();
            listener.PlayServiceDisconnected();
        }
    }

    public String GetCareerStatus() {
        // Returns null rather than an empty string when not connected, unlike GetUsername.
        return !IsConnected() ? null : careerStatus.Get();
    }

    public String GetCloudField(String key) {
        return !IsConnected() ? null : aggregatedCloudField.Get(key);
    }

    public String GetUsername() {
        if (!IsConnected()) return "";
        Player player = Games.Players.getCurrentPlayer(mGoogleApiClient);
        return player == null ? "" : player.getDisplayName();
    }

    /**
     * Because IsAvailable runs on each call, this also refreshes availabilityStatus for
     * DisplayAvailabilityErrorDialog.
     */
    public boolean IsConnected() {
        return IsAvailable(activity) && mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    public void LeaveRoom() {
        if (room != null) room.Leave();
    }

    public void ListAchievements() {
        PluginHelpers.Log("ListAchievements:  " + state.toString());
        if (IsConnected()) {
            Intent intent = Games.Achievements.getAchievementsIntent(mGoogleApiClient);
            // The result returns under 5001, where a cancel reports PlayServiceReturnedFromScreen
            // and result 10001 disconnects.
            activity.startActivityForResult(intent, 5001);
        }
    }

    public void ListLeaderboards() {
        PluginHelpers.Log("List Leaderboards");
        if (IsConnected()) {
            Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient);
            activity.startActivityForResult(intent, 5003);
        }
    }

    public void OpenInvitationInbox() {
        PluginHelpers.Log("Open Invitation Inbox");
        if (IsConnected()) {
            Intent intent = Games.Invitations.getInvitationInboxIntent(mGoogleApiClient);
            activity.startActivityForResult(intent, 6001);
        }
    }

    /**
     * The invitation is cleared before the join starts, so a second call reports
     * MultiplayerActionCancelled instead of joining twice.
     */
    public void RespondToInvitation() {
        if (pendingInvitation == null) {
            listener.MultiplayerActionCancelled();
        } else {
            final Invitation invitation = pendingInvitation;
            pendingInvitation = null;
            listener.MultiplayerActionStarted();
            room = MultiplayerRoom.CreateFromInvitation(mGoogleApiClient, invitation, listener);
        }
    }

    public void RequestConnect() {
        PluginHelpers.Log("Requesting connect");
        // SignedIn, set after a successful sign-in screen, and the failed, cancelled or suspended
        // states all let the connect proceed.
        if (!IsConnected() && state != State.Connecting && state != State.Connected && state != State.SigningIn) {
            this.state = State.Connecting;
            mGoogleApiClient.connect();
        }
    }

    public void SendInvitation() {
        PluginHelpers.Log("Send Invitation");
        if (IsConnected()) {
            // Opponent picker for exactly one opponent with auto-match allowed; its result returns
            // under 6101 and feeds MultiplayerRoom.CreateForInvitation.
            Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(mGoogleApiClient, 1, 1, true);
            activity.startActivityForResult(intent, 6101);
        }
    }

    public void SendMessageUnreliably(byte[] data) {
        if (room != null) room.SendMessageUnreliably(data);
    }

    public void SignOut() {
        PluginHelpers.Log("Signing out");
        if (IsConnected()) {
            // Sign-out is sent while the client is still connected, before Disconnect tears it
            // down.
            Games.signOut(mGoogleApiClient);
            Disconnect();
        }
    }

    public void StartAutoMatch() {
        listener.MultiplayerActionStarted();
        // MultiplayerActionStarted fires before the asynchronous create, and the new room replaces
        // any earlier one.
        room = MultiplayerRoom.CreateForAutoMatch(mGoogleApiClient, listener);
    }

    public void SynchronizeCareerStatus() {
        if (IsConnected()) {
            careerStatus.Synchronize();
        }
    }

    public void SynchronizeCloudFields() {
        if (IsConnected()) {
            aggregatedCloudField.Synchronize();
        }
    }

    public void UpdateCareerStatus(String data) {
        if (IsConnected()) {
            careerStatus.Update(data);
        }
    }

    public void UpdateCloudField(String key, String value) {
        if (IsConnected()) {
            aggregatedCloudField.Update(key, value);
        }
    }

    public void UnlockAchievement(final String id) {
        if (IsConnected()) Games.Achievements.unlock(mGoogleApiClient, id);
    }

    public void UnlockAchievements(final String[] ids) {
        // Each id goes through UnlockAchievement, so the connection is checked per id; an empty
        // array does nothing.
        for (String id : ids) { UnlockAchievement(id); }
    }

    public void UpdateLeaderboard(final String id, int score) {
        if (IsConnected()) Games.Leaderboards.submitScore(mGoogleApiClient, id, score);
    }

    /**
     * Maps request codes to outcomes: 9001 sign-in resolution, 5001 and 5003 the achievement and
     * leaderboard screens, 5002 the availability dialog, 6001 the invitation inbox, 6101 the
     * opponent picker; any other code is ignored.
     */
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9001) {
            if (resultCode == Activity.RESULT_OK) {
                // SignedIn is set before RequestConnect so its guard lets the reconnect through.
                state = State.SignedIn;
                RequestConnect();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                state = State.SignInCancelled;
                listener.PlayServiceCancelledSignIn();
            } else {
                state = State.SignInFailed;
                listener.PlayServiceFailedToSignIn();
            }
        } else if (requestCode == 5001 ||
                requestCode == 5003) {
            // Codes other than RESULT_CANCELED and 10001 are ignored.
            if (resultCode == Activity.RESULT_CANCELED) {
                listener.PlayServiceReturnedFromScreen();
            } else if (resultCode == 10001) {
                Disconnect();
            }
        } else if (requestCode == 5002) {
            listener.PlayServiceReturnedFromScreen();
        } else if (requestCode == 6001) {
            // A cancelled inbox may return no Intent, so data is checked first; an Intent without
            // an invitation extra also counts as cancellation.
            if (data == null || resultCode != Activity.RESULT_OK) {
                listener.MultiplayerActionCancelled();
            } else {
                final Invitation invitation = data.getExtras().getParcelable(Multiplayer.EXTRA_INVITATION);
                if (invitation == null) {
                    listener.MultiplayerActionCancelled();
                } else {
                    listener.MultiplayerActionStarted();
                    room = MultiplayerRoom.CreateFromInvitation(mGoogleApiClient, invitation, listener);
                }
            }
        } else if (requestCode == 6101) {
            if (resultCode == Activity.RESULT_OK) {
                listener.MultiplayerActionStarted();
                // The picker's Intent carries the invitee ids and auto-match counts that
                // CreateForInvitation reads.
                room = MultiplayerRoom.CreateForInvitation(mGoogleApiClient, data, listener);
            } else {
                listener.MultiplayerActionCancelled();
            }
        }
    }



    @Override
    public void onConnected(Bundle bundle) {
        PluginHelpers.Log("PlayServiceConnected");
        state = State.Connected;
        // Registering on each connect routes invitations that arrive during play to
        // onInvitationReceived.
        Games.Invitations.registerInvitationListener(mGoogleApiClient, this);
        listener.PlayServiceConnected();
        // A connection hint that carries an invitation is held until RespondToInvitation, and the
        // listener is told as if the player had accepted.
        if (bundle != null && bundle.getParcelable(Multiplayer.EXTRA_INVITATION) != null) {
            pendingInvitation = bundle.getParcelable(Multiplayer.EXTRA_INVITATION);
            listener.MultiplayerAcceptedInvitation();
            PluginHelpers.Log("Has Pending Invitation");
        }
    }



    // Handle Connection Errors
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        PluginHelpers.Log("onConnectionFailed: " + result.getErrorCode());
        state = State.ConnectionFailed;
        // 9001 ties the resolution screen's result to the sign-in branch of OnActivityResult.
        final int requestCode = 9001;
        if (result.hasResolution()) {
            state = State.SigningIn;
            try {
                // Start an Activity that tries to resolve the error
                result.startResolutionForResult(activity, requestCode);
            } catch (IntentSender.SendIntentException e) {
                // IntentFailed is not in RequestConnect's guard, so a connect is retried at once
                // when the resolution screen cannot be started.
                state = State.IntentFailed;
                RequestConnect();
            }
        } else {
            listener.PlayServiceFailedToConnect();
        }
    }

    @Override
    public void onConnectionSuspended(int result) {
        PluginHelpers.Log("Connection suspended");
        // The client itself is not disconnected here; since state is no longer Disconnected, a
        // later Disconnect still disconnects it and reports PlayServiceDisconnected again.
        state = State.ConnectionSuspended;
        listener.PlayServiceDisconnected();
    }

    @Override
    public void onInvitationReceived(final Invitation invitation) {
        // The first participant's display name is shown as the challenger in the prompt.
        final String name = invitation.getParticipants().get(0).getDisplayName();

        // Every way out of the dialog calls PluginHelpers.ResumeUnity to pair with this call.
        PluginHelpers.PauseUnity();
        new AlertDialog.Builder(activity)
                .setTitle("Table Tennis Touch")
                .setMessage(String.format("%s has challenged you to an online match.\n\nDo you accept?", name))
                .setNegativeButton("no", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Decline errors are only logged, so the code goes on to resume Unity
                            // whether or not the decline succeeds.
                            Games.RealTimeMultiplayer.declineInvitation(mGoogleApiClient, invitation.getInvitationId());
                        } catch (Exception e) {
                            PluginHelpers.Log(e.getMessage());
                        }
                        PluginHelpers.ResumeUnity();
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        try {
                            Games.RealTimeMultiplayer.declineInvitation(mGoogleApiClient, invitation.getInvitationId());
                        } catch (Exception e) {
                            PluginHelpers.Log(e.getMessage());
                        }
                        PluginHelpers.ResumeUnity();
                    }
                })
                .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PluginHelpers.ResumeUnity();
                        dialog.dismiss();
                        // Accepting only stores the invitation; the room is joined when
                        // RespondToInvitation runs.
                        pendingInvitation = invitation;
                        listener.MultiplayerAcceptedInvitation();
                    }
                }).setIcon(android.R.drawable.ic_menu_help).show();
    }

    @Override
    public void onInvitationRemoved(String invitationId) { }
}
