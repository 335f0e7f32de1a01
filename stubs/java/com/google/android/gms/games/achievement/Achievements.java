// Stand-in for Google Play services (games): achievements per player, in memory. Not the real library; see README.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Achievements {
    public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    /** ArrayList<String>: the player's unlocked ids in unlock order. */
    public static final String EXTRA_UNLOCKED = "unlocked";

    private static final Map<String, ArrayList<String>> UNLOCKED = new HashMap<>();

    public synchronized void unlock(GoogleApiClient client, String id) {
        String player = client.getAccountName();
        if (player == null) return;
        ArrayList<String> ids = UNLOCKED.computeIfAbsent(player, p -> new ArrayList<>());
        if (!ids.contains(id)) ids.add(id);
    }

    public synchronized Intent getAchievementsIntent(GoogleApiClient client) {
        ArrayList<String> ids = UNLOCKED.getOrDefault(client.getAccountName(), new ArrayList<>());
        return new Intent(ACTION_SHOW).putStringArrayListExtra(EXTRA_UNLOCKED, new ArrayList<>(ids));
    }
}
