/* Stand-in for the Actions iBluz SDK (not served). */
package com.actions.ibluz.ota.updater;

public interface OnSendOtaDataListener {
    void onSend(byte[] bytes);
}
