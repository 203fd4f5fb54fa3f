/*
 * Replaces the speaker's SDK, which no registry serves: the connector that finds speakers and
 * connects one. BluzDeviceFactory hands out its implementation, BluzDevice, which stands in for
 * the speaker's link.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;

public interface IBluzDevice {

    void setOnConnectionListener(OnConnectionListener listener);

    void setOnDiscoveryListener(OnDiscoveryListener listener);

    void startDiscovery();

    void connect(BluetoothDevice device);

    void disconnect(BluetoothDevice device);

    BluetoothDevice getConnectedDevice();

    void release();

    interface OnConnectionListener {
        void onConnected(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);
    }

    interface OnDiscoveryListener {
        void onFound(BluetoothDevice device);

        /** state: 1 to 5 for A2DP and pairing, 11 to 14 for SPP, as BlueDeviceSate reads them. */
        void onConnectionStateChanged(BluetoothDevice device, int state);
    }
}
