/*
 * Receives one update check's outcome; the test shows onError may be passed null.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;

/**
 * @desc: ota升级检测回调, notifyEntity为null表示没有新固件
 */
public interface CheckOTACallback {
    void onSuccess(OtaNotifyEntity notifyEntity);

    void onError(Exception e);
}
