/* Stand-in for the Actions iBluz SDK (not served). */
package com.actions.ibluz.ota.updater;

public interface OnCheckFirmwareListener {
    void onCheckFWVersionSuccess(String machineVersion, String machineModuleNum);

    void onCheckFWVersionError(int errorCode);
}
