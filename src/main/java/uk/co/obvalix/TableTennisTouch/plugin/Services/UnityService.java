/*
 * Forwards a message to a method on a named Unity game object through UnityPlayer, and drops the
 * call when any argument is null.
 */
package uk.co.obvalix.TableTennisTouch.plugin.Services;

import com.unity3d.player.UnityPlayer;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.IUnityService;

public class UnityService implements IUnityService {

    @Override
    public void SendMessage(String gameObject, String methodName, String message) {
        if (gameObject == null || methodName == null || message == null) return;
        UnityPlayer.UnitySendMessage(gameObject, methodName, message);
    }
}
