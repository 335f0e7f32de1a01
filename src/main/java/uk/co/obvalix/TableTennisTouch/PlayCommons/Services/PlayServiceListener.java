/*
 * Adds connection, sign-in and screen-return events to the multiplayer callbacks, so one object
 * can listen to PlayService and its rooms.
 */
package uk.co.obvalix.TableTennisTouch.PlayCommons.Services;

public interface PlayServiceListener extends MultiplayerRoomListener  {
    void PlayServiceCancelledSignIn ();
    void PlayServiceFailedToConnect ();
    void PlayServiceFailedToSignIn ();
    void PlayServiceDisconnected ();
    void PlayServiceConnected ();
    void PlayServiceReturnedFromScreen ();
}
