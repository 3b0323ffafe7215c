/* Stand-in for the Actions iBluz SDK (not served): hands out the one stand-in BLE headset. */
package com.actions.ibluz.factory;

import android.content.Context;

public class BluzDeviceFactory {

    private static BleDeviceStandIn bleDevice;

    public static synchronized IBluzDevice getDevice(Context context, String type) {
        if (bleDevice == null) {
            bleDevice = new BleDeviceStandIn();
        }
        return bleDevice;
    }
}
