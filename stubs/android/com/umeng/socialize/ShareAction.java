/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), an outside library that no registry serves; a plain
 * share service written from what the app's callers use, not a rebuild of the SDK.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

/**
 * 一次分享：记下要分享的内容，{@link #open()} 弹出分享面板让用户选平台，{@link #share()} 把标题、文字和链接
 * 以纯文本（ACTION_SEND，text/plain）交给该平台的 App（微信 com.tencent.mm，QQ com.tencent.mobileqq）。
 */
public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA[] displayList;
    private SHARE_MEDIA platform;
    private String text;
    private String title;
    private UMImage media;
    private String targetUrl;
    private UMShareListener callback;
    private ShareBoardlistener boardListener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    /** 分享面板上列出的平台，按给出的顺序 */
    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        this.displayList = list;
        return this;
    }

    /** share() 分享到的平台 */
    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * The image is only stored: share() never reads media, so only the title, text and link are
     * sent, whereas the Umeng SDK also shares the image.
     */
    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    /** 面板上选了平台后交给它；不设置时直接分享到选中的平台 */
    public ShareAction setShareboardclickCallback(ShareBoardlistener boardListener) {
        this.boardListener = boardListener;
        return this;
    }

    /**
     * 弹出分享面板（一个列出平台名字的对话框）。选中一项后，设置了面板回调就交给它，否则分享到该平台。
     * 没有设置平台列表时列出全部平台。
     */
    public void open() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final SHARE_MEDIA[] list = displayList != null && displayList.length > 0
                ? displayList : SHARE_MEDIA.values();
        String[] names = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            names[i] = list[i].getDisplayName();
        }
        // The board here is a plain list dialog titled 分享到, not the SDK's own share board panel.
        new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SHARE_MEDIA picked = list[which];
                        if (boardListener != null) {
                            boardListener.onclick(new SnsPlatform(picked), picked);
                        } else {
                            platform = picked;
                            share();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 把标题、文字和链接发给平台的 App。App 已安装并接收了分享时回调 onResult，没有安装或无法打开时回调 onError。
     */
    public void share() {
        if (platform == null) {
            if (callback != null) {
                callback.onError(null, new IllegalStateException("没有选择分享平台"));
            }
            return;
        }
        if (!isInstalled(platform.getPackageName())) {
            if (callback != null) {
                callback.onError(platform, new ActivityNotFoundException("没有安装" + platform.getDisplayName()));
            }
            return;
        }
        // The content goes out as a plain ACTION_SEND text/plain intent to the platform's package,
        // whereas the Umeng SDK goes through each platform's own share API.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(platform.getPackageName());
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        intent.putExtra(Intent.EXTRA_TEXT, joinLines(title, text, targetUrl));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(platform, e);
            }
            return;
        }
        if (callback != null) {
            callback.onResult(platform);
        }
    }

    private boolean isInstalled(String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 把不为空的各段按行连起来 */
    private static String joinLines(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
