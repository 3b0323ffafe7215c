package com.zentalia.lpvr.blelib.ota;

import com.zentalia.lpvr.lpvrbean.DeviceInformation;

import org.junit.Test;

/**
 * @desc: 示例: app的一次完整ota升级 (mvn test -Dtest=OtaExample#example), 打印每个回调
 */
public class OtaExample extends ActionOtaManagerTest {

    public OtaExample() throws Exception {
    }

    @Test
    public void example() throws Exception {
        server.publish("vr01", "1.1", "1.0", "2026-12-01", "Better tracking", "vr01_1.1.ota", firmware("1.1", "M1"));
        connectDevice("1.0", "M1");
        System.out.println("headset: firmware " + device.firmwareVersion + ", module " + device.moduleNum);
        ActionOtaManager manager = new ActionOtaManager(context);
        manager.setOtaCheckUrl(server.getCheckUrl());
        manager.setLPAVSOTAManagerCallback(this);
        manager.deviceinfoReceived(new DeviceInformation("vr01", "LPVR", "V1.0", "V1.0"));
        manager.check(this);
        drain();
        manager.start();
        drain();
        System.out.println("downloaded: " + entity().isDownloadSuccess());
        manager.start();
        System.out.println("firmware " + manager.firmwarePath + ", outcome: " + awaitEnd());
        System.out.println("headset: firmware " + device.firmwareVersion);
    }
}
