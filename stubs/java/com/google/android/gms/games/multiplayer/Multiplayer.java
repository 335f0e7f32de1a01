// Stand-in for Google Play services (games): multiplayer extra keys. Not the real library; see README.
package com.google.android.gms.games.multiplayer;

public interface Multiplayer {
    /** Inbox result: the chosen Invitation. */
    String EXTRA_INVITATION = "invitation";
    /** Opponent picker result and auto-match criteria: ints. */
    String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
    String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";
}
