package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.Y;

/**
 * Implements IUnityService by only logging each message through Y.Log; nothing is delivered to
 * Unity.
 */
public class FakeUnityService implements IUnityService {
    public void SendMessage(String gameObject, String method, String message) {
        Y.Log(
                "> Would have sent the following to Unity:\n" +
                        ">>  gameObject: " + gameObject + "\n" +
                        ">>  method: " + method + "\n" +
                        ">>  " + message
        );
    }
}
