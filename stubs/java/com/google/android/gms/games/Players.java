// Stand-in for Google Play services (games): the current player. Not the real library; see README.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
    /** Null when not connected. */
    public Player getCurrentPlayer(GoogleApiClient client) {
        String name = client.getAccountName();
        return name == null ? null : new Player(name);
    }
}
