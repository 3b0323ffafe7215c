/*
 * Holds one project's update-check answer plus the local downloadSuccess flag. Gson restores every
 * field from the JSON that OtaDatabase saves, and only downloadSuccess can be changed afterwards.
 */
package com.zentalia.lpvr.lpvrbean;

import java.util.List;

/**
 * @desc: ota服务器checkota的返回, 及升级包是否已下载
 */
public class OtaEntity {
    private int status;
    private boolean hasUpdate;
    private String project;
    private String remoteMainVersion;
    private String remoteSubVersion;
    private String releaseDate;
    private String releaseNote;
    /**
     * Every listed URL must download for downloadSuccess to become true; each URL's last path
     * segment names its cached file.
     */
    private List<String> firmwareUrl;
    /**
     * Starts false, and OtaDatabase sets it after downloads or clears it in resetProject, saving
     * the entity each time.
     */
    private boolean downloadSuccess;

    public int getStatus() {
        return status;
    }

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public String getProject() {
        return project;
    }

    public String getRemoteMainVersion() {
        return remoteMainVersion;
    }

    public String getRemoteSubVersion() {
        return remoteSubVersion;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public List<String> getFirmwareUrl() {
        return firmwareUrl;
    }

    public boolean isDownloadSuccess() {
        return downloadSuccess;
    }

    public void setDownloadSuccess(boolean downloadSuccess) {
        this.downloadSuccess = downloadSuccess;
    }
}
