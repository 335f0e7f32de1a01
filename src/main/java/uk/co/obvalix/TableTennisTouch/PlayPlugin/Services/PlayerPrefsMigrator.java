package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copies the old prefs file into the v2 file with names and values URL-encoded and a version entry
 * added; the old file is left in place after success.
 */
public class PlayerPrefsMigrator
{
  public static final String TAG = "Unity";

  private final Context context;
  private final Pattern nameValuePairPattern;
  private final Pattern unityDataPattern;
  private final Pattern unityVersionPattern;

  /**
   * The version pattern has to be tried before the name/value pattern in ProcessLine, because a
   * version line also matches the name/value form.
   */
  public PlayerPrefsMigrator(Context context)
  {
    this.context = context;

    // <string name="Config">80,80,ffffff,7fbfbf,3f7f7f,6bafaf,40d5d5,00ced1,ffffff,000</string>
    nameValuePairPattern = Pattern.compile("(\\s*)<(\\w+?)\\s+name=\"(.+?)\">(.+?)</\\w+?>");

    // <float name="screenresolution-Width" value="720" />
    unityDataPattern = Pattern.compile("(\\s*)<(\\w+?)\\s+name=\"(.+?)\"\\svalue=\"(.+?)\"\\s*/>");

    // <string name="5.3.1">4.6.5f1</string>
    unityVersionPattern = Pattern.compile("(\\s*)<string\\s+name=\"\\d+(\\.\\d+)*\">(.*?)</string>");
  }

  public void Migrate()
  {
    File file = null;
    try
    {
      String path = GetPath();
      if (path == null) return;

      String existingFilePath = path + "uk.co.obvalix.TableTennisTouch.xml";
      String migrationTarget = path + "uk.co.obvalix.TableTennisTouch.v2.playerprefs.xml";

      file = new File(existingFilePath);
      DoMigration(file, new File(migrationTarget));

    }
    catch (Exception e)
    {
      // A failure at this level also deletes the old file, so a broken file is not retried on the
      // next launch; TryLogFile and DeleteFile accept null.
      TryLogFile(file);
      DeleteFile(file);
      Log.e(TAG, "Obvalix - error migrating PlayerPrefs.");
      e.printStackTrace();
    }
    finally
    {
      Log.i(TAG, "Obvalix - exiting migration.");
    }
  }

  private void DoMigration(File existingFile, File migrationTarget)
  {
    // Checking the target first means a completed migration never reads the old file again.
    if (migrationTarget.exists())
    {
      Log.i(TAG, "Obvalix - new PlayerPrefs file already exists.");
      return;
    }

    if (!existingFile.exists())
    {
      Log.i(TAG, "Obvalix - PlayerPrefs file not found.");
      Log.i(TAG, existingFile.getAbsolutePath());
      return;
    }

    Log.i(TAG, "Obvalix - starting PlayerPrefs migration.");
    String migratedContent = null;
    try
    {
      migratedContent = MigratePlayerPrefs(existingFile);
      WriteMigratedContentToNewFile(migratedContent, migrationTarget);
      Log.i(TAG, "Obvalix - successfully migrated PlayerPrefs.");
    }
    catch (Exception ex)
    {
      Log.e(TAG, "Obvalix - migration of PlayerPrefs failed.");
      TryLogFile(existingFile);
      // A file that could not be read is not retried; after a failed write it stays for the next
      // launch.
      if (migratedContent == null) DeleteFile(existingFile);
    }
  }

  private void DeleteFile(File file)
  {
    Log.i(TAG, "Obvalix - deleting PlayerPrefs file.");

    if (file == null)
    {
      return;
    }

    boolean result = file.delete();

    if (result)
    {
      Log.i(TAG, "Obvalix - successfully deleted: " + file.getAbsolutePath());
    }
    else
    {
      Log.w(TAG, "Obvalix - unable to delete: " + file.getAbsolutePath());
    }
  }

  private String GetPath()
  {
    String path = null;
    try
    {
      PackageManager pm = context.getPackageManager();
      // The trailing separator lets callers append a file name directly; on failure this returns
      // null and Migrate stops.
      path = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir + File.separatorChar + "shared_prefs" + File.separatorChar;
    }
    catch (Exception e)
    {
      Log.w(TAG, "Obvalix - could not create path to PlayerPrefs.");
      e.printStackTrace();
    }

    if (path == null || path.equals(""))
    {
      Log.w(TAG, "Obvalix - path to PlayerPrefs was empty.");
    }

    return path;
  }

  //region Migration

  private String MigratePlayerPrefs(File file) throws Exception
  {
    // Every output line gets a trailing newline, and any read error is rethrown so DoMigration
    // deletes the old file.
    try
    {
      // the following mocks the behaviour of the way the Unity PlayerPrefs file is structured
      // we want to end up with something vaguely like this:

      // <?xml version='1.0' encoding='utf-8' standalone='yes' ?>
      // <map>
      //     <int name="__UNITY_PLAYERPREFS_VERSION__" value="1" />
      //     <int name="I am an int" value="38" />
      //     <long name="I am a long" value="614" />
      //     <float name="I am a float" value="4.6" />
      //     <string name="I am a string">it's a me</string>
      //     <boolean name="I am a boolean" value="true" />
      // </map>

      StringBuilder builder = new StringBuilder();
      String line;
      BufferedReader reader = new BufferedReader(new FileReader(file));

      while((line = reader.readLine()) != null)
      {
        line = ProcessLine(line);
        builder.append(line).append("\n");
      }

      reader.close();

      return builder.toString();
    }
    catch (Exception ex)
    {
      Log.e(TAG, "Obvalix - could not migrate the PlayerPrefs file: " + ex.getMessage());
      ex.printStackTrace();
      throw ex;
    }
  }

