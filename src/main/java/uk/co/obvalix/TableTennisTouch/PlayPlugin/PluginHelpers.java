package uk.co.obvalix.TableTennisTouch.PlayPlugin;

import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.IUnityService;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.UnityService;

/** Logging and messages to Unity, shared by every part of the plugin. */
public class PluginHelpers {
  /** Tag of every log line the plugin writes. */
  private static final String TAG = "TableTennisTouch";

  /** The Unity object that receives the handler messages, as CloudCareerStatus addresses it. */
  private static final String UNITY_OBJECT = "GameServiceAdapter";

  private static final IUnityService unityService = new UnityService();

  /** The running Unity player, set by MainActivity once Unity has started. */
  static UnityPlayer unityPlayer;

  public static void Log(String message) {
    Log.i(TAG, message);
  }

  public static void LogWarning(String message) {
    Log.w(TAG, message);
  }

  public static void LogError(String message) {
    Log.e(TAG, message);
  }

  /**
   * Calls the handler's method on the Unity object.
   * @param handler Name of the method to call
   * @param args Arguments, sent as one message separated by '|' (empty when there are none)
   */
  public static void SendMessageToUnityHandler(String handler, String... args) {
    unityService.SendMessage(UNITY_OBJECT, handler, TextUtils.join("|", args));
  }

  /** Null-safe string comparison: two nulls are equal. */
  public static boolean equals(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /** Pauses the running Unity player. */
  public static void PauseUnity() {
    unityPlayer.pause();
  }

  /** Resumes the running Unity player. */
  public static void ResumeUnity() {
    unityPlayer.resume();
  }
}
