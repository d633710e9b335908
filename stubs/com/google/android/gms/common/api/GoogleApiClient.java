// Stand-in for Google Play services' GoogleApiClient (stubs/): connecting always succeeds, and the
// callbacks are posted on the main looper after a short connection time.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    /**
     * How long connecting to Play services takes.
     */
    static final long CONNECT_MILLIS = 10;

    public abstract void connect();

    public abstract ConnectionResult blockingConnect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract Context getContext();

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
            callbacks.add(connectionCallbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new Client(context, callbacks);
        }
    }

    private static class Client extends GoogleApiClient {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks;
        private volatile boolean connected;

        Client(Context context, List<ConnectionCallbacks> callbacks) {
            this.context = context;
            this.callbacks = callbacks;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void connect() {
            connected = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionCallbacks callback : callbacks) {
                        if (connected) {
                            callback.onConnected(null);
                        }
                    }
                }
            }, CONNECT_MILLIS);
        }

        @Override
        public ConnectionResult blockingConnect() {
            connected = true;
            return new ConnectionResult(ConnectionResult.SUCCESS, null);
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }
    }
}
