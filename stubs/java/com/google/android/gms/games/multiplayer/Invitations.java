// Stand-in for Google Play services (games): invitation listeners and the inbox screen. Not the real library; see README.
package com.google.android.gms.games.multiplayer;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class Invitations {
    /** Play Games' inbox; its result (EXTRA_INVITATION) comes from whoever plays that screen. */
    public static final String ACTION_INBOX = "com.google.android.gms.games.SHOW_INVITATIONS";

    private static final Map<GoogleApiClient, OnInvitationReceivedListener> LISTENERS = new HashMap<>();

    public Intent getInvitationInboxIntent(GoogleApiClient client) {
        return new Intent(ACTION_INBOX);
    }

    /** One listener per client: a new one replaces the old. */
    public synchronized void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
        LISTENERS.put(client, listener);
    }

    /** Stand-in only: posts the invitation to the listeners of the clients connected as playerId. */
    public synchronized void deliver(String playerId, Invitation invitation) {
        for (Map.Entry<GoogleApiClient, OnInvitationReceivedListener> e : LISTENERS.entrySet()) {
            OnInvitationReceivedListener listener = e.getValue();
            if (playerId.equals(e.getKey().getAccountName())) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onInvitationReceived(invitation));
            }
        }
    }
}
