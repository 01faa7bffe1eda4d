/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), an outside library that no registry serves; a plain
 * share service written from what the app's callers use, not a rebuild of the SDK.
 */
package com.umeng.socialize.shareboard;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 分享面板上的一项：平台和它显示的名字
 */
public class SnsPlatform {

    private final SHARE_MEDIA platform;
    private final String name;

    public SnsPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        this.name = platform.getDisplayName();
    }

    /** 选中的平台 */
    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    /** 面板上显示的名字 */
    public String getName() {
        return name;
    }
}
