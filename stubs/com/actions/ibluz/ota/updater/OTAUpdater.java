/*
 * Stand-in for the Actions iBluz SDK (not served): sends a firmware in packets, each after the headset's
 * answer. The headset answers QUERY with "version,module" and DATA with DATA; REBOOT applies the firmware.
 */
package com.actions.ibluz.ota.updater;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public class OTAUpdater {

    public static final byte QUERY = 1;
    public static final byte DATA = 2;
    public static final byte REBOOT = 3;
    private static final int PACKET_SIZE = 16;
    private final OnSendOtaDataListener sender;
    private OnCheckFirmwareListener checkListener;
    private Update update;
    private int offset;
    private volatile boolean suspended;

    public OTAUpdater(Context context, OnSendOtaDataListener sender) {
        this.sender = sender;
    }

    public void getFirmWareVersion(OnCheckFirmwareListener listener) {
        checkListener = listener;
        sender.onSend(new byte[]{QUERY});
    }

    public void startUpdate(Update update) {
        if (update.data.length > update.partConfig.size) {
            update.listener.onUpdateError(1); // ERROR_FW_TOO_LARGE
            return;
        }
        this.update = update;
        offset = 0;
        suspended = false;
        sendNext();
    }

    public void onReceive(byte[] bytes) {
        Update current = update;
        if (bytes[0] == QUERY && checkListener != null) {
            String[] version = new String(bytes, 1, bytes.length - 1, StandardCharsets.UTF_8).split(",", -1);
            if (version.length == 2) {
                checkListener.onCheckFWVersionSuccess(version[0], version[1]);
            } else {
                checkListener.onCheckFWVersionError(153); // ERROR_UNKNOWN
            }
        } else if (bytes[0] == DATA && current != null && !suspended) {
            current.listener.onUpdateProgress(offset, current.data.length);
            if (suspended) {
                return;
            }
            if (offset < current.data.length) {
                sendNext();
            } else {
                current.listener.onUpdateComplete();
            }
        }
    }

    private void sendNext() {
        int end = Math.min(offset + PACKET_SIZE, update.data.length);
        byte[] packet = new byte[end - offset + 1];
        packet[0] = DATA;
        System.arraycopy(update.data, offset, packet, 1, end - offset);
        offset = end;
        sender.onSend(packet);
    }

    public void suspendUpdate() {
        suspended = true;
    }

    public void confirmUpdateAndReboot() {
        sender.onSend(new byte[]{REBOOT});
    }

    public void release() {
        suspended = true;
        update = null;
        checkListener = null;
    }
}
