/*
 * Wraps one real-time multiplayer room of the Play games API. The three static factories build a
 * RoomConfig that registers the new instance as room, status and message listener, ask the API to
 * create or join a room, and return at once. The API's callbacks then fill in roomId and connected
 * and forward results to the MultiplayerRoomListener. roomId gates sending and leaving, so nothing
 * is sent until a create, join or connect callback has stored it, while connected makes Disconnect
 * report MultiplayerDisconnected at most once per connection.
 */
package uk.co.obvalix.TableTennisTouch.PlayCommons.Services;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.List;

import uk.co.obvalix.TableTennisTouch.PlayPlugin.PluginHelpers;

public class MultiplayerRoom implements
        RoomUpdateListener,
        RoomStatusUpdateListener,
        RealTimeMessageReceivedListener {

    private final GoogleApiClient apiClient;
    private final MultiplayerRoomListener listener;
    /**
     * Room id from the latest create, join or connect callback; it is null before that and after
     * leaving, a decline or a disconnect, which turns Leave and SendMessageUnreliably into no-ops.
     */
    private String roomId;
    /**
     * True only from a successful onRoomConnected until the next Leave, decline or Disconnect,
     * which lets Disconnect tell the listener once.
     */
    private boolean connected;

    public static MultiplayerRoom CreateForAutoMatch (
            GoogleApiClient mGoogleApiClient,
            MultiplayerRoomListener listener) {

        final MultiplayerRoom room = new MultiplayerRoom (mGoogleApiClient, listener);

        // Asks for exactly one other player (min 1, max 1) with an exclusive-role bitmask of 0, so
        // any auto-matched opponent qualifies.
        final Bundle criteria = RoomConfig.createAutoMatchCriteria(1, 1, 0);

        final RoomConfig roomConfig = RoomConfig
                .builder(room)
                    .setMessageReceivedListener(room)
                    .setRoomStatusUpdateListener(room)
                    .setAutoMatchCriteria(criteria)
                .build();

        // The create is asynchronous; its outcome reaches the returned instance later through
        // onRoomCreated and then onRoomConnected.
        Games.RealTimeMultiplayer.create(mGoogleApiClient, roomConfig);

        return room;
    }

    /**
     * Builds a room from the result Intent of the select-opponents screen, which carries the
     * invited player ids and optional auto-match slot counts.
     */
    public static MultiplayerRoom CreateForInvitation (
            GoogleApiClient mGoogleApiClient,
            Intent data,
            MultiplayerRoomListener listener) {

        final MultiplayerRoom room = new MultiplayerRoom (mGoogleApiClient, listener);

        final RoomConfig.Builder roomConfigBuilder = RoomConfig
                .builder(room)
                    .setMessageReceivedListener(room)
                    .setRoomStatusUpdateListener(room);

        final ArrayList<String> invitees = data
                .getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

        final int minAutoMatchPlayers = data
                .getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);

        final int maxAutoMatchPlayers = data
                .getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

        // Auto-match slots are added only when the screen asked for at least one; with the default
        // 0 only the invitees are asked, while min 1 and max 1 would add one auto-matched player
        // beside them.
        if (minAutoMatchPlayers > 0) {
            Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
                    minAutoMatchPlayers,
                    maxAutoMatchPlayers,
                    0);

            roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
        }

        roomConfigBuilder.addPlayersToInvite(invitees);

        Games.RealTimeMultiplayer.create(mGoogleApiClient, roomConfigBuilder.build());

        return room;
    }

    /**
     * Joins an existing room by accepting the given invitation; the outcome arrives through
     * onJoinedRoom and onRoomConnected.
     */
    public static MultiplayerRoom CreateFromInvitation (
            GoogleApiClient mGoogleApiClient,
            Invitation invitation,
            MultiplayerRoomListener listener) {

        final MultiplayerRoom room = new MultiplayerRoom (mGoogleApiClient, listener);

        final RoomConfig roomConfig = RoomConfig.builder(room)
                .setMessageReceivedListener(room)
                .setRoomStatusUpdateListener(room)
                .setInvitationIdToAccept(invitation.getInvitationId())
                .build();

        Games.RealTimeMultiplayer.join(mGoogleApiClient, roomConfig);

        return room;
    }

    private MultiplayerRoom (
            GoogleApiClient mGoogleApiClient,
            MultiplayerRoomListener listener) {

        this.apiClient = mGoogleApiClient;
        this.listener = listener;
    }

    /**
     * roomId and connected are cleared before the leave call, so sends made meanwhile are dropped
     * and a later Disconnect from the status callbacks does not report MultiplayerDisconnected; a
     * second call, or one before any room id is known, does nothing.
     */
    public void Leave() {
        if (roomId != null) {
            final String leavingRoomId = roomId;
            roomId = null;
            connected = false;
            Games.RealTimeMultiplayer.leave(apiClient, this, leavingRoomId);
        }
    }

    /**
     * Sends to every other participant with no delivery guarantee; data is dropped without notice
     * while roomId is null.
     */
    public void SendMessageUnreliably (byte[] data) {

        if (roomId != null) {
            Games.RealTimeMultiplayer.sendUnreliableMessageToOthers(apiClient, data, roomId);
        }
    }


    // RoomUpdateListener
    @Override
    public void onRoomCreated(int statusCode, Room room) {
        PluginHelpers.Log("onRoomCreated: " + statusCode);
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            listener.MultiplayerFailedToConnect();
        } else {
            // Storing the id here lets Leave work before the room is fully connected;
            // MultiplayerConnected waits for onRoomConnected.
            roomId = room.getRoomId();
        }
    }

    @Override
    public void onJoinedRoom(int statusCode, Room room) {
        PluginHelpers.Log("onJoinedRoom: " + statusCode);
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            listener.MultiplayerFailedToConnect();
        } else {
            roomId = room.getRoomId();
        }
    }

    @Override
    public void onLeftRoom(int statusCode, String roomId) { PluginHelpers.Log("onLeftRoom"); }

    /**
     * Only this callback sets connected and reports MultiplayerConnected, once every participant
     * is connected; a failure status reports MultiplayerFailedToConnect instead.
     */
    @Override
    public void onRoomConnected(int statusCode, Room room) {
        PluginHelpers.Log("onRoomConnected: " + statusCode);
        if (statusCode != GamesStatusCodes.STATUS_OK) {
            listener.MultiplayerFailedToConnect();
        } else {
            roomId = room.getRoomId();
            connected = true;
            listener.MultiplayerConnected();
        }
    }



    // RoomStatusUpdateListener
    @Override
    public void onRoomConnecting(Room room) { PluginHelpers.Log("onRoomConnecting"); }

    @Override
    public void onRoomAutoMatching(Room room) { PluginHelpers.Log("onRoomAutoMatching"); }

    @Override
    public void onPeerInvitedToRoom(Room room, List<String> strings) { PluginHelpers.Log("onPeerInvitedToRoom"); }

    /**
     * A decline ends the attempt: the room is left and both fields are reset directly rather than
     * through Disconnect, so the listener hears MultiplayerInvitationDeclined and not
     * MultiplayerDisconnected.
     */
    @Override
    public void onPeerDeclined(Room room, List<String> strings) {
        PluginHelpers.Log("onPeerDeclined");
        Games.RealTimeMultiplayer.leave(apiClient, this, room.getRoomId());
        roomId = null;
        connected = false;
        listener.MultiplayerInvitationDeclined();
    }
    
    @Override
    public void onPeerJoined(Room room, List<String> strings) { PluginHelpers.Log("onPeerJoined"); }
    
    @Override
    public void onPeerLeft(Room room, List<String> strings) { PluginHelpers.Log("onPeerLeft"); }

    @Override
    public void onConnectedToRoom(Room room) {
        PluginHelpers.Log("onConnectedToRoom");
        // Refreshes the id in case this status callback arrives before onRoomCreated or
        // onJoinedRoom.
        roomId = room.getRoomId();
    }

    @Override
    public void onDisconnectedFromRoom(Room room) {
        PluginHelpers.Log("onDisconnectedFromRoom");
        Disconnect();
    }

    @Override
    public void onPeersConnected(Room room, List<String> strings) { PluginHelpers.Log("onPeersConnected"); }

    /**
     * Any peer dropping out of the connected set ends the session through Disconnect.
     */
    @Override
    public void onPeersDisconnected(Room room, List<String> strings) {
        PluginHelpers.Log("onPeersDisconnected");
        Disconnect();
    }

    @Override
    public void onP2PConnected(String s) { PluginHelpers.Log("onP2PConnected"); }

    @Override
    public void onP2PDisconnected(String s) {
        PluginHelpers.Log("onP2PDisconnected");
        Disconnect();
    }



    // RealTimeMessageReceivedListener
    @Override
    public void onRealTimeMessageReceived(RealTimeMessage realTimeMessage) {
        // Only the payload bytes are passed on; the sender's participant id is not forwarded.
        byte[] data = realTimeMessage.getMessageData();
        listener.MultiplayerMessageReceived(data);
    }



    /**
     * roomId is cleared on every call, but MultiplayerDisconnected fires only when connected was
     * true, so the several callbacks that can report one loss (room, peers, P2P) yield a single
     * notification.
     */
    private void Disconnect() {
        roomId = null;
        if (connected) {
            connected = false;
            listener.MultiplayerDisconnected();
        }
    }
}
