// Stand-in for Google Play services (games): a metadata change (ignored). Not the real library; see README.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();
}
