/*
 * Keeps one named string in a Play Games snapshot, with a SharedPreferences copy of the last value
 * saved or read. Update records a pending string and, if the snapshot loader is idle, loads the
 * snapshot and commits the pending string. Synchronize loads the snapshot to read it and, when the
 * cloud string differs from the local copy, stores it and passes it to Callbacks. lockObject
 * guards the pending string and the local copy. Exceptions thrown while starting an update or a
 * load are logged and swallowed.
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

import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

public class CloudField {
    
    /**
     * Used as the SharedPreferences file name, the entry key inside it and the snapshot name, so
     * two fields with the same key share all three.
     */
    private final String             key;
    private final Callbacks          callbacks;
    private final SnapshotLoader     loader;
    private final GoogleApiClient    googleApiClient;
    private final SharedPreferences  sharedPreferences;
    private final Object             lockObject=new Object();
    
    /**
     * The newest value waiting to be committed; the write callback reads it only when it runs.
     */
    private String                   stringToWrite;
    
    public CloudField (GoogleApiClient googleApiClient, Activity activity, String key, Callbacks callbacks) {
        this.googleApiClient=googleApiClient;
        this.key=key;
        this.callbacks=callbacks;
        this.sharedPreferences=activity.getSharedPreferences (key, Context.MODE_PRIVATE);
        this.loader=new SnapshotLoader (googleApiClient);
    }
    
    public String Get () {
        synchronized (lockObject) {
            return GetCachedValue ();
        }
    }
    
    public void Synchronize () {
        if (!loader.IsBusy ()) {
            LoadSnapshotAndRead ();
        }
    }
    
    public void Update (String stringToWrite) {
        // A failure is logged and not rethrown, so the caller cannot tell it happened and the
        // local copy stays as it was.
        try {
            synchronized (lockObject) {
                String currentValue=GetCachedValue ();
                // Skips only a value equal to the local copy; while that copy is null, every value
                // is written.
                if (currentValue!=null && currentValue.equals (stringToWrite)) {
                    PluginHelpers.Log (String.format ("> CloudField.Update: [%s] ignoring", key));
                    return;
                }
                this.stringToWrite=stringToWrite;
            }
            // If the loader is busy, nothing starts now; a write already loading commits whatever
            // stringToWrite holds when its callback runs.
            if (!loader.IsBusy ()) {
                LoadSnapshotAndWrite ();
            }
        } catch (Exception ex) {
            PluginHelpers.Log ("CloudField.Update exception: " + ex.getMessage ());
            ex.printStackTrace ();
        }
    }
    
    
    /**
     * Receives the full new string after a read finds a value that differs from the local copy; it
     * is called outside lockObject, on whichever thread runs the loader callback.
     */
    public static interface Callbacks {
        public void ChangeReceived (String newValue);
    }
    
    
    private void LoadSnapshotAndWrite () {
        try {
            loader.Load (key, new SnapshotLoader.Callbacks () {
                @Override
                public void OnProcessedSuccessfully (Snapshot snapshot) {
                    // The lock is held through encoding, commit and caching, so Update cannot
                    // replace stringToWrite partway through.
                    synchronized (lockObject) {
                        byte[] data;
                        try {
                            data=stringToWrite.getBytes ("UTF8");
                        } catch (UnsupportedEncodingException e) {
                            PluginHelpers.Log ("> CloudField.LoadSnapshotAndWrite: failed to convert string to byte[]: "+e.getMessage ());
                            return;
                        }
                        snapshot.getSnapshotContents ().writeBytes (data);
                        Games.Snapshots.commitAndClose (googleApiClient, snapshot, SnapshotMetadataChange.EMPTY_CHANGE);
                        PluginHelpers.Log ("> CloudField.LoadSnapshotAndWrite:  saved "+key+"     "+stringToWrite);
                        // The local copy changes only after the commit call, so Get returns the
                        // last committed value, never the pending one.
                        SetCachedValue (stringToWrite);
                    }
                }
            });
        } catch (Exception ex) {
            PluginHelpers.Log ("CloudField.LoadSnapshotAndWrite exception: " + ex.getMessage ());
            ex.printStackTrace ();
        }
    }
    
    private void LoadSnapshotAndRead () {
        try {
            loader.Load (key, new SnapshotLoader.Callbacks () {
                @Override
                public void OnProcessedSuccessfully (Snapshot snapshot) {
                    byte[] bytesFromCloudWithPadding;
                    try {
                        bytesFromCloudWithPadding=snapshot.getSnapshotContents ().readFully ();
                    } catch (IOException e) {
                        PluginHelpers.Log ("> CloudField.LoadSnapshotAndRead: failed to read snapshot contents fully: "+e.getMessage ());
                        return;
                    } finally {
                        // The snapshot is only read, so it is discarded and closed on both the
                        // success path and the IOException path.
                        Games.Snapshots.discardAndClose (googleApiClient, snapshot);
                    }
                    String valueFromCloud=new String (bytesFromCloudWithPadding);
                    synchronized (lockObject) {
                        String currentValue=GetCachedValue ();
                        // A cloud value equal to the local copy causes no store and no callback.
                        if (valueFromCloud.equals (currentValue)) {
                            PluginHelpers.Log ("> CloudField.LoadSnapshotAndRead: ignoring as same");
                            return;
                        }
                        SetCachedValue (valueFromCloud);
                    }
                    // Called after the lock is released, so the callback can call Get or Update
                    // without waiting on this field's lock.
                    callbacks.ChangeReceived (valueFromCloud);
                }
            });
        } catch (Exception ex) {
            PluginHelpers.Log ("CloudField.LoadSnapshotAndRead exception: " + ex.getMessage ());
            ex.printStackTrace ();
        }
    }
    
    private String GetCachedValue () {
        return sharedPreferences.getString (key, null);
    }
    
    /**
     * apply makes the new value visible to later reads at once and writes it to disk in the
     * background.
     */
    private void SetCachedValue (String value) {
        SharedPreferences.Editor editor=sharedPreferences.edit ();
        editor.putString (key, value);
        editor.apply ();
    }
}
