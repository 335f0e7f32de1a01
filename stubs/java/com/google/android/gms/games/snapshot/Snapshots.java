// Stand-in for Google Play services (games): saved games per player and name, process-wide. Not the real library; see README.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Snapshots {
    public static class OpenSnapshotResult implements Result {
        private final Status status;
        private final Snapshot snapshot;
        private final Snapshot conflicting;
        private final String conflictId;

        OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflicting, String conflictId) {
            this.status = new Status(statusCode);
            this.snapshot = snapshot;
            this.conflicting = conflicting;
            this.conflictId = conflictId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflicting;
        }

        public String getConflictId() {
            return conflictId;
        }
    }

    /** A stored save and, after a stale commit, the conflicting version. */
    private static class Saved {
        byte[] data = new byte[0];
        long time;
        int version;
        byte[] conflictData;
        long conflictTime;
        String conflictId;
        /** The clients that have it open: each must commit or discard it before opening it again. */
        final Set<GoogleApiClient> openBy = new HashSet<>();
    }

    /** Keyed by "player id/name". */
    private static final Map<String, Saved> STORE = new HashMap<>();
    private static long lastTime;
    private static int conflicts;

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean create) {
        String player = client.getAccountName();
        if (player == null) return result(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null, null, null);
        String key = player + "/" + name;
        synchronized (STORE) {
            Saved saved = STORE.get(key);
            if (saved == null) {
                if (!create) return result(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
                STORE.put(key, saved = new Saved());
                saved.time = tick();
            }
            if (!saved.openBy.add(client)) return result(GamesStatusCodes.STATUS_INTERNAL_ERROR, null, null, null);
            Snapshot current = new Snapshot(client, key, name, saved.version, saved.data, saved.time);
            if (saved.conflictId == null) return result(GamesStatusCodes.STATUS_OK, current, null, null);
            return result(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, current,
                    new Snapshot(client, key, name, saved.version, saved.conflictData, saved.conflictTime), saved.conflictId);
        }
    }

    /**
     * Stores the bytes with the commit time. A snapshot opened before another commit of the save,
     * or committed while a conflict waits, becomes the conflicting version instead.
     */
    public void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (STORE) {
            Saved saved = STORE.get(snapshot.key);
            saved.openBy.remove(snapshot.client);
            byte[] data = snapshot.getSnapshotContents().data.clone();
            if (snapshot.version == saved.version && saved.conflictId == null) {
                saved.data = data;
                saved.time = tick();
                saved.version++;
            } else {
                saved.conflictData = data;
                saved.conflictTime = tick();
                saved.conflictId = "conflict-" + ++conflicts;
            }
        }
    }

    /** Closes the snapshot and keeps nothing of it. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        synchronized (STORE) {
            STORE.get(snapshot.key).openBy.remove(snapshot.client);
        }
    }

    /** Keeps the chosen version (bytes and time) if the conflict is still open, then answers like open. */
    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot chosen) {
        synchronized (STORE) {
            Saved saved = STORE.get(chosen.key);
            saved.openBy.remove(chosen.client);
            if (saved != null && conflictId.equals(saved.conflictId)) {
                saved.data = chosen.getSnapshotContents().data.clone();
                saved.time = chosen.getMetadata().getLastModifiedTimestamp();
                saved.version++;
                saved.conflictData = null;
                saved.conflictId = null;
            }
            return open(client, chosen.getMetadata().getUniqueName(), false);
        }
    }

    private static PendingResult<OpenSnapshotResult> result(int status, Snapshot s, Snapshot conflicting, String conflictId) {
        return new PendingResult<>(new OpenSnapshotResult(status, s, conflicting, conflictId));
    }

    /** The commit clock: the current time, but strictly increasing. */
    private static long tick() {
        return lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
    }
}
