// Stand-in for Google Play services (games): rooms between clients in this process. Not the real library; see README.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rooms live in a static map and join only clients of this process, and every callback is posted
 * to the main looper.
 */
public class RealTimeMultiplayer {
    /** Play Games' opponent picker; its result comes from whoever plays that screen. */
    public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS";

    private static final int OK = GamesStatusCodes.STATUS_OK;
    private static final Map<String, Room> ROOMS = new LinkedHashMap<>();
    private static int count;

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
        // The player counts and auto-match flag are ignored here, while Play services puts them
        // into the picker intent as extras.
        return new Intent(ACTION_SELECT_OPPONENTS);
    }

    /**
     * Auto-match only: takes a place in another client's waiting room, or opens a room that waits.
     * Otherwise opens a room and sends an Invitation to each invited player.
     */
    public synchronized void create(GoogleApiClient client, RoomConfig config) {
        String me = client.getAccountName();
        if (me == null) {
            post(() -> config.updateListener.onRoomCreated(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null));
            return;
        }
        Room room = null;
        // Auto-match only fills an open room that another client of this process made; with none,
        // the new room waits for as many later auto-matching clients as the minimum asks.
        if (config.autoMatchPlayers > 0 && config.invitees.isEmpty()) {
            for (Room r : ROOMS.values()) {
                if (room == null && r.openSlots > 0 && !r.members.containsKey(client)) room = r;
            }
        }
        List<Invitation> invitations = new ArrayList<>();
        if (room != null) {
            room.openSlots--;
        } else {
            room = new Room("room-" + ++count);
            room.openSlots = config.autoMatchPlayers;
            ROOMS.put(room.roomId, room);
            ArrayList<Participant> participants = new ArrayList<>();
            participants.add(new Participant(me));
            for (String id : config.invitees) participants.add(new Participant(id));
            for (String id : config.invitees) {
                Invitation invitation = new Invitation("invitation-" + ++count, participants);
                room.invited.put(invitation.getInvitationId(), id);
                invitations.add(invitation);
            }
        }
        Room created = enter(room, client, config);
        post(() -> config.updateListener.onRoomCreated(OK, created));
        // Invitations reach only listeners registered in this process, through the stub's deliver
        // method.
        for (Invitation i : invitations) Games.Invitations.deliver(room.invited.get(i.getInvitationId()), i);
        connectIfFull(room);
    }

    public synchronized void join(GoogleApiClient client, RoomConfig config) {
        Room room = roomOf(config.invitationId);
        if (room == null || client.getAccountName() == null) {
            post(() -> config.updateListener.onJoinedRoom(GamesStatusCodes.STATUS_INVALID_REAL_TIME_ROOM_ID, null));
            return;
        }
        room.invited.remove(config.invitationId);
        enter(room, client, config);
        post(() -> config.updateListener.onJoinedRoom(OK, room));
        connectIfFull(room);
    }

    /** The room's members hear onPeerDeclined with the invited player's id. */
    public synchronized void declineInvitation(GoogleApiClient client, String invitationId) {
        Room room = roomOf(invitationId);
        if (room == null) return;
        List<String> ids = Collections.singletonList(room.invited.remove(invitationId));
        for (RoomConfig c : room.members.values()) {
            if (c.statusListener != null) post(() -> c.statusListener.onPeerDeclined(room, ids));
        }
    }

    public synchronized void sendUnreliableMessageToOthers(GoogleApiClient client, byte[] messageData, String roomId) {
        Room room = ROOMS.get(roomId);
        RoomConfig mine = room == null ? null : room.members.get(client);
        if (mine == null) return;
        for (Map.Entry<GoogleApiClient, RoomConfig> e : room.members.entrySet()) {
            RealTimeMessageReceivedListener listener = e.getValue().messageListener;
            if (e.getKey() != client && listener != null) {
                RealTimeMessage message = new RealTimeMessage(messageData.clone());
                post(() -> listener.onRealTimeMessageReceived(message));
            }
        }
    }

    /** Answers onLeftRoom; the others hear onPeersDisconnected and onP2PDisconnected. An empty room is closed. */
    public synchronized void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
        post(() -> listener.onLeftRoom(OK, roomId));
        Room room = ROOMS.get(roomId);
        RoomConfig mine = room == null ? null : room.members.remove(client);
        if (mine == null) return;
        if (room.members.isEmpty()) ROOMS.remove(roomId);
        List<String> ids = Collections.singletonList(mine.participantId);
        for (RoomConfig c : room.members.values()) {
            if (c.statusListener == null) continue;
            // The others lose the leaver from the room and their peer-to-peer link to it.
            post(() -> c.statusListener.onPeersDisconnected(room, ids));
            post(() -> c.statusListener.onP2PDisconnected(mine.participantId));
        }
    }

    /** Stand-in only: the disconnecting client leaves every room it is in. */
    public synchronized void leaveAll(GoogleApiClient client) {
        for (Room room : new ArrayList<>(ROOMS.values())) {
            RoomConfig mine = room.members.get(client);
            if (mine != null) leave(client, mine.updateListener, room.roomId);
        }
    }

    private static Room enter(Room room, GoogleApiClient client, RoomConfig config) {
        config.participantId = client.getAccountName();
        room.members.put(client, config);
        return room;
    }

    private static Room roomOf(String invitationId) {
        for (Room room : ROOMS.values()) {
            if (room.invited.containsKey(invitationId)) return room;
        }
        return null;
    }

    /** Once no place is open, every member hears onConnectedToRoom and onRoomConnected. */
    private static void connectIfFull(Room room) {
        // Peer callbacks such as onPeerJoined and onPeersConnected are never sent here; members
        // hear only the room-wide connect.
        if (room.connected || room.openSlots > 0 || !room.invited.isEmpty() || room.members.size() < 2) return;
        room.connected = true;
        for (RoomConfig c : room.members.values()) {
            post(() -> {
                if (c.statusListener != null) c.statusListener.onConnectedToRoom(room);
                c.updateListener.onRoomConnected(OK, room);
            });
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
