/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), an outside library that no registry serves; a plain
 * share service written from what the app's callers use, not a rebuild of the SDK.
 */
package com.umeng.socialize.media;

import android.content.Context;

/**
 * 分享附带的图片（网络地址）
 */
public class UMImage {

    private final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
