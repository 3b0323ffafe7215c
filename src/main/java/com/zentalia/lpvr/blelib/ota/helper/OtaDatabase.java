/*
 * Caches update-check results and downloaded firmware per project. Each OtaEntity sits in an
 * in-memory map keyed by project and is mirrored as one Gson JSON string in SharedPreferences,
 * while firmware files live under files/ota/<project>/, named by each URL's last path segment.
 * downloadFirmwares queues downloads on the shared TaskExecutor thread and records downloadSuccess
 * per entity, and resetProject deletes a project's files and clears that flag. The singleton
 * reloads the saved JSON when it is rebuilt for a different application context.
 */
package com.zentalia.lpvr.blelib.ota.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentalia.lpvr.avslib.executor.TaskExecutor;
import com.zentalia.lpvr.lpvrbean.OtaEntity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * @desc: ota升级包缓存: 升级信息存于SharedPreferences(Gson JSON), 升级包存于app的files目录
 */
public class OtaDatabase {

    private static OtaDatabase instance;
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Entries changed through getOtaEntityMap reach disk only on the next saveOtaEntity, which
     * writes the whole map.
     */
    private final HashMap<String, OtaEntity> otaEntityMap = new HashMap<>();
    private final OkHttpClient client = new OkHttpClient();

    private OtaDatabase(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("ota_database", Context.MODE_PRIVATE);
        // A missing key reads as "{}", giving an empty map on first run.
        HashMap<String, OtaEntity> saved = new Gson().fromJson(preferences.getString("entities", "{}"),
                new TypeToken<HashMap<String, OtaEntity>>() {}.getType());
        otaEntityMap.putAll(saved);
    }

    public static synchronized OtaDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // As in LPAVSManager, a different application context rebuilds the cache from
        // SharedPreferences.
        if (instance == null || instance.context != appContext) {
            instance = new OtaDatabase(appContext);
        }
        return instance;
    }

    /**
     * Returns the live map, not a copy; the test reads entities from it directly.
     */
    public HashMap<String, OtaEntity> getOtaEntityMap() {
        return otaEntityMap;
    }

    public synchronized void saveOtaEntity(OtaEntity otaEntity) {
        // A later entity for the same project replaces the earlier one; apply() writes to disk
        // asynchronously.
        otaEntityMap.put(otaEntity.getProject(), otaEntity);
        preferences.edit().putString("entities", new Gson().toJson(otaEntityMap)).apply();
    }

    /**
     * @desc: 删除project的旧升级包, 标记为未下载
     */
    public void resetProject(String project) {
        // listFiles gives null when the project folder does not exist yet, e.g. before the first
        // download.
        File[] files = projectDir(project).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only the folder's direct children are deleted; the folder itself stays.
                file.delete();
            }
        }
        OtaEntity otaEntity = otaEntityMap.get(project);
        if (otaEntity != null) {
            // The entity stays in the map; only its flag is cleared, then saved.
            otaEntity.setDownloadSuccess(false);
            saveOtaEntity(otaEntity);
        }
    }

    /**
     * @desc: 后台下载升级包, 全部下载成功后标记为已下载
     */
    public void downloadFirmwares(final List<OtaEntity> otaEntities) {
        // The method returns at once; because the executor has one thread, downloads queued by
        // separate calls never overlap and run in call order.
        TaskExecutor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                for (OtaEntity otaEntity : otaEntities) {
                    // The &= operator still evaluates the download, so later URLs are fetched
                    // after a failure. With URLs a and b, if a fails and b succeeds, b is still
                    // saved and the entity ends with false.
                    boolean success = true;
                    for (String url : otaEntity.getFirmwareUrl()) {
                        success &= download(url, new File(getFirmwarePath(otaEntity.getProject(), url)));
                    }
                    otaEntity.setDownloadSuccess(success);
                    // Each entity is saved as soon as its URLs are done, so an earlier result is
                    // stored even if a later entity's downloads fail.
                    saveOtaEntity(otaEntity);
                }
            }
        });
    }

    private boolean download(String url, File file) {
        // Creates files/ota/<project> on first use and changes nothing when the folder already
        // exists.
        file.getParentFile().mkdirs();
        // execute() blocks the executor thread until the response arrives; try-with-resources
        // closes the response and its body on every path.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.isSuccessful()) {
                // REPLACE_EXISTING overwrites a same-named file from an earlier download.
                Files.copy(response.body().byteStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            }
            // A non-2xx status, e.g. 404, leaves any existing file untouched and reports failure.
            Log.e("ACTION_OTA_TAG", " OtaDatabase : download failed " + response.code() + " " + url);
        } catch (IOException e) {
            // Connection failures and errors while copying both end here and give false.
            Log.e("ACTION_OTA_TAG", " OtaDatabase : download failed " + url, e);
        }
        return false;
    }

    public String getFirmwarePath(String project, String url) {
        return new File(projectDir(project), Uri.parse(url).getLastPathSegment()).getAbsolutePath();
    }

    private File projectDir(String project) {
        return new File(context.getFilesDir(), "ota/" + project);
    }
}
