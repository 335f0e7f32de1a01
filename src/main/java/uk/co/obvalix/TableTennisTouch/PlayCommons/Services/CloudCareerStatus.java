/*
 * Keeps one career-status string in a Play Games snapshot and mirrors the last saved or read value
 * in SharedPreferences. Update records a pending string and, if the snapshot loader is idle, loads
 * the snapshot and commits the pending string to it. Synchronize loads the snapshot to read it,
 * stores a differing value locally and tells Unity that it changed. lockObject serialises access
 * to the pending string and to the local copy across callers and loader callbacks.
 */
package uk.co.obvalix.TableTennisTouch.PlayCommons.Services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.Services.IUnityService;
import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

public class CloudCareerStatus {
    
    /**
     * Used both as the snapshot name and as the preference key for the local copy.
     */
    private final String             KEY="CareerStatus.1";
    private final SnapshotLoader     loader;
    private final GoogleApiClient    googleApiClient;
    private final IUnityService      unityService;
    private final SharedPreferences  sharedPreferences;
    private final Object             lockObject=new Object();
    
    /**
     * The newest value waiting to be committed; the write callback reads it only when it runs.
     */
    private String                   stringToWrite;
    
    public CloudCareerStatus (GoogleApiClient googleApiClient, IUnityService unityService, Activity activity) {
        this.googleApiClient=googleApiClient;
        this.unityService=unityService;
        this.sharedPreferences=activity.getSharedPreferences ("CloudCareerStatus.1", Context.MODE_PRIVATE);
        this.loader=new SnapshotLoader (googleApiClient);
    }
    
    public String Get () {
        synchronized (lockObject) {
            return GetCareerStatus ();
        }
    }
    
    public void Synchronize () {
        if (!loader.IsBusy ()) {
            LoadSnapshotAndRead ();
        }
    }
    
    public void Update (String stringToWrite) {
        synchronized (lockObject) {
            String currentValue=GetCareerStatus ();
            // Skips only a value equal to the stored copy; a null stored value always lets the
            // write through.
            if (currentValue!=null && currentValue.equals (stringToWrite)) {
                PluginHelpers.Log ("> CloudCareerStatus.Update: ignoring");
                return;
            }
            this.stringToWrite=stringToWrite;
        }
        // If the loader is busy, nothing starts now; a write already loading commits whatever
        // stringToWrite holds when its callback runs.
        if (!loader.IsBusy ()) {
            LoadSnapshotAndWrite ();
        }
    }
    
    private void LoadSnapshotAndWrite () {
        loader.Load (KEY, new SnapshotLoader.Callbacks () {
            @Override
            public void OnProcessedSuccessfully (Snapshot snapshot) {
                // The lock is held through encoding, commit and caching, so Update cannot change
                // stringToWrite partway through.
                synchronized (lockObject) {
                    byte[] data;
                    try {
                        data=stringToWrite.getBytes ("UTF8");
                    } catch (UnsupportedEncodingException e) {
                        PluginHelpers.Log ("> CloudCareerStatus.LoadSnapshotAndWrite: failed to convert string to byte[]: "+e.getMessage ());
                        return;
                    }
                    snapshot.getSnapshotContents ().writeBytes (data);
                    Games.Snapshots.commitAndClose (googleApiClient, snapshot, SnapshotMetadataChange.EMPTY_CHANGE);
                    PluginHelpers.Log ("> CloudCareerStatus.LoadSnapshotAndWrite:  saved "+stringToWrite);
                    // The local copy changes only after the commit call, so Get returns the last
                    // committed value, never the pending one.
                    SetCareerStatus (stringToWrite);
                }
            }
        });
    }
    
    private void LoadSnapshotAndRead () {
        loader.Load (KEY, new SnapshotLoader.Callbacks () {
            @Override
            public void OnProcessedSuccessfully (Snapshot snapshot) {
                byte[] bytesFromCloudWithPadding;
                try {
                    bytesFromCloudWithPadding=snapshot.getSnapshotContents ().readFully ();
                } catch (IOException e) {
                    PluginHelpers.Log ("> CloudCareerStatus.LoadSnapshotAndRead: failed to read snapshot contents fully: "+e.getMessage ());
                    return;
                } finally {
                    // The snapshot is only read, so it is discarded and closed on both the success
                    // path and the IOException path.
                    Games.Snapshots.discardAndClose (googleApiClient, snapshot);
                }
                String valueFromCloud=new String (bytesFromCloudWithPadding);
                synchronized (lockObject) {
                    String currentValue=GetCareerStatus ();
                    // A cloud value equal to the local copy causes no store and no Unity message.
                    if (valueFromCloud.equals (currentValue)) {
                        PluginHelpers.Log ("> CloudCareerStatus.LoadSnapshotAndRead: ignoring");
                        return;
                    }
                    SetCareerStatus (valueFromCloud);
                }
                // Sent outside the lock, and it names the field but not the value, which is read
                // back through Get.
                unityService.SendMessage ("GameServiceAdapter", "Changed", "CareerStatus");
            }
        });
    }
    
    private String GetCareerStatus () {
        return sharedPreferences.getString (KEY, null);
    }
    
    private void SetCareerStatus (String value) {
        SharedPreferences.Editor editor=sharedPreferences.edit ();
        editor.putString (KEY, value);
        // apply makes the new value visible to later reads at once and writes it to disk in the
        // background.
        editor.apply ();
    }
}
