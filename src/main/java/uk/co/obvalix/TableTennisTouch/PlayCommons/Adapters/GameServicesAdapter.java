/*
 * A static bridge between Unity and the Google Play Games wrapper PlayService. InitialiseFromJava
 * stores the activity, and InitialiseFromUnity then builds the PlayService with that activity and
 * a listener. The listener turns each service event into a named Unity message, except incoming
 * multiplayer data, which goes to Glue as bytes. The remaining methods forward Unity calls to the
 * single service instance. Some of them return a fallback or do nothing while that instance is
 * missing; the rest need it to exist.
 */
package uk.co.obvalix.TableTennisTouch.PlayCommons.Adapters;

import android.app.Activity;
import android.content.Intent;

import uk.co.obvalix.TableTennisTouch.PlayCommons.Glue;
import uk.co.obvalix.TableTennisTouch.PlayCommons.Services.PlayService;
import uk.co.obvalix.TableTennisTouch.PlayCommons.Services.PlayServiceListener;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.IUnityService;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.UnityService;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

public class GameServicesAdapter {
    
    /**
     * Created only by InitialiseFromUnity and null until then; the guarded methods below check for
     * that, and the others assume it is set.
     */
    private static PlayService playService;
    /**
     * Set by InitialiseFromJava and read when InitialiseFromUnity builds the service and on each
     * IsAvailable call, so InitialiseFromJava has to run first.
     */
    private static Activity activity;
    
    public static void InitialiseFromJava (Activity activity) {
        GameServicesAdapter.activity = activity;
    }
    
    public static void InitialiseFromUnity () {
        
        // Each callback reports one PlayService event to Unity as a fixed message name; editing a
        // string changes the message Unity receives.
        PlayServiceListener callbacks = new PlayServiceListener () {
            @Override
            public void MultiplayerAcceptedInvitation () {
                PluginHelpers.SendMessageToUnityHandler ("Multiplayer_AcceptedInvitation");
            }
            
            @Override
            public void MultiplayerActionCancelled () {
                PluginHelpers.SendMessageToUnityHandler ("Multiplayer_ActionCancelled");
            }
            
            @Override
            public void MultiplayerActionStarted () {
                PluginHelpers.SendMessageToUnityHandler ("Multiplayer_ActionStarted");
            }
            
            @Override
            public void MultiplayerConnected () {
                PluginHelpers.SendMessageToUnityHandler ("Multiplayer_Connected");
            }
            
            @Override
            public void MultiplayerDisconnected () {
                PluginHelpers.SendMessageToUnityHandler ("Multiplayer_Disconnected");
            }
            
            @Override
            public void MultiplayerFailedToConnect () {
                PluginHelpers.SendMessageToUnityHandler ("Multiplayer_FailedToConnect");
            }
            
            @Override
            public void MultiplayerInvitationDeclined () {
                PluginHelpers.SendMessageToUnityHandler ("Multiplayer_InvitationDeclined");
            }
            
            @Override
            public void MultiplayerMessageReceived (byte[] data) {
                // Multiplayer payloads carry data, so the raw bytes and their count go to Glue
                // instead of a message name.
                Glue.Multiplayer_MessageReceived (data, data.length);
            }
            
            @Override
            public void PlayServiceCancelledSignIn () {
                PluginHelpers.SendMessageToUnityHandler ("PlayService_SignInCancelled");
            }
            
            @Override
            public void PlayServiceConnected () {
                PluginHelpers.SendMessageToUnityHandler ("PlayService_Connected");
            }
            
            @Override
            public void PlayServiceDisconnected () {
                PluginHelpers.SendMessageToUnityHandler ("PlayService_Disconnected");
            }
            
            @Override
            public void PlayServiceFailedToConnect () {
                PluginHelpers.SendMessageToUnityHandler ("PlayService_ConnectFailed");
            }
            
            @Override
            public void PlayServiceFailedToSignIn () {
                PluginHelpers.SendMessageToUnityHandler ("PlayService_SignInFailed");
            }
            
            @Override
            public void PlayServiceReturnedFromScreen () {
                PluginHelpers.SendMessageToUnityHandler ("PlayService_ScreenReturned");
            }
        };
        
        IUnityService unityService = new UnityService ();
        // A second call builds a new PlayService with a new listener and replaces the stored one;
        // nothing here disconnects the old one.
        playService = new PlayService (activity, callbacks, unityService);
    }
    
