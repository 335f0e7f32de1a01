/*
 * Opens the app's main expansion zip file, picked by the installed version code, and serves
 * entries from its assets/ folder as input streams. Get only works once the constructor has
 * succeeded. A missing zip file can show up as a thrown FileNotFoundException or as a null result,
 * and both become ExpansionFileNotFoundException.
 */
package uk.co.obvalix.TableTennisTouch.PlayPlugin.Services;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ExpansionFileImageStreamProvider implements IImageStreamProvider
{
    private ZipResourceFile expansionFile;

    private static int GetVersionCode(Activity activity) throws PackageManager.NameNotFoundException
    {
        String packageName = activity.getPackageName();
        // Flags 0 asks for no extra package data, because only versionCode is read.
        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
        return packageInfo.versionCode;
    }

    public ExpansionFileImageStreamProvider(Activity activity)
            throws ExpansionFileNotFoundException, IOException, PackageManager.NameNotFoundException
    {
        int versionCode = GetVersionCode(activity);
        try{
            this.expansionFile =
                    APKExpansionSupport.getAPKExpansionZipFile(activity, versionCode, 0);
        } catch (FileNotFoundException e) {
            throw new ExpansionFileNotFoundException(e);
        }

        // The lookup can return null without throwing, so this covers the second way the file can
        // be missing.
        if(null == expansionFile) throw new ExpansionFileNotFoundException();
    }

    @SuppressWarnings("serial")
	public class ExpansionFileNotFoundException extends Exception
    {
    	ExpansionFileNotFoundException() {}
    	ExpansionFileNotFoundException(IOException e) {
    		super(e);
    	}
    }

    @Override
    public InputStream Get(String fileName) throws IOException
    {
        final String ASSETS_FOLDER = "assets/";
        // Entries are looked up under assets/ inside the zip, so Get("ball.png") reads
        // assets/ball.png.
        fileName = ASSETS_FOLDER + fileName;

        return expansionFile.getInputStream(fileName);
    }
    
}
