/*
 * Immutable record of what a device reports: project, name, and main and sub firmware versions.
 * The test builds ("vr01", "LPVR", "V1.0", "v1.0") and passes it to
 * ActionOtaManager.deviceinfoReceived, whose check then reports both versions as 1.0.
 */
package com.zentalia.lpvr.lpvrbean;

/**
 * @desc: 设备信息
 */
public class DeviceInformation {
    private final String project;
    private final String deviceName;
    private final String mainVersion;
    private final String subVersion;

    public DeviceInformation(String project, String deviceName, String mainVersion, String subVersion) {
        this.project = project;
        this.deviceName = deviceName;
        this.mainVersion = mainVersion;
        this.subVersion = subVersion;
    }

    public String getProject() {
        return project;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMainVersion() {
        return mainVersion;
    }

    public String getSubVersion() {
        return subVersion;
    }
}
