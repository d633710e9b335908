// Stand-in for Google Play services' GoogleApiClient (stubs/): connecting succeeds unless the device
// sets connectionError, and the callbacks are posted on the main looper after a short connection time.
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

    /**
     * The device's part: the error every connection attempt ends with, SUCCESS while Play services
     * work.
     */
    public static volatile int connectionError = ConnectionResult.SUCCESS;

    public abstract void connect();

    public abstract ConnectionResult blockingConnect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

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
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * The API is ignored and build() accepts a builder with none added, while Play services'
         * build() requires at least one addApi call.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
            callbacks.add(connectionCallbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new Client(context, callbacks, failedListeners);
        }
    }

    private static class Client extends GoogleApiClient {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks;
        private final List<OnConnectionFailedListener> failedListeners;
        private volatile boolean connected;
        private volatile boolean connecting;

        Client(Context context, List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListeners = failedListeners;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void connect() {
            connecting = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!connecting) {
                        return;
                    }
                    connecting = false;
                    if (connectionError != ConnectionResult.SUCCESS) {
                        for (OnConnectionFailedListener listener : failedListeners) {
                            // No resolution PendingIntent is passed with the failure, while Play
                            // services can pass one.
                            listener.onConnectionFailed(new ConnectionResult(connectionError, null));
                        }
                        return;
                    }
                    connected = true;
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
            // Returns at once on any thread, without waiting, while Play services' blockingConnect
            // blocks until the connection resolves and refuses to run on the main thread.
            connected = connectionError == ConnectionResult.SUCCESS;
            return new ConnectionResult(connectionError, null);
        }

        @Override
        public void disconnect() {
            connected = false;
            connecting = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }
    }
}
