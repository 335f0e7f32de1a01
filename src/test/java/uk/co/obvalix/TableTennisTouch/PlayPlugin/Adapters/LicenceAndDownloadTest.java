/*
 * Robolectric tests for the licence check and the expansion download service. The licence status
 * moves from unknown to unlicensed only after Game.idle runs queued work, and it stays unknown if
 * the activity is destroyed before the check begins. The download service, started at launch, ends
 * unlicensed and stops itself, and the alarm receiver starts it again.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import uk.co.obvalix.TableTennisTouch.Game;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.MainActivity;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.SampleDownloader.SampleAlarmReceiver;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.SampleDownloader.SampleDownloaderService;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.LicenceService;

@RunWith(RobolectricTestRunner.class)
public class LicenceAndDownloadTest {
    @Test
    public void licenceCheckEndsUnlicensed() {
        Game.launch();
        LicenceAdapter.InitialiseFromUnity();
        LicenceAdapter.BeginCheck();
        // Right after BeginCheck the status is still unknown, so the check finishes on later work.
        assertEquals(LicenceService.STATUS_UNKNOWN, LicenceAdapter.GetStatus());
        Game.idle();
        assertEquals(LicenceService.STATUS_UNLICENSED, LicenceAdapter.GetStatus());
    }

    @Test
    public void noCheckAfterTheActivityIsDestroyed() {
        // The activity is built directly rather than through Game.launch so the test holds the
        // controller and can drive the lifecycle down to destroy.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        LicenceAdapter.InitialiseFromUnity();
        game.pause().stop().destroy();
        LicenceAdapter.BeginCheck();
        Game.idle();
        // A check begun after destroy never sets a result, even once queued work has run.
        assertEquals(LicenceService.STATUS_UNKNOWN, LicenceAdapter.GetStatus());
    }

    @Test
    public void downloadIsRefusedAndTheAlarmRestartsIt() {
        Application app = RuntimeEnvironment.getApplication();
        Game.launch();
        // Launch alone must start SampleDownloaderService.
        assertEquals(SampleDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<SampleDownloaderService> download = Robolectric.buildService(SampleDownloaderService.class).create().startCommand(0, 1);
        Game.idle();
        // The failure message must be the second entry logged under "DownloaderService", so
        // exactly one entry must come before it.
        assertEquals("Download failed: unlicensed", ShadowLog.getLogsForTag("DownloaderService").get(1).msg);
        // The service stops itself after the refused download.
        assertTrue(shadowOf(download.get()).isStoppedBySelf());

        // The receiver is called by hand with an empty intent, and starting the service again must
        // need nothing from that intent.
        new SampleAlarmReceiver().onReceive(app, new Intent());
        assertEquals(SampleDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
