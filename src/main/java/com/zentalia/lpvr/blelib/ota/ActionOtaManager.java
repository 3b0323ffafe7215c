/*
 * Runs a firmware update over BLE on the Actions platform once the base class has a downloaded
 * firmware path. onOtaCanUpgrade connects the device, and the connection listener then builds a
 * BluzManager and an OTAUpdater that exchange custom data (outbound through onSend, inbound
 * through the custom data listener), reads the machine's firmware version and module number, and
 * calls startUpgrade. Progress, errors and success go to the inherited callback. The rebooting
 * flag set on completion tells the disconnect handler that the next link drop is the expected
 * reboot and not a failure. Every disconnect releases the updater and manager, so the next
 * connection builds fresh ones.
 */
package com.zentalia.lpvr.blelib.ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.ota.updater.OTAUpdater;
import com.actions.ibluz.ota.updater.OnCheckFirmwareListener;
import com.actions.ibluz.ota.updater.OnSendOtaDataListener;
import com.actions.ibluz.ota.updater.OnUpdateListener;
import com.actions.ibluz.ota.updater.Update;
import com.actions.ibluz.ota.updater.UpdatePartConfig;
import com.zentalia.lpvr.avslib.LPAVSManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * @desc actions平台的ota升级
 */

public class ActionOtaManager extends LPAVSOTAManager implements OnSendOtaDataListener {

    /**
     * Parsed from the OTA.xml asset at construction; it stays null if that file cannot be opened
     * or parsed, and is passed as is to every Update built in startUpgrade.
     */
    private UpdatePartConfig partConfig;
    private IBluzDevice bluzDevice;
    private BluzManager bluzManager;
    private OTAUpdater otaUpdater;
    /**
     * Last reported progress as a fraction between 0.01 and 1.0, computed in onUpdateProgress.
     */
    private float progress;
    private String fileVersion = "";
    /**
     * Module number of the firmware file, which must match machineModuleNum before the update may
     * start.
     */
    private String mFileModuleNum = "";
    /**
     * Both this and machineModuleNum are filled by the firmware version query just before
     * startUpgrade runs.
     */
    private String firmwareVersion;
    private String machineModuleNum;
    /**
     * True from a successful update until the next disconnect, so that disconnect is not reported
     * as a failure.
     */
    private boolean rebooting;


    /**
     * The BLE device and its connection listener are set up once here and reused across
     * connections, while the manager and updater are created per connection.
     */
    public ActionOtaManager(@NonNull Context context) {
        super(context);
        bluzDevice = ensureBluzDevice();
        bluzDevice.setOnConnectionListener(connectionListener);
        loadPartConfig();
    }
    /**
     * Called from start() once a downloaded firmware path is set; the base class notifies the
     * callback first, then the connection to the currently valid device begins, and the rest of
     * the update continues from onConnected.
     */
    @Override
    public void onOtaCanUpgrade() {
        super.onOtaCanUpgrade();
        Log.i("BLE_TAG", " ActionOtaManager : 开始连接ota...");
        connectDevice(LPAVSManager.getInstance(context).getBtManager().getValidDevice().getBluetoothDevice());
    }
    /**
     * @desc: 停止ota升级
     */
    @Override
    public void stop() {
        // Suspends a running update and clears the flag, but does not release the updater or
        // manager; that happens only in onBluzDeviceDisconnected.
        if (otaUpdater!=null) {
            otaUpdater.suspendUpdate();
        }
        upgrading = false;
    }

    /**
     * @desc: 初始化蓝牙设备
     */
    private IBluzDevice ensureBluzDevice() {
        // The BLE-type device is created only on the first call, so later calls return the same
        // instance.
        if (bluzDevice == null) {
            bluzDevice = BluzDeviceFactory.getDevice(context, "BLE");
        }
        return bluzDevice;
    }

