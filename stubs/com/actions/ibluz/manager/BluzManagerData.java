/* Stand-in for the Actions iBluz SDK (not served): BluzManager's listener types. */
package com.actions.ibluz.manager;

public class BluzManagerData {

    public interface OnManagerReadyListener {
        void onReady();
    }

    public interface OnCustomDataListener {
        void onReady(byte[] bytes);
    }

    public interface OnGlobalUIChangedListener {
    }
}
