/*
 * Opens a saved-game snapshot by name, creating it if missing, and settles conflicts before
 * handing the snapshot to a Callbacks object. Load sets busy and starts an asynchronous open, and
 * OnResult branches on the returned status. On a conflict, Resolve keeps the newer snapshot and
 * feeds the resolve result back into OnResult with a higher retry count. busy stays set across the
 * whole chain and every ending path clears it, so Load refuses overlapping loads.
 */
package uk.co.obvalix.TableTennisTouch.PlayCommons.Services;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

public class SnapshotLoader {

    public interface Callbacks {
        void OnProcessedSuccessfully(Snapshot snapshot);
    }

    /**
     * Caps the conflict chain: OnResult is re-entered with counts 1 through 10, so at most 11
     * resolveConflict calls run, for counts 0 through 10, before giving up.
     */
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 10;
    private final GoogleApiClient googleApiClient;
    /**
     * Set by Load and cleared where the open or resolve chain ends; IsBusy exposes it so callers
     * can tell a refused load from a running one.
     */
    private AtomicBoolean busy;

    public SnapshotLoader (GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
        busy = new AtomicBoolean();
    }

    public boolean IsBusy() { return busy.get(); }

    public void Load(String gameFileKey, final Callbacks callbacks) {

        // Check if we are already loading content
        if (busy.get()) {
            PluginHelpers.Log("> SnapshotLoader.Load -> Busy. Exiting.");
            return;
        }

        // Attempt asynchronous load
        busy.set(true);
        // The true argument asks the API to create the snapshot when none exists under
        // gameFileKey.
        PendingResult<Snapshots.OpenSnapshotResult> pendingResult = Games.Snapshots.open(googleApiClient, gameFileKey, true);
        pendingResult.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
            @Override
            public void onResult(Snapshots.OpenSnapshotResult openSnapshotResult) {
                OnResult(openSnapshotResult, 0, callbacks);
            }
        });
    }

    private void OnResult (Snapshots.OpenSnapshotResult snapshotResult, int retryCount, final Callbacks callbacks) {
        Status status = snapshotResult.getStatus();
        int statusCode = status.getStatusCode();
        switch (statusCode) {
            // Contents unavailable is passed on as a success with the snapshot as returned, so the
            // callback must cope with it.
            case GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE:
                callbacks.OnProcessedSuccessfully(snapshotResult.getSnapshot());
                busy.set(false);
                break;
            case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
                Resolve(snapshotResult, retryCount, callbacks);
                break;
            case GamesStatusCodes.STATUS_OK:
                callbacks.OnProcessedSuccessfully(snapshotResult.getSnapshot());
                busy.set(false);
                break;
            // Any other status ends the load without calling back, so the caller hears nothing on
            // failure.
            default:
                busy.set(false);
        }
    }

    // Picks the more recently modified of the two conflicting snapshots
    private void Resolve(Snapshots.OpenSnapshotResult snapshotResult, final int retryCount, final Callbacks callbacks) {
        final Snapshot snapshot = snapshotResult.getSnapshot();
        final Snapshot conflictingSnapshot = snapshotResult.getConflictingSnapshot();
        Snapshot resolvedSnapshot = snapshot;
        final String conflictId = snapshotResult.getConflictId();
        PluginHelpers.Log("> conflict: [" + retryCount + "]  " + conflictId);
        long snapshotTimestamp = snapshot.getMetadata().getLastModifiedTimestamp();
        long conflictTimestamp = conflictingSnapshot.getMetadata().getLastModifiedTimestamp();
        // On equal timestamps the opened snapshot is kept; for example 1000 against 2000 picks the
        // conflicting one, while 1000 against 1000 keeps the first.
        if (snapshotTimestamp < conflictTimestamp) resolvedSnapshot = conflictingSnapshot;

        Games.Snapshots.resolveConflict(googleApiClient, conflictId, resolvedSnapshot).setResultCallback(
                new ResultCallback<Snapshots.OpenSnapshotResult>() {
                    @Override
                    public void onResult(Snapshots.OpenSnapshotResult resolveResult) {
                        if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                            // A resolve can report a further conflict, so its result goes back
                            // through OnResult, which may call Resolve again.
                            OnResult(resolveResult, retryCount + 1, callbacks);
                        } else {
                            PluginHelpers.Log(">> Could not resolve snapshot conflicts");
                            busy.set(false);
                        }
                    }
                }
        );
    }
}
