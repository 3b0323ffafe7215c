/*
 * Update notice built for the app when a check finds firmware: current and new main and sub
 * versions, release date and note, a type and a reboot flag. It has setters but no getters, so its
 * content is read only through toString, which the test compares with a fixed string.
 */
package com.zentalia.lpvr.lpvrbean;

/**
 * @desc: 通知app的升级信息
 */
public class OtaNotifyEntity {
    private String type;
    private boolean reboot;
    private String mainVersion;
    private String subVersion;
    private String newMainVersion;
    private String newSubVersion;
    private String releaseDate;
    private String releaseNote;

    public void setType(String type) {
        this.type = type;
    }

    public void setReboot(boolean reboot) {
        this.reboot = reboot;
    }

    public void setMainVersion(String mainVersion) {
        this.mainVersion = mainVersion;
    }

    public void setSubVersion(String subVersion) {
        this.subVersion = subVersion;
    }

    public void setNewMainVersion(String newMainVersion) {
        this.newMainVersion = newMainVersion;
    }

    public void setNewSubVersion(String newSubVersion) {
        this.newSubVersion = newSubVersion;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    @Override
    public String toString() {
        // Fields print in declaration order, with unset ones shown as null, so adding or
        // reordering fields changes the text the tests assert.
        return "OtaNotifyEntity{type=" + type + ", reboot=" + reboot
                + ", mainVersion=" + mainVersion + ", subVersion=" + subVersion
                + ", newMainVersion=" + newMainVersion + ", newSubVersion=" + newSubVersion
                + ", releaseDate=" + releaseDate + ", releaseNote=" + releaseNote + "}";
    }
}
