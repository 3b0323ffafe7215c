/*
 * Stand-in for a headset with an Actions chip: it answers the version query with the firmwareVersion and
 * moduleNum that it holds, takes the firmware packets and, on reboot, holds the version that they name and
 * drops the link.
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;

import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.ota.updater.OTAUpdater;
import com.actions.ibluz.ota.updater.Update;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleDeviceStandIn implements IBluzDevice {

    public volatile String firmwareVersion = "";
    public volatile String moduleNum = "";
    public volatile int packets;
    private final ExecutorService air = Executors.newSingleThreadExecutor();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private OnConnectionListener connectionListener;
    private BluzManagerData.OnCustomDataListener dataListener;
    private BluetoothDevice connected;

    @Override
    public void connect(final BluetoothDevice device) {
        air.execute(() -> {
            connected = device;
            image.reset();
            packets = 0;
            connectionListener.onConnected(device);
        });
    }

    @Override
    public void disconnect() {
        connectionListener.onDisconnected(connected);
        connected = null;
    }

    @Override
    public void setOnConnectionListener(OnConnectionListener listener) {
        connectionListener = listener;
    }

    @Override
    public void setOnDataListener(BluzManagerData.OnCustomDataListener listener) {
        dataListener = listener;
    }

    @Override
    public synchronized void write(byte[] data) {
        if (connected == null) {
            return;
        }
        byte[] answer = null;
        if (data[0] == OTAUpdater.QUERY) {
            answer = (" " + firmwareVersion + "," + moduleNum).getBytes(StandardCharsets.UTF_8);
        } else if (data[0] == OTAUpdater.DATA) {
            image.write(data, 1, data.length - 1);
            packets++;
            answer = new byte[1];
        } else if (data[0] == OTAUpdater.REBOOT) {
            firmwareVersion = Update.header(image.toByteArray())[0];
            air.execute(this::disconnect);
        }
        if (answer != null) {
            answer[0] = data[0];
            final byte[] bytes = answer;
            air.execute(() -> {
                if (dataListener != null) {
                    dataListener.onReady(bytes);
                }
            });
        }
    }
}
