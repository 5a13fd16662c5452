package com.priratra.globallibs.ui.dialog.fulldialog;

/**
 * A permission shown on the consent screen: its title and what it is used for; apps may reword both.
 */
public enum PermissionItem {
    sdcard("存储权限", "读取和保存文件。"),
    microphone("麦克风权限", "录制音频。");

    public String title;
    public String tip;

    PermissionItem(String title, String tip) {
        this.title = title;
        this.tip = tip;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
