/* Stand-in for the Actions iBluz SDK (not served): a headset connection that carries custom data. */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;

import com.actions.ibluz.manager.BluzManagerData;

public interface IBluzDevice {

    void connect(BluetoothDevice device);

    void disconnect();

    void setOnConnectionListener(OnConnectionListener listener);

    void write(byte[] data);

    void setOnDataListener(BluzManagerData.OnCustomDataListener listener);

    interface OnConnectionListener {
        void onConnected(BluetoothDevice device);

        void onDisconnected(BluetoothDevice device);
    }
}