  // may return the same line if it doesn't contain data that needs fixing
  // if we have a new line to write back, return this instead
  private String ProcessLine(String line)
  {
    // Only whole-line matches count, so "<map>" followed by other text on the same line gets no
    // version entry.
    if (line == null || line.equals("")) return line;
    if (line.matches("\\s*<map>"))
    {
      // inject the version mimicking that of the the PlayerPrefs version Unity uses
      return String.format("%s\n%s\n", line, "    <int name=\"__UNITY_PLAYERPREFS_VERSION__\" value=\"1\" />");
    }

    // Order matters: the version line must be handled here, or the name/value branch would encode
    // its name instead of setting it to 5.3.1.
    Matcher unityVersionMatcher = unityVersionPattern.matcher(line);
    if (unityVersionMatcher.matches()) return ProcessUnityVersion(unityVersionMatcher, line);

    Matcher nameValuePairMatcher = nameValuePairPattern.matcher(line);
    if (nameValuePairMatcher.matches()) return ProcessNameValuePair(nameValuePairMatcher, line);

    Matcher unityDataMatcher = unityDataPattern.matcher(line);
    if (unityDataMatcher.matches()) return ProcessUnityData(unityDataMatcher, line);

    return line;
  }

  /**
   * The value group needs at least one character, so an empty element like <string
   * name="x"></string> is left unchanged; the closing tag is rewritten to the opening type.
   */
  private String ProcessNameValuePair(Matcher matcher, String line)
  {
    String newLine = line;
    try
    {
      String indentation = matcher.group(1);
      String type = matcher.group(2);
      String name = matcher.group(3);
      String value = matcher.group(4);
      // Name and value are unescaped from XML, then encoded: "a&amp;b" becomes "a%26b" and
      // "high score" becomes "high%20score".
      newLine = String.format("%s<%s name=\"%s\">%s</%s>", indentation, type, TryUrlEncoding(XmlUnescape(name)), TryUrlEncoding(XmlUnescape(value)), type);
    }
    catch (Exception e)
    {
      Log.e(TAG, "Obvalix - error processing name/value pair. Falling back on original value.");
      Log.e(TAG, line);
      e.printStackTrace();
    }

    return newLine;
  }

  private String ProcessUnityData(Matcher matcher, String line)
  {
    String newLine = line;
    try
    {
      String indentation = matcher.group(1);
      String type = matcher.group(2);
      String name = matcher.group(3);
      String value = matcher.group(4);
      newLine = String.format("%s<%s name=\"%s\" value=\"%s\" />", indentation, type, TryUrlEncoding(XmlUnescape(name)), TryUrlEncoding(XmlUnescape(value)));
    }
    catch (Exception e)
    {
      Log.e(TAG, "Obvalix - error processing Unity data. Falling back on original value.");
      Log.e(TAG, line);
      e.printStackTrace();
    }

    return newLine;
  }

  private String ProcessUnityVersion(Matcher matcher, String line)
  {
    String newLine;
    try
    {
      String indentation = matcher.group(1);
      String value = matcher.group(3);
      // The name is always set to 5.3.1 whatever version key the old file held; a value like
      // "4.6.5f1" is unchanged by encoding.
      newLine = String.format("%s<string name=\"%s\">%s</string>", indentation, "5.3.1", TryUrlEncoding(value));
    }
    catch (Exception e)
    {
      Log.e(TAG, "Obvalix - error processing Unity version. Falling back on original value.");
      Log.e(TAG, line);
      e.printStackTrace();
      newLine = line;
    }

    return newLine;
  }

  /**
   * Writes every line of the file to the log, numbered from 1.
   */
  private void TryLogFile(File file)
  {
    Log.i(TAG, "Obvalix - logging PlayerPrefs meta data.");

    if (file == null)
    {
      return;
    }

    try
    {
      BufferedReader reader = new BufferedReader(new FileReader(file));
      String line;
      int count = 0;

      Log.i(TAG, String.format("path: %s", file.getAbsolutePath()));
      Log.i(TAG, String.format("canRead: %s", file.canRead() ? "yes" : "no"));
      Log.i(TAG, String.format("length: %d", file.length()));

      while((line = reader.readLine()) != null)
      {
        count++;
        Log.i(TAG, String.format("%d\t%s", count, line));
      }
      Log.i(TAG, "Obvalix - logging PlayerPrefs complete.");

      reader.close();
    }
    catch (Exception ex)
    {
      Log.e(TAG, "Obvalix - could not log the PlayerPrefs file: " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  /**
   * Resolves the XML escapes of the prefs file ("&amp;", "&#10;" and the rest) by reading the text
   * as an element's content.
   */
  private String XmlUnescape(String text) throws Exception
  {
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(new StringReader("<t>" + text + "</t>"));
    parser.nextTag();
    return parser.nextText();
  }

  private String TryUrlEncoding(String text)
  {
    try
    {
      String encoded = URLEncoder.encode(text, "utf-8");
      encoded = encoded.replaceAll("\\+", "%20");
      return encoded;
    }
    catch (UnsupportedEncodingException ex)
    {
      Log.e(TAG, "Obvalix - could not URL encode: " + text);
      ex.printStackTrace();
    }

    return text;
  }

  private void WriteMigratedContentToNewFile(String migratedContent, File target) throws Exception
  {
    try (FileWriter fileWriter = new FileWriter(target))
    {
      fileWriter.write(migratedContent);
    }
    catch (Exception ex)
    {
      Log.e(TAG, "Obvalix - could not write migrated content to file: " + target.getAbsolutePath());
      ex.printStackTrace();
      // The partial file goes, so the next launch migrates again. Rethrowing makes DoMigration
      // treat a write failure as a failed migration.
      target.delete();
      throw ex;
    }
  }

  //endregion
}
