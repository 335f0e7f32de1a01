package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.concurrent.atomic.AtomicInteger;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

public class LicenceService
{
  private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
  private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

  public static final int STATUS_UNKNOWN = 0;
  public static final int STATUS_UNSURE = 1;
  public static final int STATUS_LICENSED = 2;
  public static final int STATUS_UNLICENSED = 3;
  public static final int STATUS_ERROR = 4;

  /**
   * Starts at 0, STATUS_UNKNOWN; atomic so values set in checker callbacks are visible to
   * GetStatus on other threads.
   */
  private final AtomicInteger status = new AtomicInteger(0);
  private final LicenseChecker checker;
  private boolean destroyed;

  public LicenceService(Activity activity)
  {
    ContentResolver contentResolver = activity.getContentResolver();
    String packageName = activity.getPackageName();
    String androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
    AESObfuscator obfuscator = new AESObfuscator(SALT, packageName, androidId);
    ServerManagedPolicy serverPolicy = new ServerManagedPolicy(activity, obfuscator);
    checker = new LicenseChecker(activity, serverPolicy, BASE64_PUBLIC_KEY);
  }

  public void Check()
  {
    // After Destroy the checker is shut down, so no request is started.
    if (destroyed)
    {
      return;
    }

    LicenseCheckerCallback callback = new LicenseCheckerCallback()
    {
      @Override
      public void allow(int responseCode)
      {
        PluginHelpers.Log("> allow: " + codeToString(responseCode));
        status.set(STATUS_LICENSED);
      }

      @Override
      public void dontAllow(int responseCode)
      {
        PluginHelpers.Log("> don't allow: " + codeToString(responseCode));

        // retry
        if (responseCode == 1043)
        {
          // 1043 is the code codeToString names Retry; it gives STATUS_UNSURE, and this class
          // never retries itself.
          status.set(STATUS_UNSURE);
          return;
        }

        // not licensed
        if (responseCode == 1297)
        {
          // Only 1297, named Not Licensed, yields STATUS_UNLICENSED; every other refusal is
          // UNSURE.
          status.set(STATUS_UNLICENSED);
          return;
        }

        status.set(STATUS_UNSURE);
      }

      @Override
      public void applicationError(int errorCode)
      {
        PluginHelpers.Log("> error: " + codeToString(errorCode));

        if (errorCode == 1
                || errorCode == 2
                || errorCode == 3
                || errorCode == 5
                || errorCode == 6)
        {
          // Codes 1, 2, 3, 5 and 6 are the errors codeToString names, such as Invalid Public Key;
          // any other, such as 4, gives STATUS_UNSURE.
          status.set(STATUS_ERROR);
        }
        else
        {
          // error is unexpected or recoverable
          status.set(STATUS_UNSURE);
        }
      }
    };

    checker.checkAccess(callback);
  }

  public void Destroy()
  {
    destroyed = true;
    checker.onDestroy();
  }

  public int GetStatus()
  {
    return status.get();
  }

  private String codeToString(int code) {
    switch (code)
    {
      case 641:  return "Licensed";
      case 1297: return "Not Licensed";
      case 1043: return "Retry";
      case 3:    return "Error Not Market Managed";
      case 5:    return "Error Invalid Public Key";
      case 6:    return "Error Missing Permission";
      case 2:    return "Error Non Matching UID";
      case 1:    return "Error Invalid Package Name";
      // Unlisted codes still log their number, as in "Unknown Code 4".
      default:   return "Unknown Code " + code;
    }
  }
}
