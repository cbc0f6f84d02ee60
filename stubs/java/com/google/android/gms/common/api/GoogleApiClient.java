package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient, which is not served for this build. There
 * is no Play services app to connect to, so connect() always succeeds: it calls onConnected on
 * the main thread, as the real client does once connected.
 */
public class GoogleApiClient {
    private static final String TAG = "GoogleApiClient";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<Api> mApis = new ArrayList<Api>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** The stand-in never fails to connect, so the listener is never told anything. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks, mApis);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<Api> mApis;
    private boolean mConnected;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mConnecting = new Runnable() {
        @Override
        public void run() {
            mConnected = true;
            Log.d(TAG, "connected " + mApis);
            for (ConnectionCallbacks callbacks : mCallbacks) {
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, List<Api> apis) {
        mContext = context;
        mCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        mApis = new ArrayList<Api>(apis);
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        mHandler.post(mConnecting);
    }

    /** Ends the connection, or the connect still on its way: onConnected does not come. */
    public void disconnect() {
        mHandler.removeCallbacks(mConnecting);
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
