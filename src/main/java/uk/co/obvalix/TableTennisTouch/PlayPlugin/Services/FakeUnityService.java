package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

/**
 * Implements IUnityService by only logging each message through PluginHelpers.Log; nothing is delivered to
 * Unity.
 */
public class FakeUnityService implements IUnityService {
    public void SendMessage(String gameObject, String method, String message) {
        PluginHelpers.Log(
                "> Would have sent the following to Unity:\n" +
                        ">>  gameObject: " + gameObject + "\n" +
                        ">>  method: " + method + "\n" +
                        ">>  " + message
        );
    }
}
