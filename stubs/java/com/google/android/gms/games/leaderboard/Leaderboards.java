// Stand-in for Google Play services (games): best scores per player, in memory. Not the real library; see README.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
    public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    /** Bundle: leaderboard id -> the player's best score (long). */
    public static final String EXTRA_SCORES = "scores";

    private static final Map<String, Bundle> BEST = new HashMap<>();

    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        String player = client.getAccountName();
        if (player == null) return;
        Bundle scores = BEST.computeIfAbsent(player, p -> new Bundle());
        if (scores.getLong(leaderboardId, Long.MIN_VALUE) < score) scores.putLong(leaderboardId, score);
    }

    public synchronized Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW).putExtra(EXTRA_SCORES, new Bundle(BEST.getOrDefault(client.getAccountName(), new Bundle())));
    }
}
