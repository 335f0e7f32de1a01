// Stand-in for Google Play services (common): the client, signed in as the first Google account. Not the real library; see README.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Apis and scopes are accepted and ignored. */
    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private boolean connecting;
    private String accountName;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    /**
     * Posts the sign-in as the first "com.google" account (onConnected(null)) or, with none,
     * onConnectionFailed(SIGN_IN_REQUIRED); without Play services, onConnectionFailed(SERVICE_MISSING).
     * Does nothing while connecting or connected.
     */
    public void connect() {
        if (connecting || accountName != null) return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) return;
            connecting = false;
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (status == ConnectionResult.SUCCESS && accounts.length > 0) {
                accountName = accounts[0].name;
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected(null);
            } else {
                ConnectionResult result = new ConnectionResult(status == ConnectionResult.SUCCESS ? ConnectionResult.SIGN_IN_REQUIRED : status);
                for (OnConnectionFailedListener l : new ArrayList<>(failedListeners)) l.onConnectionFailed(result);
            }
        });
    }

    /** Leaves the rooms this client is in, as RealTimeMultiplayer.leave does. */
    public void disconnect() {
        Games.RealTimeMultiplayer.leaveAll(this);
        connecting = false;
        accountName = null;
    }

    public boolean isConnected() {
        return accountName != null;
    }

    /** Stand-in only: the signed-in account name (the player id), null when not connected. */
    public String getAccountName() {
        return accountName;
    }
}
