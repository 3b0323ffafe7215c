/*
 * Base for platform-specific OTA managers: it asks a remote server whether a device's firmware has
 * an update, caches and downloads the firmware through OtaDatabase, and hands the downloaded file
 * path to the subclass. check runs on a background executor, fills the shared notifyEntity and
 * stores the server's answer in otaEntity. start does nothing while otaEntity is null, so it
 * depends on an earlier check that found an update. It either reuses a cached download and calls
 * onOtaCanUpgrade, which ActionOtaManager overrides to begin flashing, or starts a download.
 * Subclasses report progress through the protected callback and set the upgrading flag.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.google.gson.Gson;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.executor.TaskExecutor;
import com.zentalia.lpvr.blelib.ota.helper.AwsSigningInterceptor;
import com.zentalia.lpvr.blelib.ota.helper.OtaDatabase;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class LPAVSOTAManager  {

    protected Context context;
    /**
     * Set only by check when the server reports an update; start reads it.
     */
    private OtaEntity otaEntity;
    protected LPAVSOTAManagerCallback callback;
    private String otaCheckUrl = "https://api.otaserver.example/apiv1/bt/checkota";
    /**
     * One instance shared by check, which fills it, and onOtaCanUpgrade, which passes it to the
     * callback; each check overwrites its fields.
     */
    private OtaNotifyEntity notifyEntity = new OtaNotifyEntity();
    /**
     * Stored entries keyed by project name, taken from OtaDatabase once in the constructor.
     */
    private final HashMap<String, OtaEntity> otaEntityCache;
    /**
     * Set through setFirmwarePath, which start calls with the cached download's path.
     */
    protected String firmwarePath;
    /**
     * Written by subclasses while an update runs and read through isUpgrading.
     */
    protected boolean upgrading;
    private DeviceInformation deviceInformation;

    /**
     * Progress kinds passed to lpavsOTAUpgrading; ActionOtaManager reports only UPGRADING.
     */
    public class LPAVSUpgradingProgressState {
        public static final int LP_AVS_UPGRADING_PROGRESS_DOWNING = 0;
        public static final int LP_AVS_UPGRADING_PROGRESS_UPGRADING = 1;
        public static final int LP_AVS_UPGRADING_PROGRESS_REBOOTING = 2;
    }
    public class LPAVSUpgradingErrorState {
        //连接蓝牙超时
        public static final int LP_AVS_UPGRADING_ERROR_CONNECT_BLE_TIMEOUT = 0;
        //下载升级包超时
        public static final int LP_AVS_UPGRADING_ERROR_DOWNLOAD_TIMEOUT = 1;
        //升级过程出现错误
        public static final int LP_AVS_UPGRADING_ERROR_UPGRADE = 2;
        //重启超时
        public static final int LP_AVS_UPGRADING_ERROR_REBOOT_TIMEOUT = 3;
        //非OTA事件断开蓝牙
        public static final int LP_AVS_UPGRADING_ERROR_BLE_DISCONNECTED = 4;
    }

    public LPAVSOTAManager(@NonNull Context context){
        this.context = context;
        otaEntityCache = OtaDatabase.getInstance(this.context).getOtaEntityMap();

    }
    /**
     * @desc: 开始OTA升级
     */
    public void start(){
        // Nothing happens until a check has found an update.
        if (otaEntity != null){
            OtaEntity cacheEntity = otaEntityCache.get(otaEntity.getProject());
            if (cacheEntity != null){
                // Versions are padded so numeric parts compare by value; both the main and sub
                // versions of the cached entry must be at least as new as the server's for the
                // cache to be reused.
                int mainCompareValue = padVersion(cacheEntity.getRemoteMainVersion()).compareToIgnoreCase(padVersion(otaEntity.getRemoteMainVersion()));
                int subCompareValue = padVersion(cacheEntity.getRemoteSubVersion()).compareToIgnoreCase(padVersion(otaEntity.getRemoteSubVersion()));
                if (mainCompareValue >= 0 && subCompareValue >= 0){
                    if (cacheEntity.isDownloadSuccess()){
                        //直接从缓存读取升级包路径开始升级
                        Log.i("ACTION_OTA_TAG"," LPAVSOTAManager : 开始升级...");
                        // Only the first file name ending in .ota or .bin, ignoring case, is used;
                        // if none matches, no upgrade starts.
                        for (String fileName : cacheEntity.getFirmwareUrl()){
                            //ota包: .ota .bin
                            if (fileName.toLowerCase().endsWith(".ota") || fileName.toLowerCase().endsWith(".bin")){
                                String filePath = OtaDatabase.getInstance(context).getFirmwarePath(cacheEntity.getProject(),fileName);
                                setFirmwarePath(filePath);
                                onOtaCanUpgrade();
                                break;
                            }
                        }
                    } else {
                        // The cached entry is current but its download has not finished, so its
                        // files are downloaded and no upgrade starts in this call.
                        List<OtaEntity> otaEntities = new ArrayList<>();
                        otaEntities.add(cacheEntity);
                        OtaDatabase.getInstance(context).downloadFirmwares(otaEntities);
                    }
                } else {
                    // The server offers a newer version than the cache: the new entry is saved,
                    // the project reset and its firmware downloaded; this call does not start the
                    // upgrade.
                    OtaDatabase.getInstance(context).saveOtaEntity(otaEntity);
                    OtaDatabase.getInstance(context).resetProject(otaEntity.getProject());
                    List<OtaEntity> otaEntities = new ArrayList<>();
                    otaEntities.add(otaEntity);
                    OtaDatabase.getInstance(context).downloadFirmwares(otaEntities);
                }

            } else {
                // No cached entry exists for this project yet, so the same save, reset and
                // download steps run.
                OtaDatabase.getInstance(context).saveOtaEntity(otaEntity);
                OtaDatabase.getInstance(context).resetProject(otaEntity.getProject());
                List<OtaEntity> otaEntities = new ArrayList<>();
                otaEntities.add(otaEntity);
                OtaDatabase.getInstance(context).downloadFirmwares(otaEntities);


            }
        }
    }
    /**
     * @desc: 版本号中的数字补齐为20位再比较, 如 10 比 9 新
     */
    private static String padVersion(String version) {
        // Each digit run is prefixed with twenty zeros and then cut to its last twenty digits, so
        // string order matches numeric order: 1.9 becomes
        // 00000000000000000001.00000000000000000009 while 1.10 ends in ...10, so 1.10 compares
        // greater.
        return version.replaceAll("\\d+", "00000000000000000000$0").replaceAll("0*(\\d{20})", "$1");
    }
    /**
     * @desc: ota是否正在升级
     */
    public boolean isUpgrading(){
        return upgrading;
    }
    public void setLPAVSOTAManagerCallback(LPAVSOTAManagerCallback callback){
        this.callback = callback;
    }

    /**
     * @desc: 获取升级回调
     */
    public LPAVSOTAManagerCallback getLPAVSOTAManagerCallback(){
        return callback;
    }
    /**
     * @desc: 设置ota服务器的checkota地址
     */
    public void setOtaCheckUrl(String otaCheckUrl) {
        this.otaCheckUrl = otaCheckUrl;
    }

    /**
     * @desc: 设置固件路径
     */
    public void setFirmwarePath(String path){
        this.firmwarePath = path;
    }

    /**
     * @desc: 可以进行ota升级时回调
     */

    public void onOtaCanUpgrade(){
        // ActionOtaManager overrides this and calls it first, so the callback hears of the upgrade
        // before the connection starts.
        if (callback != null){
            callback.lpavsOTAManagerCanUpgradeNotify(notifyEntity);
        }
        System.out.println(notifyEntity.toString());
    }

    public void deviceinfoReceived(DeviceInformation deviceInformation){

        this.deviceInformation = deviceInformation;
        // Only in debug mode does new device info trigger a check by itself; with the empty
        // callback the only effect is updating notifyEntity and otaEntity.
        if (LPAVSManager.getInstance(context).isSwitchDebug()) {
            //调试模式 获取设备信息,进行ota升级检测
            check(new CheckOTACallback() {
                @Override
                public void onSuccess(OtaNotifyEntity notifyEntity) {

                }

                @Override
                public void onError(Exception e) {

                }
            });
        }

    }

    /**
     * @desc: 根据设备信息检测升级
     */
    public void check(@NonNull final CheckOTACallback checkOTACallback) {
        // The network call blocks, so the whole check runs on the shared executor and the callback
        // fires on that thread, not the caller's.
        TaskExecutor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {

                // Without device info from deviceinfoReceived, the check fails at once with a null
                // exception.
                if (deviceInformation == null) {
                    if (checkOTACallback != null) {
                        checkOTACallback.onError(null);
                    }
                } else {
                    Log.i("ACTION_OTA_TAG", " LPAVSOTAManager : 开始检查固件更新...");

                    String project = deviceInformation.getProject();

                    // An empty project falls back to the lower-cased device name; if both are
                    // empty the check fails.
                    if (TextUtils.isEmpty(project)) {
                        String deviceName = deviceInformation.getDeviceName();
                        if (TextUtils.isEmpty(deviceName)) {
                            Log.i("AVS_TAG", " LPAVSOTAManager : project为空...");
                            if (checkOTACallback != null) {
                                checkOTACallback.onError(null);
                            }
                            return;
                        }
                        project = deviceName.toLowerCase();
                    }
                    Log.i("AVS_TAG", " LPAVSOTAManager : project === " + project);
                    //去掉版本号中的字母v和大写
                    String mainVersion = deviceInformation.getMainVersion().toLowerCase().replace("v", "");
                    String subVersion = deviceInformation.getSubVersion().toLowerCase().replace("v", "");

                    // The platform type and the reboot setting depend on which subclass runs the
                    // check.
                    if (LPAVSOTAManager.this instanceof BesOtaManager) {
                        notifyEntity.setType("bes");
                        notifyEntity.setReboot(false);

                    } else if (LPAVSOTAManager.this instanceof ActionOtaManager) {
                        notifyEntity.setType("actions");
                        notifyEntity.setReboot(true);
                    }
                    notifyEntity.setMainVersion(mainVersion);
                    notifyEntity.setSubVersion(subVersion);
                    Log.i("AVS_TAG", " LPAVSOTAManager : mainversion === " + mainVersion + "   subversion === " + subVersion);
                    // The request URL appends the project, main and sub version and a fixed qa
                    // flag to otaCheckUrl.
                    String checkRequestUrl = otaCheckUrl + "?project=" + project + "&mainversion=" + mainVersion + "&subversion=" + subVersion+"&qa=1";
                    System.out.println(checkRequestUrl);

                    // Credentials are read from string resources on every call to getCredentials;
                    // refresh does nothing.
                    AWSCredentialsProvider awsCredentialsProvider = new AWSCredentialsProvider() {
                        @Override
                        public AWSCredentials getCredentials() {
                            return new BasicAWSCredentials(
                                    context.getString(R.string.access_key),
                                    context.getString(R.string.secret_key)
                            );
                        }

                        @Override
                        public void refresh() {
                        }
                    };

                    // Every request from this client passes through the signing interceptor with
                    // the given service and region names.
                    AwsSigningInterceptor awsSigningInterceptor = new AwsSigningInterceptor(
                            awsCredentialsProvider,
                            "execute-api",
                            "us-east-1"
                    );

                    // Set up client with interceptor
                    OkHttpClient client = new OkHttpClient.Builder()
                            .addInterceptor(awsSigningInterceptor)
                            .build();
                    // Set up request
                    Request request = new Request.Builder()
                            .url(checkRequestUrl)
                            .build();
                    try {
                        // execute blocks this executor thread until the response arrives.
                        Response response = client.newCall(request).execute();
                        ResponseBody body = response.body();
                        if (body != null) {
                            if (response.isSuccessful()){
                                String bodyStr = body.string();
                                Log.i("AVS_TAG", " LPAVSOTAManager : response === " + bodyStr);
                                body.close();
                                OtaEntity remoteEntity = new Gson().fromJson(bodyStr, OtaEntity.class);
                                // A status of 0 means the server answered normally; hasUpdate then
                                // chooses between filling notifyEntity and reporting success with
                                // null, which means no update.
                                if (remoteEntity.getStatus() == 0){
                                    if (remoteEntity.isHasUpdate()){
                                        notifyEntity.setNewMainVersion(remoteEntity.getRemoteMainVersion());
                                        notifyEntity.setNewSubVersion(remoteEntity.getRemoteSubVersion());
                                        notifyEntity.setReleaseDate(remoteEntity.getReleaseDate());
                                        notifyEntity.setReleaseNote(remoteEntity.getReleaseNote());
                                        // Stored so a later start() can download or install this
                                        // version.
                                        otaEntity = remoteEntity;
                                        if (checkOTACallback != null){
                                            checkOTACallback.onSuccess(notifyEntity);
                                        }
                                    } else {
                                        if (checkOTACallback != null){
                                            checkOTACallback.onSuccess(null);
                                        }

                                    }
                                } else if (checkOTACallback != null){
                                    // A nonzero status is reported as an error with no exception.
                                    checkOTACallback.onError(null);
                                }

                            } else {
                                // An unsuccessful HTTP status closes the body and reports an error
                                // with no exception.
                                body.close();
                                if (checkOTACallback != null){
                                    checkOTACallback.onError(null);
                                }
                            }

                        }

                    } catch (IOException e) {
                        // Network failures pass the exception itself to the callback.
                        e.printStackTrace();
                        if (checkOTACallback != null){
                            checkOTACallback.onError(e);
                        }
                    }

                }
            }
        });
    }


    /**
     * @desc: 停止升级
     */
    public abstract void stop();
}
