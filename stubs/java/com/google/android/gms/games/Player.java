// Stand-in for Google Play services (games): a player, named by account. Not the real library; see README.
package com.google.android.gms.games;

public class Player {
    private final String name;

    Player(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name;
    }
}
