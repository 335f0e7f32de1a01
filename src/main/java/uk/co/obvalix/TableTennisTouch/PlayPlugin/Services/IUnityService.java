/*
 * Contract for forwarding a message to a named Unity game object's method.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

public interface IUnityService {
    void SendMessage(String gameObject, String method, String message);
}
