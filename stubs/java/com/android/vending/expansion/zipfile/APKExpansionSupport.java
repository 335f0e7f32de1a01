// Stand-in for the APK expansion zip library: finds the expansion files in the app's OBB folder.
// See README.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {
    /**
     * Opens main.<main>.<package>.obb and patch.<patch>.<package>.obb in the OBB folder; null when
     * neither is there or there is no OBB folder (no shared storage).
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
        List<File> files = new ArrayList<>();
        if (context.getObbDir() == null) return null;
        for (String name : new String[] {"main." + mainVersion, "patch." + patchVersion}) {
            File file = new File(context.getObbDir(), name + "." + context.getPackageName() + ".obb");
            if (file.isFile()) {
                files.add(file);
            }
        }
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }
}
