/* Stand-in for the Actions iBluz SDK (not served): carries custom data between the app and the headset. */
package com.actions.ibluz.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.actions.ibluz.factory.IBluzDevice;

public class BluzManager {

    private IBluzDevice device;
    private BluzManagerData.OnCustomDataListener customDataListener;

    public BluzManager(Context context, IBluzDevice device, BluzManagerData.OnManagerReadyListener listener) {
        this.device = device;
        device.setOnDataListener(bytes -> {
            if (customDataListener != null) {
                customDataListener.onReady(bytes);
            }
        });
        new Handler(Looper.getMainLooper()).post(listener::onReady);
    }

    /** The stand-in headset keeps no clock and no foreground state. */
    public void setSystemTime() {
    }

    public void setForeground(boolean foreground) {
    }

    public void setOnCustomDataListener(BluzManagerData.OnCustomDataListener listener) {
        customDataListener = listener;
    }

    /** The stand-in headset sends no UI changes. */
    public void setOnGlobalUIChangedListener(BluzManagerData.OnGlobalUIChangedListener listener) {
    }

    public void sendCustomData(byte[] bytes) {
        if (device != null) {
            device.write(bytes);
        }
    }

    public void release() {
        device.setOnDataListener(null);
        device = null;
    }
}
