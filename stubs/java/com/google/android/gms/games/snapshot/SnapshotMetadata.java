// Stand-in for Google Play services (games): saved game metadata. Not the real library; see README.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final String uniqueName;
    private final long lastModified;

    SnapshotMetadata(String uniqueName, long lastModified) {
        this.uniqueName = uniqueName;
        this.lastModified = lastModified;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public long getLastModifiedTimestamp() {
        return lastModified;
    }
}
