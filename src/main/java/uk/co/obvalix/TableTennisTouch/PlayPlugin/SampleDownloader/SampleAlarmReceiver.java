package uk.co.obvalix.TableTennisTouch.PlayPlugin.SampleDownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Restarts the expansion file download when the downloader's alarm fires. */
public class SampleAlarmReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    context.startService(new Intent(context, SampleDownloaderService.class));
  }
}
