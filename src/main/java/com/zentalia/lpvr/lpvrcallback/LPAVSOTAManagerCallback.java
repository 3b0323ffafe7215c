/*
 * Reports an upgrade's course to the app: an available update, progress by state and fraction, a
 * numeric error code, or success.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;

/**
 * @desc: ota升级过程回调
 */
public interface LPAVSOTAManagerCallback {
    void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity notifyEntity);

    void lpavsOTAUpgrading(int state, float progress);

    void lpavsOTAUpgradeFailedError(int error);

    void lpavsOTAUpgradeSuccess();
}
