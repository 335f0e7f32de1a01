/*
 * Rewrites the app's old Unity PlayerPrefs XML file in shared_prefs into a second file under a new
 * name, line by line, and leaves the old file in place on success. Migrate builds both paths from
 * GetPath and hands them to DoMigration, which does nothing when the new file already exists or
 * the old one is missing. MigratePlayerPrefs reads each line, and ProcessLine picks a rewrite by
 * regex: a version entry after <map>, a fixed name for numeric-named string entries, or URL
 * encoding of names and values. WriteMigratedContentToNewFile writes the result in one go, and
 * failures dump the old file to the log.
 */
package uk.co.obvalix.TableTennisTouch.plugin.Services;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerPrefsMigrator {
    /**
     * Log tag used by every log call in this class.
     */
    public final static String TAG = "Unity";
    private final Pattern nameValuePairPattern;
    private final Pattern unityDataPattern;
    private final Pattern unityVersionPattern;
    private final Context context;

    public PlayerPrefsMigrator(Context context) {
        this.context = context;
        // Matches a whole line of the form <type name="N">V</type>, with leading whitespace kept
        // in group 1; name and value must each have at least one character, and the closing tag
        // name is not checked against the opening one.
        nameValuePairPattern = Pattern.compile("(\\s*)<(\\w+?)\\s+name=\"(.+?)\">(.+?)</\\w+?>");
        // Matches a self-closing entry <type name="N" value="V" />, with exactly one whitespace
        // character between the two attributes and a non-empty value.
        unityDataPattern = Pattern.compile("(\\s*)<(\\w+?)\\s+name=\"(.+?)\"\\svalue=\"(.+?)\"\\s*/>");
        // Matches a string entry whose name is digits with optional dot-separated digit groups,
        // such as name="12.3"; unlike the other patterns, the text between the tags may be empty.
        unityVersionPattern = Pattern.compile("(\\s*)<string\\s+name=\"\\d+(\\.\\d+)*\">(.*?)</string>");
    }

    /**
     * On a failure other than writing the new file, the old file is logged and then deleted, so a
     * later run finds no old file and skips migration.
     */
    public void Migrate() {
        File file = null;
        try {
            String playerPrefsPath = GetPath();
            if (playerPrefsPath != null) {
                // Both names resolve inside the same shared_prefs directory because GetPath ends
                // with a separator.
                String oldPlayerPrefsPath = playerPrefsPath + "uk.co.obvalix.TableTennisTouch.xml";
                String newPlayerPrefsPath = playerPrefsPath + "uk.co.obvalix.TableTennisTouch.v2.playerprefs.xml";
                // The file is assigned before DoMigration so the catch below can dump and delete
                // the old file if DoMigration throws.
                file = new File(oldPlayerPrefsPath);
                DoMigration(file, new File(newPlayerPrefsPath));
            }
        } catch (Exception e) {
            TryLogFile(file);
            DeleteFile(file);
            Log.e(TAG, "Obvalix - error migrating PlayerPrefs.");
            e.printStackTrace();
        } finally {
            Log.i(TAG, "Obvalix - exiting migration.");
        }
    }

    private void DoMigration(File old, File newFile) {
        // An existing new file marks a finished migration; checking it before the old file means a
        // rerun never reads or deletes the old file again.
        if (newFile.exists()) {
            Log.i(TAG, "Obvalix - new PlayerPrefs file already exists.");
            return;
        }

        if (!old.exists()) {
            Log.i(TAG, "Obvalix - PlayerPrefs file not found.");
            Log.i(TAG, old.getAbsolutePath());
            return;
        }

        Log.i(TAG, "Obvalix - starting PlayerPrefs migration.");
        // Stays null unless reading succeeded, which the catch uses to tell a read failure from a
        // write failure.
        String newPlayerPrefsContent = null;
        try {
            newPlayerPrefsContent = MigratePlayerPrefs(old);
            WriteMigratedContentToNewFile(newPlayerPrefsContent, newFile);
            Log.i(TAG, "Obvalix - successfully migrated PlayerPrefs.");
        } catch (Exception e) {
            Log.e(TAG, "Obvalix - migration of PlayerPrefs failed.");
            TryLogFile(old);
            // The log dump goes first because it needs the file that is deleted next. After a failed
            // write the old file stays for the next run.
            if (newPlayerPrefsContent == null) DeleteFile(old);
        }
    }

    private void DeleteFile(File file) {
        Log.i(TAG, "Obvalix - deleting PlayerPrefs file.");
        // A null file, as when the path lookup failed, does nothing beyond the first log line.
        if (file == null) return;
        if (file.delete()) Log.i(TAG, "Obvalix - successfully deleted: " + file.getAbsolutePath());
        else Log.w(TAG, "Obvalix - unable to delete: " + file.getAbsolutePath());
    }

    private String GetPath() {
        String playerPrefsPath = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo;
            // Builds <dataDir>/shared_prefs/ with a trailing separator so callers can append a
            // bare file name; on any failure the result stays null and Migrate skips migration.
            playerPrefsPath = appInfo.dataDir + File.separatorChar + "shared_prefs" + File.separatorChar;
        } catch (Exception e) {
            Log.w(TAG, "Obvalix - could not create path to PlayerPrefs.");
            e.printStackTrace();
        }
        if ((playerPrefsPath == null) || (playerPrefsPath.equals("")))
            Log.w(TAG, "Obvalix - path to PlayerPrefs was empty.");
        return playerPrefsPath;
    }

    private String MigratePlayerPrefs(File file) throws Exception {
        try {
            StringBuilder newPlayerPrefsFileBuilder = new StringBuilder();

            String line;

            BufferedReader reader = new BufferedReader(new FileReader(file));
            // Lines are handled one at a time, so an entry split across several lines matches no
            // pattern and is copied unchanged.
            while ((line = reader.readLine()) != null) {
                String newLine = ProcessLine(line);
                // Every line, changed or not, gets a trailing \n, so the output uses \n line
                // endings whatever the input used.
                newPlayerPrefsFileBuilder.append(newLine).append("\n");
            }

            String contents = newPlayerPrefsFileBuilder.toString();
            reader.close();

            return contents;
        } catch (Exception e) {
            Log.e(TAG, "Obvalix - could not migrate the PlayerPrefs file: " + e.getMessage());
            e.printStackTrace();
            // Rethrown so DoMigration's catch sees a null result and deletes the unreadable old
            // file.
            throw e;
        }
    }

    private String ProcessLine(String line) {

        // readLine never yields null here, so this guard only passes empty lines straight through.
        if ((line == null) || (line.equals(""))) return line;

        // annotate for new version

        // <map>
        if (line.matches("\\s*<map>")) {
            // Puts the version entry on its own line after <map>; with the newline
            // MigratePlayerPrefs appends, a blank line follows it.
            return String.format("%s\n%s\n", line, "    <int name=\"__UNITY_PLAYERPREFS_VERSION__\" value=\"1\" />");
        }

        // set Unity version

        // <string name="[version number]">...</string>
        Matcher unityVersionMatcher = unityVersionPattern.matcher(line);
        // Tried before the name/value pattern because a numeric-named string line also matches
        // that one and would otherwise only be encoded, not renamed.
        if (unityVersionMatcher.matches()) {
            return ProcessUnityVersion(unityVersionMatcher, line);
        }

        // url encode
        Matcher nameValuePairMatcher = nameValuePairPattern.matcher(line);
        if (nameValuePairMatcher.matches()) {
            return ProcessNameValuePair(nameValuePairMatcher, line);
        }

        // <int name="..." value="..." />
        Matcher unityDataMatcher = unityDataPattern.matcher(line);
        // Self-closing entries cannot match nameValuePairPattern, which needs a closing tag, so
        // they reach this check.
        if (unityDataMatcher.matches()) {
            line = ProcessUnityData(unityDataMatcher, line);
        }

        // other
        return line;
    }

    private String ProcessNameValuePair(Matcher matcher, String line) {
        String replacement;
        try {
            String whitespace = matcher.group(1);
            String type = matcher.group(2);
            String name = matcher.group(3);
            String value = matcher.group(4);
            // Keeps the original whitespace and element type and encodes the name and value
            // separately, so indentation and structure survive; any exception falls back to the
            // untouched line, so one bad entry does not stop the migration.
            replacement = String.format("%s<%s name=\"%s\">%s</%s>", whitespace, type, TryUrlEncoding(name), TryUrlEncoding(value), type);
        } catch (Exception e) {
            Log.e(TAG, "Obvalix - error processing name/value pair. Falling back on original value.");
            Log.e(TAG, line);
            e.printStackTrace();
            replacement = line;
        }
        return replacement;
    }

    private String ProcessUnityData(Matcher matcher, String line) {
        String replacement;
        try {
            String whitespace = matcher.group(1);
            String type = matcher.group(2);
            String name = matcher.group(3);
            String value = matcher.group(4);
            // Same rewrite as ProcessNameValuePair, but it keeps the self-closing value-attribute
            // form.
            replacement = String.format("%s<%s name=\"%s\" value=\"%s\" />", whitespace, type, TryUrlEncoding(name), TryUrlEncoding(value));
        } catch (Exception e) {
            Log.e(TAG, "Obvalix - error processing Unity data. Falling back on original value.");
            Log.e(TAG, line);
            e.printStackTrace();
            replacement = line;
        }
        return replacement;
    }

    private String ProcessUnityVersion(Matcher matcher, String line) {
        String replacement;
        try {
            String whitespace = matcher.group(1);
            // The numeric name is replaced by the fixed text 5.3.1, and only the enclosed text is
            // encoded.
            replacement = String.format("%s<string name=\"%s\">%s</string>", whitespace, "5.3.1", TryUrlEncoding(matcher.group(3)));
        } catch (Exception e) {
            Log.e(TAG, "Obvalix - error processing Unity version. Falling back on original value.");
            Log.e(TAG, line);
            e.printStackTrace();
            replacement = line;
        }
        return replacement;
    }

    private void TryLogFile(File file) {
        Log.i(TAG, "Obvalix - logging PlayerPrefs meta data.");
        if (file == null) return;
        try {
            String line;
            // Incremented before each log call, so the first line logs as 1.
            int lineNumber = 0;
            BufferedReader reader = new BufferedReader(new FileReader(file));

            Log.i(TAG, String.format("path: %s", file.getAbsolutePath()));
            Log.i(TAG, String.format("canRead: %s", file.canRead() ? "yes" : "no"));
            Log.i(TAG, String.format("length: %d", file.length()));

            while ((line = reader.readLine()) != null) {
                lineNumber++;
                Log.i(TAG, String.format("%d\t%s", lineNumber, line));
            }
            Log.i(TAG, "Obvalix - logging PlayerPrefs complete.");

            reader.close();
        } catch (Exception e) {
            Log.e(TAG, "Obvalix - could not log the PlayerPrefs file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private String TryUrlEncoding(String text) {
        try {
            // URLEncoder turns spaces into + and a literal + into %2B, so swapping + for %20
            // afterwards only touches former spaces: "a b+c" becomes "a%20b%2Bc". Text that is
            // already XML-escaped is encoded as it stands, so &amp; becomes %26amp%3B.
            return URLEncoder.encode(text, "utf-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Obvalix - could not URL encode: " + text);
            e.printStackTrace();
            return text;
        }
    }

    private void WriteMigratedContentToNewFile(String content, File newFile) throws Exception {
        // try-with-resources closes the writer before the catch runs, so the delete below acts on
        // a closed file.
        try (FileWriter writer = new FileWriter(newFile)) {
            writer.write(content);
        } catch (Exception e) {
            Log.e(TAG, "Obvalix - could not write migrated content to file: " + newFile.getAbsolutePath());
            e.printStackTrace();
            // The partial file goes, so the next run migrates again.
            newFile.delete();
            throw e;
        }
    }
}
