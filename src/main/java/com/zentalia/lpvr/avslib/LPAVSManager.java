/*
 * Keeps one process-wide manager, tied to the application context, that holds a debug flag and a
 * BtManager recording the Bluetooth device the app has picked. getInstance builds a fresh manager
 * whenever the cached one belongs to another application context, which resets both the flag and
 * the device to their defaults.
 */
package com.zentalia.lpvr.avslib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * @desc: AVS管理: 调试开关及蓝牙设备
 */
public class LPAVSManager {

    private static LPAVSManager instance;
    private final Context context;
    private final BtManager btManager = new BtManager();
    private boolean switchDebug;

    private LPAVSManager(Context context) {
        this.context = context;
    }

    public static synchronized LPAVSManager getInstance(Context context) {
        // Only the application context is stored, so callers from any Activity compare against the
        // same object.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new LPAVSManager(appContext);
        }
        return instance;
    }

    public BtManager getBtManager() {
        return btManager;
    }

    public boolean isSwitchDebug() {
        return switchDebug;
    }

    public void setSwitchDebug(boolean switchDebug) {
        this.switchDebug = switchDebug;
    }

    /** @desc: app设置当前连接的设备 */
    public static class BtManager {
        /**
         * Null until the app calls setValidDevice.
         */
        private ValidDevice validDevice;

        public ValidDevice getValidDevice() {
            return validDevice;
        }

        public void setValidDevice(ValidDevice validDevice) {
            this.validDevice = validDevice;
        }
    }

    public static class ValidDevice {
        private final BluetoothDevice bluetoothDevice;

        public ValidDevice(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
        }

        public BluetoothDevice getBluetoothDevice() {
            return bluetoothDevice;
        }
    }
}
