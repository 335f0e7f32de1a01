// Stand-in for the APK expansion zip library's reader over the main and patch files; the patch
// file's entries win. See README.
package com.android.vending.expansion.zipfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final List<File> files;

    /** Reads each file's zip directory, so a file that is no zip fails here (ZipException). */
    ZipResourceFile(List<File> files) throws IOException {
        this.files = files;
        for (File file : files) new ZipFile(file).close();
    }

    /** The entry as a stream that supports reset, or null when no file holds it. */
    public InputStream getInputStream(String path) throws IOException {
        for (int i = files.size() - 1; i >= 0; i--) {
            try (ZipFile zip = new ZipFile(files.get(i))) {
                ZipEntry entry = zip.getEntry(path);
                if (entry != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    InputStream in = zip.getInputStream(entry);
                    byte[] chunk = new byte[8192];
                    for (int n; (n = in.read(chunk)) > 0; ) {
                        bytes.write(chunk, 0, n);
                    }
                    return new ByteArrayInputStream(bytes.toByteArray());
                }
            }
        }
        return null;
    }
}
