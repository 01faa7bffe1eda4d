/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), an outside library that no registry serves; a plain
 * share service written from what the app's callers use, not a rebuild of the SDK.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 分享结果回调
 */
public interface UMShareListener {
    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    void onCancel(SHARE_MEDIA platform);
}
