/*
 * Supplies the DownloaderService base class with the public key, salt and alarm receiver class
 * name it requests through these getters.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.SampleDownloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class SampleDownloaderService extends DownloaderService
{
  private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
  private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

  public byte[] getSALT()
  {
    return SALT;
  }

  public String getAlarmReceiverClassName()
  {
    // Fully qualified name, so it follows the receiver class if moved.
    return SampleAlarmReceiver.class.getName();
  }

  public String getPublicKey()
  {
    return BASE64_PUBLIC_KEY;
  }
}
