package com.zentalia.lpvr.blelib.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.actions.ibluz.factory.BleDeviceStandIn;
import com.actions.ibluz.factory.BluzDeviceFactory;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.executor.TaskExecutor;
import com.zentalia.lpvr.blelib.ota.helper.OtaDatabase;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import otaserver.OtaServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ActionOtaManagerTest implements CheckOTACallback, LPAVSOTAManagerCallback {

    final Context context = RuntimeEnvironment.getApplication();
    final OtaServerStandIn server = new OtaServerStandIn();
    /**
     * The stub factory hands out the same headset for every call; the tests set its fields to
     * choose the version and module it reports.
     */
    final BleDeviceStandIn device = (BleDeviceStandIn) BluzDeviceFactory.getDevice(context, "BLE");
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Runs on every progress event; upgradeBranches swaps in stop or disconnect to break an
     * upgrade off midway. It is volatile because callback threads read it.
     */
    volatile Runnable onUpgrading = () -> { };

    /**
     * The throws clause lets a field initialiser throw a checked exception.
     */
    public ActionOtaManagerTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void event(String event) {
        System.out.println(event);
        events.add(event);
    }

    public void onSuccess(OtaNotifyEntity notifyEntity) {
        event("found " + notifyEntity);
    }

    public void onError(Exception e) {
        event("error " + e);
    }

    public void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity notifyEntity) {
        event("canUpgrade");
    }

    public void lpavsOTAUpgrading(int state, float progress) {
        event("upgrading " + state + " " + progress);
        // The hook runs after logging, so the progress event is recorded even when the hook ends
        // the upgrade.
        onUpgrading.run();
    }

    public void lpavsOTAUpgradeFailedError(int error) {
        event("failed " + error);
    }

    public void lpavsOTAUpgradeSuccess() {
        event("success");
    }

    /**
     * Points a new manager at the local server with this test as callback and feeds it device
     * versions "V1.0" and "v1.0"; an empty project is used in checkBranches.
     */
    ActionOtaManager manager(String project) {
        ActionOtaManager manager = new ActionOtaManager(context);
        manager.setOtaCheckUrl(server.getCheckUrl());
        manager.setLPAVSOTAManagerCallback(this);
        manager.deviceinfoReceived(new DeviceInformation(project, "LPVR", "V1.0", "v1.0"));
        return manager;
    }

    static void drain() throws Exception {
        // With one executor thread, the empty task completes only after every task queued before
        // it; get throws TimeoutException after 10 s.
        TaskExecutor.getInstance().getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    String awaitEnd() throws Exception {
        // Polls up to 200 times at 50 ms, about 10 s, for a terminal event, either success or
        // failed 2.
        for (int i = 0; i < 200 && !(events.contains("success") || events.contains("failed 2")); i++) {
            Thread.sleep(50);
        }
        // The extra 200 ms lets any events that follow the terminal one arrive; the last event is
        // returned, and an empty list makes get throw.
        Thread.sleep(200);
        return events.get(events.size() - 1);
    }

    OtaEntity entity() {
        // Null while no vr01 entity is stored.
        return OtaDatabase.getInstance(context).getOtaEntityMap().get("vr01");
    }

    static byte[] firmware(String version, String module) {
        // Builds a file in the stub Update format, a "version,module" line and then 64 NUL chars.
        // For example, firmware("1.1", "M1") is 7 header bytes ("1.1,M1\n") plus 64 bytes, 71 in
        // all.
        return (version + "," + module + "\n" + new String(new char[64])).getBytes(StandardCharsets.UTF_8);
    }

    /** Publishes, checks and starts: the firmware is downloaded, the next start() upgrades. */
    ActionOtaManager downloaded(String version, String module) throws Exception {
        // The version is part of the file name, e.g. fw1.1.ota, so each version gets its own
        // cached file.
        server.publish("vr01", version, "1.0", "2026-12-01", "fixes", "fw" + version + ".ota", firmware(version, module));
        ActionOtaManager manager = manager("vr01");
        manager.check(this);
        // Each drain lets that step's executor work finish before the next step depends on it.
        drain();
        manager.start();
        drain();
        // Leaves only the coming upgrade's events for the caller to assert.
        events.clear();
        return manager;
    }

    void connectDevice(String version, String module) {
        // Sets what the headset answers to the version query.
        device.firmwareVersion = version;
        device.moduleNum = module;
        LPAVSManager.getInstance(context).getBtManager().setValidDevice(new LPAVSManager.ValidDevice(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));
    }

    /**
     * Publishes 1.1/1.2 against the device's 1.0/1.0, so the check reports one update. The server
     * records two entries per request, the query and then the Authorization header, so index 1 is
     * the first request's signature. The pattern allows any date and any 64 hex digits, pinning
     * only the credential scope and format.
     */
    @Test
    public void checkFindsNewerFirmwareWithSignedRequest() throws Exception {
        server.publish("vr01", "1.1", "1.2", "2026-12-01", "fixes", "fw.ota", firmware("1.1", "M1"));
        manager("vr01").check(this);
        drain();
        assertEquals("found OtaNotifyEntity{type=actions, reboot=true, mainVersion=1.0, subVersion=1.0, "
                + "newMainVersion=1.1, newSubVersion=1.2, releaseDate=2026-12-01, releaseNote=fixes}", events.get(0));
        assertTrue(server.requests.get(1).matches("AWS4-HMAC-SHA256 Credential=PLACEHOLDER_ACCESS_KEY/\\d{8}"
                + "/us-east-1/execute-api/aws4_request, SignedHeaders=.*, Signature=[0-9a-f]{64}"));
    }

    /**
     * The five leading events come, in call order, from a manager with no URL or device info, an
     * unpublished project vr02, device info with an empty project and name, an unchanged 1.0/1.0
     * release (found null, as nothing is newer), and a /missing URL. The sixth comes from the
     * stopped server.
     */
    @Test
    public void checkBranches() throws Exception {
        new ActionOtaManager(context).check(this);
        ActionOtaManager manager = manager("vr02");
        manager.check(this);
        drain();
        manager.deviceinfoReceived(new DeviceInformation("", "", "V1.0", "v1.0"));
        manager.check(this);
        server.publish("lpvr", "1.0", "1.0", "2026-12-01", "same", "fw.ota", firmware("1.0", "M1"));
        manager = manager("");
        manager.check(this);
        drain();
        // Index 2 is the query of the second request that reached the server; it shows the empty
        // project sent as lpvr, both versions as 1.0 and qa=1 appended.
        assertEquals("project=lpvr&mainversion=1.0&subversion=1.0&qa=1", server.requests.get(2));
        manager.setOtaCheckUrl(server.getCheckUrl() + "/missing");
        manager.check(this);
        drain();
        // A stopped server makes the next check fail to connect, which arrives as a real exception
        // rather than null.
        server.stop();
        manager.setOtaCheckUrl(server.getCheckUrl());
        manager.check(this);
        drain();
        assertEquals("[error null, error null, error null, found null, error null]", events.subList(0, 5).toString());
        assertTrue(events.get(5), events.get(5).startsWith("error java.net.ConnectException"));
    }

    /**
     * With the debug switch on, creating a manager is enough to trigger one check, so two recorded
     * entries mean one request. The switch stays set on the LPAVSManager singleton because this
     * test does not reset it.
     */
    @Test
    public void debugSwitchChecksByItself() throws Exception {
        LPAVSManager.getInstance(context).setSwitchDebug(true);
        manager("vr01");
        drain();
        assertEquals(2, server.requests.size());
    }

    /**
     * After downloaded(), the cached file holds exactly the published bytes. With the headset
     * reporting 1.0/M1, start() upgrades from that cached path to success; the last progress event
     * is state 1 at 1.0, and the headset then reports the image's version, 1.1.
     */
    @Test
    public void startDownloadsThenUpgradesFromCache() throws Exception {
        ActionOtaManager manager = downloaded("1.1", "M1");
        assertTrue(entity().isDownloadSuccess());
        String path = OtaDatabase.getInstance(context).getFirmwarePath("vr01", entity().getFirmwareUrl().get(0));
        assertArrayEquals(firmware("1.1", "M1"), Files.readAllBytes(new File(path).toPath()));

        connectDevice("1.0", "M1");
        manager.start();
        assertEquals(path, manager.firmwarePath);
        assertEquals("success", awaitEnd());
        assertEquals("canUpgrade", events.get(0));
        assertEquals("upgrading 1 1.0", events.get(events.size() - 2));
        assertEquals("1.1", device.firmwareVersion);
        assertFalse(manager.isUpgrading());
    }

    /**
     * Downloading release 10 removes fw9.ota, so only the newest release stays cached. A check
     * then records a.ota; publishing b.ota instead makes a.ota unavailable, so the download fails
     * and the flag is false. Restoring a.ota lets the next start() download again and set the
     * flag.
     */
    @Test
    public void startBranches() throws Exception {
        downloaded("9", "M1");
        File old = new File(OtaDatabase.getInstance(context).getFirmwarePath("vr01", "fw9.ota"));
        assertTrue(old.exists());
        downloaded("10", "M1");
        assertFalse(old.exists());
        assertTrue(entity().isDownloadSuccess());
        assertEquals("10", entity().getRemoteMainVersion());

        server.publish("vr01", "11", "1.0", "2026-12-02", "more", "a.ota", firmware("11", "M1"));
        ActionOtaManager manager = manager("vr01");
        manager.check(this);
        drain();
        server.publish("vr01", "11", "1.0", "2026-12-02", "more", "b.ota", firmware("11", "M1"));
        manager.start();
        drain();
        assertFalse(entity().isDownloadSuccess());
        server.publish("vr01", "11", "1.0", "2026-12-02", "more", "a.ota", firmware("11", "M1"));
        manager.start();
        drain();
        assertTrue(entity().isDownloadSuccess());
    }

    /**
     * Each case is prepared by downloaded() and ends in a terminal event, except the stopped
     * upgrade, which is checked after a fixed wait.
     */
    @Test
    public void upgradeBranches() throws Exception {
        connectDevice("1.0", "M1");
        // Module M2 against the headset's M1 fails with code 2 before a single packet is sent.
        downloaded("1.1", "M2").start();
        assertEquals("failed 2", awaitEnd());
        assertEquals(0, device.packets);

        // This module name is accepted even though the headset reports M1, and the upgrade
        // succeeds.
        downloaded("1.2", "普通分区").start();
        assertEquals("success", awaitEnd());
        assertEquals("1.2", device.firmwareVersion);

        ActionOtaManager manager = downloaded("1.3", "M1");
        // Stopping on the first progress event halts the upgrade after one packet.
        onUpgrading = manager::stop;
        manager.start();
        // A fixed wait is used because a stopped upgrade emits neither success nor failed 2.
        Thread.sleep(300);
        assertEquals(1, device.packets);
        assertFalse(manager.isUpgrading());

        // Dropping the link on the first progress event ends in failed 2 and leaves the headset on
        // 1.2.
        onUpgrading = device::disconnect;
        manager = downloaded("1.4", "M1");
        manager.start();
        assertEquals("failed 2", awaitEnd());
        assertFalse(manager.isUpgrading());
        assertEquals("1.2", device.firmwareVersion);

        // The trailing comma makes the headset answer "1.0,,M1", which splits into three parts, so
        // the version query fails and the upgrade ends in failed 2.
        connectDevice("1.0,", "M1");
        downloaded("1.5", "M1").start();
        assertEquals("failed 2", awaitEnd());
        connectDevice("1.0", "M1");
        manager = downloaded("1.6", "M1");
        // With the cached file deleted while the entity is still marked downloaded, start() ends
        // in failed 2.
        new File(OtaDatabase.getInstance(context).getFirmwarePath("vr01", "fw1.6.ota")).delete();
        manager.start();
        assertEquals("failed 2", awaitEnd());
    }
}
