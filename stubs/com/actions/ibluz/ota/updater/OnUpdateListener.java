/* Stand-in for the Actions iBluz SDK (not served). */
package com.actions.ibluz.ota.updater;

public interface OnUpdateListener {
    void onUpdateProgress(int currentProgress, int maxProgress);

    void onUpdateError(int errorCode);

    void onUpdateComplete();
}
