// Stand-in for Google Play services (games): an invitation participant. Not the real library; see README.
package com.google.android.gms.games.multiplayer;

public class Participant {
    private final String playerId;

    public Participant(String playerId) {
        this.playerId = playerId;
    }

    public String getDisplayName() {
        return playerId;
    }
}
