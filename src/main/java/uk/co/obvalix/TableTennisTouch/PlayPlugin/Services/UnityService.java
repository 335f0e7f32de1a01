/*
 * Forwards a string message to a method on a named Unity object, and drops the call when any of
 * the three arguments is null.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import com.unity3d.player.UnityPlayer;

public class UnityService implements IUnityService
{
    @Override
    public void SendMessage(String objectName, String methodName, String message) {
        if (objectName != null && methodName != null && message != null) {
            UnityPlayer.UnitySendMessage(objectName, methodName, message);
        }
    }
}