    private void loadPartConfig() {
        try {
            // A missing or malformed asset is only printed, and partConfig then stays null.
            InputStream config = context.getAssets().open("OTA.xml");
            partConfig = new UpdatePartConfig(config);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @desc: 初始化Actions ota升级所需要的Manager，及注册连接状态监听
     */
    private IBluzDevice.OnConnectionListener connectionListener = new IBluzDevice.OnConnectionListener() {
        // Fires after connectDevice succeeds and starts the manager, updater and version query
        // chain.
        @Override
        public void onConnected(BluetoothDevice device) {
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : onConnected");
            onBluzDeviceChanged();
        }

        // Fires on any link drop, including the reboot that follows a successful update.
        @Override
        public void onDisconnected(BluetoothDevice device) {
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : onDisconnected");
            onBluzDeviceDisconnected();
        }
    };

    /**
     * @desc: actions平台ota连接成功回调
     */
    private void onBluzDeviceChanged() {
        // Order matters: initOtaUpdater registers its data listener on the bluzManager created
        // just before, and queryFirmwareVersion does nothing unless the updater already exists.
        Log.i("ACTION_OTA_TAG", "setBluzDeviceChanged");
        createBluzManager();
        initOtaUpdater();
        queryFirmwareVersion();
    }

    private void createBluzManager() {
        if (bluzDevice == null) {
            bluzManager = null;
            return;
        }
        // The ready listener runs later, so it re-checks bluzManager, which releaseBluzManager
        // sets to null on disconnect.
        bluzManager = new BluzManager(context, bluzDevice, new BluzManagerData.OnManagerReadyListener() {
            @Override
            public void onReady() {
                Log.i("ACTION_OTA_TAG", "BluzManager onReady: ");
                if (bluzManager != null) {
                    bluzManager.setSystemTime();
                    bluzManager.setForeground(true);
                }
            }
        });
    }

    private void initOtaUpdater() {
        Log.i("ACTION_OTA_TAG", " ActionOtaManager : initOtaUpdater");
        // The updater is created only when absent; since every disconnect nulls it, each new
        // connection gets a new updater wired to that connection's manager, with device data fed
        // into the updater and the updater's outgoing packets coming back through onSend.
        if (otaUpdater == null) {
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : getOtaUpdater: new one");
            otaUpdater = new OTAUpdater(context, this);
            bluzManager.setOnCustomDataListener(new BluzManagerData.OnCustomDataListener() {

                @Override
                public void onReady(byte[] bytes) {
                    otaUpdater.onReceive(bytes);
                }
            });
        }

    }

    /**
     * @desc: ota连接断开后，需要释放所创建的资源
     */
    private void onBluzDeviceDisconnected() {
        Log.i("ACTION_OTA_TAG", " ActionOtaManager : setBluzDeviceDisconnected");
        // The updater is released before the manager that delivers its data.
        releaseOtaUpdater();
        releaseBluzManager();
        upgrading = false;
        // An expected reboot after success suppresses the failure report; rebooting is then
        // cleared so a later drop counts as a failure again.
        if (callback != null && !rebooting) {
            callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
        }
        rebooting = false;
    }

    private void releaseOtaUpdater() {
        Log.i("ACTION_OTA_TAG", " ActionOtaManager : releaseOta");
        if (otaUpdater != null) {
            otaUpdater.release();
            otaUpdater = null;
        }
    }

    private void releaseBluzManager() {
        Log.i("ACTION_OTA_TAG", " ActionOtaManager : releaseManager: ");
        if (bluzManager != null) {
            bluzManager.setOnGlobalUIChangedListener(null);
            bluzManager.release();
            bluzManager = null;
        }
    }

    /**
     * @desc: 连接蓝牙ota设备
     */
    private void connectDevice(BluetoothDevice device) {
        if (bluzDevice != null) {
            bluzDevice.connect(device);
        }
    }

    /**
     * @desc: 查询固件版本
     */
    private void queryFirmwareVersion() {
        // With no updater, nothing is queried and no callback fires.
        if (otaUpdater != null) {
            otaUpdater.getFirmWareVersion(new OnCheckFirmwareListener() {
                @Override
                public void onCheckFWVersionSuccess(String machineVersion, String machineModuleNum) {
                    // On success the version and module number are stored and the upgrade starts
                    // immediately.
                    firmwareVersion = machineVersion;
                    ActionOtaManager.this.machineModuleNum = machineModuleNum;
                    startUpgrade();
                }

                @Override
                public void onCheckFWVersionError(int errorCode) {
                    // A failed query reports the same generic upgrade error as a failed update.
                    if (callback != null) {
                        callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
                    }
                }
            });
        }
    }

    /**
     * @desc: 开始升级
     */
    public void startUpgrade() {
        Update.Builder builder = new Update.Builder();
        try {
            // A null or empty firmwarePath adds no firmware to the builder.
            if (firmwarePath != null && firmwarePath.length() > 0) {
                builder.addFirmware(firmwarePath);
            }
            System.out.println(firmwarePath);
            //设置升级回调
            builder.listener(new OnUpdateListener() {
                @Override
                public void onUpdateProgress(int currentProgress, int maxProgress) {
                    // Totals below 50 always report 0.01; otherwise 0.01 is added to the fraction
                    // and the result clamped, so 30 of 100 gives 0.31 and 100 of 100 gives 1.01,
                    // clamped to 1.0.
                    if (maxProgress < 50) {
                        progress = 0.01f;
                    } else {
                        progress = (float) currentProgress / maxProgress + 0.01f;
                        if (progress >= 1.0f) {
                            progress = 1.0f;
                        }
                    }
                    if (callback != null) {
                        callback.lpavsOTAUpgrading(LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_UPGRADING, progress);
                    }
                    System.out.println("currentProgress === " + currentProgress + "  maxProgress == " + maxProgress);
                }

                @Override
                public void onUpdateError(int errorCode) {
                    // Every error code reports the same generic failure to the callback; the
                    // switch only chooses a log message, and codes not listed are not logged.
                    upgrading = false;
                    if (callback != null) {
                        callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
                    }
                    switch (errorCode) {
                        case 2:
                            Log.e("ACTION_OTA_TAG", " ActionOtaManager : ERROR_FW_MISMATCH");
                            break;
                        case 1:
                            Log.e("ACTION_OTA_TAG", " ActionOtaManager : ERROR_FW_TOO_LARGE");
                            break;
                        case 153:
                            Log.e("ACTION_OTA_TAG", " ActionOtaManager : ERROR_UNKNOWN");
                            break;
                        case 4:
                            Log.e("ACTION_OTA_TAG", " ActionOtaManager : ERROR_PART_CHEKSUM_FAIL");
                            break;
                        case 3:
                            Log.e("ACTION_OTA_TAG", " ActionOtaManager : ERROR_VERSION_NAME_ILLEGAL");
                            break;
                    }
                }

                // Completion hands off to confirmAndReboot, which sends the reboot command.
                @Override
                public void onUpdateComplete() {
                    Log.i("ACTION_OTA_TAG", " ActionOtaManager : onUpdateComplete");
                    confirmAndReboot();
                }
            });
            //设置升级XML
            builder.partConfig(partConfig);
            Update update = builder.build();
            fileVersion = update.getFileVersion();
            mFileModuleNum = update.getModuleNum();
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : mFileModuleNum");
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : mMachineModuleNum");
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : NORMAL_PART");

            // The file's module number must equal the machine's, except when it equals the fixed
            // literal, which is accepted for any machine; a mismatch throws into the catch below
            // and is reported like any other failure.
            boolean isNormalPart = mFileModuleNum.equals("普通分区");
            if (!mFileModuleNum.equals(machineModuleNum) && !isNormalPart) {
                throw new IllegalArgumentException(
                        "Can not update machine using firmware with different module num.");
            }

            // upgrading is set only when an updater exists to run the update; without one the
            // method ends with no callback.
            if (otaUpdater != null) {
                upgrading = true;
                otaUpdater.startUpdate(update);
                Log.i("ACTION_OTA_TAG", " ActionOtaManager : startUpdate");
            }
        } catch (Exception e) {
            // Any failure while building or starting the update, including the module check,
            // suspends the updater and reports an upgrade error.
            e.printStackTrace();
            upgrading = false;
            if (otaUpdater != null) {
                otaUpdater.suspendUpdate();
            }
            if (callback != null) {
                callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
            }
        }
    }

    /**
     * rebooting is set before the reboot command so the disconnect it causes is not treated as a
     * failure; success is reported right after the command is issued.
     */
    private void confirmAndReboot() {
        upgrading = false;
        rebooting = true;
        if (otaUpdater != null) {
            otaUpdater.confirmUpdateAndReboot();
        }
        if (callback != null) {
            callback.lpavsOTAUpgradeSuccess();
        }
    }

    /**
     * Called by the OTAUpdater, which received this object as its send listener, to push packets
     * to the device; packets are dropped while no manager exists.
     */
    @Override
    public void onSend(byte[] bytes) {
        if (bluzManager != null) {
            bluzManager.sendCustomData(bytes);
        }
    }
}
