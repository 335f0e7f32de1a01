/*
 * Robolectric tests for what launch does with Unity PlayerPrefs. An old shared_prefs file is
 * copied to a new file name with its keys and string values percent-encoded, a version marker
 * added and one key renamed. The old file stays. An existing new file is left as it is, and an old
 * file that cannot be read is deleted, with no new file written.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import uk.co.obvalix.TableTennisTouch.Game;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.Adapters.MetaAdapter;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Both files live in the app's shared_prefs folder under its data directory.
     */
    private final File oldPrefs = prefs("uk.co.obvalix.TableTennisTouch.xml");
    private final File newPrefs = prefs("uk.co.obvalix.TableTennisTouch.v2.playerprefs.xml");

    private static File prefs(String name) {
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/shared_prefs/" + name);
    }

    private static void write(File file, String text) throws Exception {
        // shared_prefs may not exist yet in a fresh test app, so it is created first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void launchMigratesThePlayerPrefsAndSetsTheAdaptersGoing() throws Exception {
        // The old file uses XML entities: &amp; for &, &quot; for " and &#10; for a newline.
        write(oldPrefs, "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"player name\">Tom &amp; &quot;Jerry&quot;</string>\n"
                + "    <string name=\"motto\">first line&#10;second line</string>\n"
                + "    <float name=\"sound &amp; volume\" value=\"0.5\" />\n"
                + "    <string name=\"4.6.5\">4.6.5f1</string>\n</map>\n");
        Game.launch();
        // After XML decoding, names and string values are percent-encoded: space as %20, & as %26,
        // " as %22 and newline as %0A. The float keeps its value with only its name encoded, the
        // int marker with value 1 comes first followed by a blank line, and key "4.6.5" becomes
        // "5.3.1" with its value kept.
        assertEquals("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <int name=\"__UNITY_PLAYERPREFS_VERSION__\" value=\"1\" />\n\n"
                + "    <string name=\"player%20name\">Tom%20%26%20%22Jerry%22</string>\n"
                + "    <string name=\"motto\">first%20line%0Asecond%20line</string>\n"
                + "    <float name=\"sound%20%26%20volume\" value=\"0.5\" />\n"
                + "    <string name=\"5.3.1\">4.6.5f1</string>\n</map>\n", read(newPrefs));
        // Migration copies rather than moves, so the old file remains.
        assertTrue(oldPrefs.exists());
        assertEquals("1.0", MetaAdapter.GetVersionName());
    }

    @Test
    public void anExistingMigrationIsLeftAlone() throws Exception {
        write(oldPrefs, "<map>\n</map>\n");
        write(newPrefs, "<map>kept</map>\n");
        Game.launch();
        // An existing new file is not overwritten, even when the old one is present.
        assertEquals("<map>kept</map>\n", read(newPrefs));
    }

    @Test
    public void anUnreadableOldFileIsDeleted() {
        // The old path is made a folder so it cannot be read as a file.
        oldPrefs.mkdirs();
        Game.launch();
        assertFalse(oldPrefs.exists());
        assertFalse(newPrefs.exists());
    }
}
