/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), an outside library that no registry serves; a plain
 * share service written from what the app's callers use, not a rebuild of the SDK.
 */
package com.umeng.socialize.bean;

/**
 * 分享平台，带面板上显示的名字和负责分享的 App 包名
 */
public enum SHARE_MEDIA {
    WEIXIN("微信", "com.tencent.mm"),
    WEIXIN_CIRCLE("朋友圈", "com.tencent.mm"),
    QQ("QQ", "com.tencent.mobileqq"),
    QZONE("QQ空间", "com.tencent.mobileqq");

    private final String displayName;
    private final String packageName;

    SHARE_MEDIA(String displayName, String packageName) {
        this.displayName = displayName;
        this.packageName = packageName;
    }

    /** 分享面板上显示的名字 */
    public String getDisplayName() {
        return displayName;
    }

    /** 接收分享的 App 的包名 */
    public String getPackageName() {
        return packageName;
    }
}
