/*
 * Tests the cloud saves behind GameServicesAdapter against saved-game snapshots. The career status
 * is stored in "CareerStatus.1", and the cloud fields are batched by a timer thread into
 * "AggregatedCloudField1". A second client, otherDevice, signed in as the same player, opens and
 * commits those snapshots as another device would. The Synchronize calls must then pull its
 * changes into the game and tell Unity what changed. received returns Unity messages past the
 * count in seen, settle waits out the timer, and cloudFieldWrites reads the write log.
 */
package uk.co.obvalix.TableTennisTouch.PlayCommons.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.obvalix.TableTennisTouch.Game;
import uk.co.obvalix.TableTennisTouch.PlayCommons.Adapters.GameServicesAdapter;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * Prefix of the log line written for each aggregated-field save. It is matched exactly, spaces
     * included, and the rest of the line is the saved string.
     */
    private static final String SAVED = "> CloudField.LoadSnapshotAndWrite:  saved AggregatedCloudField1     ";
    @Rule public final TestName test = new TestName();
    private GoogleApiClient otherDevice;
    /**
     * Count of Unity messages already examined; signIn sets it so the tests never see the connect
     * messages.
     */
    private int seen;

    @Before
    public void signIn() {
        // The stand-in's saved games outlive each test, so every test plays as its own player.
        Game.install("com.google.android.gms");
        Game.addGoogleAccount(test.getMethodName() + "@example.com");
        // Built on the game's activity but as a separate client, so its commits act as another
        // device with the same account.
        otherDevice = new GoogleApiClient.Builder(Game.launch()).build();
        GameServicesAdapter.InitialiseFromUnity();
        GameServicesAdapter.RequestConnect();
        otherDevice.connect();
        Game.idle();
        seen = Game.unityReceived().size();
    }

    /** What Unity received since the last call. */
    private List<String> received() {
        List<String> all = Game.unityReceived();
        List<String> news = new ArrayList<>(all.subList(seen, all.size()));
        seen = all.size();
        return news;
    }

    private Snapshot open(String name) {
        return open(otherDevice, name);
    }

    private static Snapshot open(GoogleApiClient device, String name) {
        Snapshot[] opened = new Snapshot[1];
        // The third argument asks for the snapshot to be created if absent. A lambda cannot assign
        // a local variable, hence the one-element array, which stays null if the idle does not run
        // the callback.
        Games.Snapshots.open(device, name, true).setResultCallback(r -> opened[0] = r.getSnapshot());
        Game.idle();
        return opened[0];
    }

    private void commit(Snapshot snapshot, String text) {
        snapshot.getSnapshotContents().writeBytes(text.getBytes());
        // EMPTY_CHANGE commits the new contents without altering the snapshot's metadata.
        Games.Snapshots.commitAndClose(otherDevice, snapshot, SnapshotMetadataChange.EMPTY_CHANGE);
    }

    private static String read(Snapshot snapshot) throws Exception {
        return new String(snapshot.getSnapshotContents().readFully());
    }

    /** Waits for the cloud fields' debounce timer to hand its write over, then runs what it posted. */
    private static void settle() throws InterruptedException {
        // Polls at most 100 times, 50 ms apart (up to 5 s), while a thread named
        // "AggregatedCloudFieldTimer" is alive; the idle afterwards runs what the timer posted to
        // the main thread.
        for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("AggregatedCloudFieldTimer")); i++) {
            Thread.sleep(50);
        }
        Game.idle();
    }

    private static List<String> cloudFieldWrites() {
        List<String> writes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TableTennisTouch")) {
            if (item.msg.startsWith(SAVED)) writes.add(item.msg.substring(SAVED.length()));
        }
        return writes;
    }

    @Test
    public void careerStatusIsSavedAndTakesAnotherDevicesChange() throws Exception {
        GameServicesAdapter.UpdateCareerStatus("level 3");
        Game.idle();
        assertEquals("level 3", GameServicesAdapter.GetCareerStatus());
        Snapshot cloud = open("CareerStatus.1");
        assertEquals("level 3", read(cloud));
        commit(cloud, "level 4");

        GameServicesAdapter.SynchronizeCareerStatus();
        Game.idle();
        // The change is reported once, under the name CareerStatus, and the new value is readable
        // at once.
        assertEquals(Arrays.asList("GameServiceAdapter.Changed(CareerStatus)"), received());
        assertEquals("level 4", GameServicesAdapter.GetCareerStatus());
        GameServicesAdapter.SynchronizeCareerStatus();
        Game.idle();
        // Nothing changed since the last read, so nothing is sent.
        assertEquals(Arrays.asList(), received());

        // Reading closed the snapshot again, so the game can still write it.
        GameServicesAdapter.UpdateCareerStatus("level 5");
        Game.idle();
        assertEquals("level 5", read(open("CareerStatus.1")));
    }

    @Test
    public void cloudFieldsAreWrittenTogetherAndTakeAnotherDevicesChange() throws Exception {
        GameServicesAdapter.UpdateCloudField("a", "1");
        GameServicesAdapter.UpdateCloudField("b", "2");
        settle();
        // Two updates before the timer fires give a single write holding both fields as name`value
        // pairs joined by '|'.
        assertEquals(Arrays.asList("a`1|b`2"), cloudFieldWrites());
        Snapshot cloud = open("AggregatedCloudField1");
        assertEquals("a`1|b`2", read(cloud));
        commit(cloud, "a`1|b`3");

        GameServicesAdapter.SynchronizeCloudFields();
        Game.idle();
        // Only b differs from the local copy, so only b is named.
        assertEquals(Arrays.asList("GameServiceAdapter.CloudService_ChangeReceived(b)"), received());
        assertEquals("3", GameServicesAdapter.GetCloudField("b"));
        assertEquals("1", GameServicesAdapter.GetCloudField("a"));

        // Reading closed the snapshot again, so the game can still write it.
        GameServicesAdapter.UpdateCloudField("a", "4");
        settle();
        assertEquals("a`4|b`3", read(open("AggregatedCloudField1")));
    }

    @Test
    public void savedFieldsOutliveARestartAndAnUpdateKeepsThem() throws Exception {
        GameServicesAdapter.UpdateCloudField("best_score", "777");
        GameServicesAdapter.UpdateCloudField("player_name", "Lea");
        settle();
        // The game restarts: a new activity, and Unity initialises the adapters again.
        Game.launch();
        GameServicesAdapter.InitialiseFromUnity();
        GameServicesAdapter.RequestConnect();
        Game.idle();
        GameServicesAdapter.SynchronizeCloudFields();
        Game.idle();
        assertEquals("777", GameServicesAdapter.GetCloudField("best_score"));

        GameServicesAdapter.UpdateCloudField("paddle", "green");
        settle();
        // The fields were set in the order best_score, player_name, paddle but are saved sorted by
        // name, and the write keeps the two fields from before the restart.
        assertEquals("best_score`777|paddle`green|player_name`Lea", read(open("AggregatedCloudField1")));
    }

    @Test
    public void aConflictIsResolvedToTheNewerSnapshot() {
        GoogleApiClient laptop = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build();
        laptop.connect();
        Game.idle();
        Snapshot stale = open(laptop, "CareerStatus.1");
        commit(open("CareerStatus.1"), "level 5");
        // Committed after "level 5" from an older open: the conflicting version, and the newer one.
        commit(stale, "level 6");

        GameServicesAdapter.SynchronizeCareerStatus();
        Game.idle();
        // Synchronising resolves the conflict to "level 6", the later commit, and reports it as a
        // change.
        assertEquals("level 6", GameServicesAdapter.GetCareerStatus());
        assertEquals(Arrays.asList("GameServiceAdapter.Changed(CareerStatus)"), received());
    }

    @Test
    public void anUnchangedFieldIsNotRewrittenAndABadCloudPairIsSkipped() throws Exception {
        GameServicesAdapter.UpdateCloudField("a", "1");
        settle();
        // Changed and changed back before the write: the same string reaches the cloud field.
        GameServicesAdapter.UpdateCloudField("a", "2");
        GameServicesAdapter.UpdateCloudField("a", "1");
        settle();
        // The value went 1, 2, 1 within one timer period, so the serialised string equalled the
        // last write and no second save was logged.
        assertEquals(Arrays.asList("a`1"), cloudFieldWrites());

        // "b" has no '`' separator, so that pair is skipped, while a and c change.
        commit(open("AggregatedCloudField1"), "a`5|b|c`3");
        GameServicesAdapter.SynchronizeCloudFields();
        Game.idle();
        // The changed names arrive as one message joined by '|'.
        assertEquals(Arrays.asList("GameServiceAdapter.CloudService_ChangeReceived(a|c)"), received());
        assertEquals("5", GameServicesAdapter.GetCloudField("a"));
        assertNull(GameServicesAdapter.GetCloudField("b"));
        assertEquals("3", GameServicesAdapter.GetCloudField("c"));
    }
}
