// Stand-in for Google Play services (games): an invitation, parcelled by id. Not the real library; see README.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Parcels only the invitation id, and unparcelling looks that id up among invitations built in
 * this process, so an unknown id gives null, unlike Play services, whose parcel carries the
 * invitation's data.
 */
public class Invitation implements Parcelable {
    private static final Map<String, Invitation> LIVE = new HashMap<>();

    public static final Parcelable.Creator<Invitation> CREATOR = new Parcelable.Creator<Invitation>() {
        @Override
        public Invitation createFromParcel(Parcel source) {
            synchronized (LIVE) {
                return LIVE.get(source.readString());
            }
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };

    private final String invitationId;
    private final ArrayList<Participant> participants;

    /** Participant 0 is the inviter. */
    public Invitation(String invitationId, ArrayList<Participant> participants) {
        this.invitationId = invitationId;
        this.participants = participants;
        synchronized (LIVE) {
            LIVE.put(invitationId, this);
        }
    }

    public String getInvitationId() {
        return invitationId;
    }

    public ArrayList<Participant> getParticipants() {
        return participants;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(invitationId);
    }
}
