/*
 * Gives LPAVSOTAManager a bes-platform type whose only override, stop(), does nothing;
 * construction just passes the context up.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * @desc: bes平台的ota升级 (此处只有类型, 不含bes协议)
 */
public class BesOtaManager extends LPAVSOTAManager {

    public BesOtaManager(@NonNull Context context) {
        super(context);
    }

    @Override
    public void stop() {
    }
}
