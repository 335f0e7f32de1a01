// Stand-in for Google Play services (games): an opened saved game. Not the real library; see README.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;

public class Snapshot {
    final GoogleApiClient client;
    final String key;
    /** The store's version of the save when this was opened. */
    final int version;
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    Snapshot(GoogleApiClient client, String key, String name, int version, byte[] data, long lastModified) {
        this.client = client;
        this.key = key;
        this.version = version;
        this.metadata = new SnapshotMetadata(name, lastModified);
        this.contents = new SnapshotContents(data);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
