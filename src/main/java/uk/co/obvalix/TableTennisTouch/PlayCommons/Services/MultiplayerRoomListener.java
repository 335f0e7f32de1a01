/*
 * Callbacks by which MultiplayerRoom and PlayService report the stages of a multiplayer attempt
 * and pass on received message bytes.
 */
package uk.co.obvalix.TableTennisTouch.PlayCommons.Services;

public interface MultiplayerRoomListener {
    void MultiplayerActionStarted ();
    void MultiplayerActionCancelled ();
    void MultiplayerAcceptedInvitation ();
    void MultiplayerMessageReceived (byte[] data);
    void MultiplayerConnected ();
    void MultiplayerInvitationDeclined ();
    void MultiplayerFailedToConnect ();
    void MultiplayerDisconnected ();
}