    /**
     * Does nothing until InitialiseFromUnity has created the service, so results that arrive
     * earlier are dropped.
     */
    public static void OnActivityResult (int requestCode, int responseCode, Intent intent) {
        if (playService != null) {
            playService.OnActivityResult (requestCode, responseCode, intent);
        }
    }
    
    /**
     * This method and the other unguarded forwarders below dereference playService directly, so
     * InitialiseFromUnity must have run first.
     */
    public static void Disconnect () {
        playService.Disconnect ();
    }
    
    /**
     * The Runnable sends callbackHandle itself as the Unity message name, so the caller chooses
     * which handler hears about the dialog; PlayService decides when it runs.
     */
    public static void DisplayAvailabilityErrorDialog (final String callbackHandle) {
        PlayService.DisplayAvailabilityErrorDialog (activity, new Runnable () {
            @Override
            public void run () {
                PluginHelpers.SendMessageToUnityHandler (callbackHandle);
            }
        });
    }
    
    public static String GetCareerStatus () {
        // Returns null, not an empty string, while no service exists; GetCloudField does the same.
        return playService == null ? null : playService.GetCareerStatus ();
    }
    
    public static String GetCloudField (String key) {
        return playService == null ? null : playService.GetCloudField (key);
    }
    
    public static String GetUsername () {
        // Checks platform availability rather than playService, so it returns an empty string when
        // the check fails but still needs the service once the check passes.
        return !IsAvailable () ? "" : playService.GetUsername ();
    }
    
    public static boolean IsAvailable () {
        return PlayService.IsAvailable (activity);
    }
    
    public static boolean IsConnected () {
        // Reports false without touching the service when the platform check fails.
        return !IsAvailable () ? false : playService.IsConnected ();
    }
    
    public static void LeaveRoom () {
        playService.LeaveRoom ();
    }
    
    public static void ListAchievements () {
        playService.ListAchievements ();
    }
    
    public static void ListLeaderboards () {
        playService.ListLeaderboards ();
    }
    
    public static void OpenInvitationInbox () {
        playService.OpenInvitationInbox ();
    }
    
    public static void RespondToInvitation () {
        playService.RespondToInvitation ();
    }
    
    public static void RequestConnect () {
        playService.RequestConnect ();
    }
    
    public static void SendInvitation () {
        playService.SendInvitation ();
    }
    
    public static void SendMessageUnreliably (byte[] data) {
        playService.SendMessageUnreliably (data);
    }
    
    public static void SignOut () {
        playService.SignOut ();
    }
    
    public static void StartAutoMatch () {
        playService.StartAutoMatch ();
    }
    
    public static void SynchronizeCareerStatus () {
        // A no-op until the service exists, as in SynchronizeCloudFields and UpdateCloudField.
        if (playService != null) {
            playService.SynchronizeCareerStatus ();
        }
    }
    
    public static void SynchronizeCloudFields () {
        if (playService != null) {
            playService.SynchronizeCloudFields ();
        }
    }
    
    public static void UpdateCareerStatus (String value) {
        playService.UpdateCareerStatus (value);
    }
    
    public static void UpdateCloudField (String key, String value) {
        if (playService != null) {
            playService.UpdateCloudField (key, value);
        }
    }
    
    public static void UnlockAchievement (String achievementId) {
        playService.UnlockAchievement (achievementId);
    }
    
    public static void UnlockAchievements (String achievementIds) {
        // Unity passes the ids joined by '|': "a|b|" splits to ["a","b"], because String.split
        // drops trailing empty strings.
        String[] ids = achievementIds.split ("\\|");
        playService.UnlockAchievements (ids);
    }
    
    public static void UpdateLeaderboard (String leaderboardId, int score) {
        playService.UpdateLeaderboard (leaderboardId, score);
    }
}
