/*
 * Runs as a screen with no layout that builds one text from the intent extras. It hands that text
 * to WeChat's share screen as plain text when WeChat is installed, and shows a toast when WeChat
 * is missing or starting the share fails. It finishes in every case, and the "image" and
 * "sharewechat" extras are only logged.
 */
package com.renterix.bz.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.renterix.bz.utils.AppUtils;
import com.renterix.bz.utils.CommonUtils;
import com.renterix.bz.utils.LogUtils;

/**
 * 分享助手：没有界面，把标题和链接（有 wxurl 时用 wxurl，否则用 url）以文本分享给微信好友，然后关闭。
 * 接收的参数："url"、"image"、"text"、"title"、"wxurl"、"sharewechat"；标题为空时使用 text。
 */
public class ShareActivity extends Activity {

    private static final String TAG = "ShareActivity";
    private static final String WX_PACKAGE = "com.tencent.mm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        String title = data.getStringExtra("title");
        String text = data.getStringExtra("text");
        String url = data.getStringExtra("url");
        String wxurl = data.getStringExtra("wxurl");
        LogUtils.d(TAG, "image = " + data.getStringExtra("image") + ", sharewechat = " + data.getStringExtra("sharewechat"));

        // A non-blank wxurl wins over url; blank means null or whitespace only, as
        // CommonUtils.isEmpty decides.
        String link = CommonUtils.isNotEmpty(wxurl) ? wxurl : url;
        String head = CommonUtils.isNotEmpty(title) ? title : text;
        String content = CommonUtils.isEmpty(head) ? link : (CommonUtils.isEmpty(link) ? head : head + "\n" + link);
        if (PackageChecker.isInstalled(this, WX_PACKAGE)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Targets WeChat's share component by class name; if that component does not exist,
            // startActivity throws and the catch below shows a toast.
            intent.setComponent(new ComponentName(WX_PACKAGE, "com.tencent.mm.ui.tools.ShareImgUI"));
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, content);
            try {
                startActivity(intent);
            } catch (Exception e) {
                LogUtils.d(TAG, "share failed: " + e.getMessage());
                AppUtils.showToast(getApplicationContext(), "分享失败");
            }
        } else {
            AppUtils.showToast(getApplicationContext(), "您还没有安装微信");
        }
        // finish runs whether or not the share started, so this screen never stays open.
        finish();
    }
}
