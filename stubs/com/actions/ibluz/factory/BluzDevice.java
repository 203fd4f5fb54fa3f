/*
 * Replaces the speaker's SDK, which no registry serves, and stands in for the speaker's link.
 * Discovery is Android's own (BluetoothAdapter and ACTION_FOUND). No real link can be opened
 * here, so connect and disconnect report their states on the main thread and keep the
 * connected device.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

/**
 * Finds nearby devices through Android's discovery and passes each to the discovery listener;
 * connect and disconnect open no link: connect reports state 2 at once on the caller's thread,
 * then records the device and reports state 1 from the main thread, while disconnect clears it and
 * reports state 3 there, each also notifying the connection listener. release drops pending posts,
 * cancels discovery and unregisters the receiver.
 */
class BluzDevice implements IBluzDevice {
    private static final int STATE_A2DP_CONNECTED = 1;
    private static final int STATE_A2DP_CONNECTING = 2;
    private static final int STATE_A2DP_DISCONNECTED = 3;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnConnectionListener connectionListener;
    private OnDiscoveryListener discoveryListener;
    private BluetoothDevice connectedDevice;
    private boolean receiverRegistered;

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && discoveryListener != null) {
                discoveryListener.onFound(device);
            }
        }
    };

    BluzDevice(Context context) {
        this.context = context;
    }

    @Override
    public void setOnConnectionListener(OnConnectionListener listener) {
        connectionListener = listener;
    }

    @Override
    public void setOnDiscoveryListener(OnDiscoveryListener listener) {
        discoveryListener = listener;
    }

    @Override
    public void startDiscovery() {
        if (!receiverRegistered) {
            context.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            receiverRegistered = true;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.startDiscovery();
        }
    }

    @Override
    public void connect(final BluetoothDevice device) {
        reportState(device, STATE_A2DP_CONNECTING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                connectedDevice = device;
                reportState(device, STATE_A2DP_CONNECTED);
                if (connectionListener != null) {
                    connectionListener.onConnected(device);
                }
            }
        });
    }

    @Override
    public void disconnect(final BluetoothDevice device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connectedDevice = null;
                reportState(device, STATE_A2DP_DISCONNECTED);
                if (connectionListener != null) {
                    connectionListener.onDisconnected(device);
                }
            }
        });
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        if (receiverRegistered) {
            context.unregisterReceiver(foundReceiver);
            receiverRegistered = false;
        }
    }

    private void reportState(BluetoothDevice device, int state) {
        if (discoveryListener != null) {
            discoveryListener.onConnectionStateChanged(device, state);
        }
    }
}
