/*
 * Stores many key/value strings in one CloudField by serialising a sorted map as key`value pairs
 * joined by '|'. Update changes the map in memory and debounces writes with a Timer, so a burst of
 * updates becomes a single CloudField.Update. ChangeReceived merges strings that arrive from the
 * cloud into the map and tells Unity which keys changed. lockObject guards timer, task and
 * stringToWrite, which are shared with the timer thread; cacheMap is read and written without it.
 */
package uk.co.obvalix.TableTennisTouch.PlayCommons.Services;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

public class AggregatedCloudField implements CloudField.Callbacks {
    
    private final Object              lockObject=new Object();
    /**
     * A TreeMap keeps the keys sorted, so equal contents always serialise to the same string:
     * {b=2, a=1} gives "a`1|b`2". This lets CloudField's equality check skip rewrites.
     */
    private final TreeMap<String,String> cacheMap=new TreeMap<String,String> ();
    private final CloudField          field;
    
    private DebounceTask              task;
    private Timer                     timer;
    private String                    stringToWrite;
    
    public AggregatedCloudField (GoogleApiClient googleApiClient, Activity activity) {
        this.field=new CloudField (googleApiClient, activity, "AggregatedCloudField1", this);
        // The pairs the field saved before a restart, read as ChangeReceived reads them.
        String saved=field.Get ();
        if (saved!=null) for (String pair:saved.split ("\\|")) {
            String[] bits=pair.split ("`");
            // A pair without a backtick splits into one bit and is skipped.
            if (bits.length>1) cacheMap.put (bits [0], bits [1]);
        }
    }
    
    /**
     * Reads only the in-memory map: the saved pairs, then what Update and ChangeReceived put in it.
     */
    public String Get (String key) {
        return cacheMap.get (key);
    }
    
    public void Synchronize () {
        field.Synchronize ();
    }
    
    public void Update (String k, String v) {
        String currentValue=cacheMap.get (k);
        // An unchanged value returns here, so no write is scheduled.
        if (!PluginHelpers.equals (currentValue, v)) {
            cacheMap.put (k, v);
            StringBuilder builder=new StringBuilder ();
            for (Map.Entry<String,String> entry:cacheMap.entrySet ()) {
                String key=entry.getKey ();
                String value=entry.getValue ();
                builder.append (key).append ("`").append (value).append ("|");
            }
            // Removes the separator after the last pair, so "a`1|b`2|" becomes "a`1|b`2".
            String serialised=builder.toString ().replaceAll ("\\|$", "");
            synchronized (lockObject) {
                // The first update starts a 500 ms repeating timer, and later updates only flag
                // the running task.
                if (timer==null) {
                    task=new DebounceTask (this);
                    timer=new Timer ("AggregatedCloudFieldTimer");
                    timer.schedule (task, 500, 500);
                } else {
                    task.Trigger ();
                }
                // This is set inside the lock that run also takes before reading it, so the timer
                // always writes the latest string.
                this.stringToWrite=serialised;
            }
        }
    }
    
    @Override
    public void ChangeReceived (String newString) {
        PluginHelpers.Log ("AggregatedCloudField.ChangeReceived: " + newString);
        try {
            ArrayList<String> changedKeys=new ArrayList<String> ();
            for (String pair:newString.split ("\\|")) {
                try {
                    String[] bits=pair.split ("`");
                    // A pair without a backtick throws at bits[1]; the inner catch logs it and the
                    // loop continues with the next pair.
                    String k=bits [0];
                    String v=bits [1];
                    String currentValue=cacheMap.get (k);
                    if (!PluginHelpers.equals (currentValue, v)) {
                        cacheMap.put (k, v);
                        changedKeys.add (k);
                    }
                } catch (Exception ex) {
                    PluginHelpers.Log ("AggregatedCloudField.ChangeReceived  exception processing pair: " + ex.getMessage ());
                    ex.printStackTrace ();
                }
            }
            // Unity gets one message that lists only the keys whose value differed, and none if no
            // key did.
            if (changedKeys.size ()!=0)  PluginHelpers.SendMessageToUnityHandler ("CloudService_ChangeReceived", changedKeys.toArray (new String [changedKeys.size ()]));
        } catch (Exception ex) {
            PluginHelpers.Log ("AggregatedCloudField.ChangeReceived  exception:" + ex.getMessage ());
            ex.printStackTrace ();
        }
    }
    
    // Writes the aggregated string only once no update has arrived for a whole period
    private class DebounceTask extends TimerTask {
        
        private final AggregatedCloudField acf;
        private AtomicBoolean triggered;
        
        public DebounceTask (AggregatedCloudField acf) {
            this.acf=acf;
            this.triggered=new AtomicBoolean ();
        }
        
        public void Trigger () {
            triggered.set (true);
        }
        
        @Override
        public void run () {
            // A tick that sees an update since the previous tick clears the flag and waits one
            // more period. The first quiet tick writes. Example: updates at 0 and 300 ms are
            // written at the 1000 ms tick.
            if (triggered.get ()) {
                triggered.set (false);
            } else {
                String stringToWrite;
                synchronized (acf.lockObject) {
                    // Clearing timer and task under the lock makes the next Update start a fresh
                    // timer instead of flagging this finished task.
                    acf.timer.cancel ();
                    acf.timer=null;
                    acf.task=null;
                    stringToWrite=AggregatedCloudField.this.stringToWrite;
                }
                // Runs outside the lock, so a slow write does not block Update callers.
                acf.field.Update (stringToWrite);
            }
        }
    };
}
