// Stand-in for Google Play services (games): a real-time room. Not the real library; see README.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Room {
    final String roomId;
    /** Members in joining order, with the config each came with. */
    final Map<GoogleApiClient, RoomConfig> members = new LinkedHashMap<>();
    /** Open invitations: invitation id -> invited player id. */
    final Map<String, String> invited = new HashMap<>();
    /** Auto-match places still to fill. */
    int openSlots;
    boolean connected;

    Room(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }
}
