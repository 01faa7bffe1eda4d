package com.renterix.bz.activity.lunboad;

import com.renterix.bz.R;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.*;

import com.renterix.bz.activity.web.OpenWebActivity;
import com.renterix.bz.base.MyApplication;
import com.renterix.bz.net.AppUrl;
import com.renterix.bz.share.ShareActivity;
import com.renterix.bz.utils.PathConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.xutils.common.Callback;

import java.io.File;
import java.lang.reflect.*;

import static com.renterix.bz.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The checks both screens of activity.lunboad get, each screen holding its own copy of the bridge code:
 * a page's calls through "mobile" and what they start, show and download.
 */
final class LunBoAdBridgeChecks {
    static final String PAGE = AppUrl.HOST + "/activity/1.html", IMG = AppUrl.HOST + "/img/red.png",
            APK = AppUrl.HOST + "/apk/bz.apk", FRIEND = "com.tencent.mm.ui.tools.ShareImgUI",
            TIMELINE = "com.tencent.mm.ui.tools.ShareToTimeLineUI", TAOBAO = "com.taobao.taobao";

    /** The next activity intent, waiting for background work. */
    static Intent next() throws Exception {
        Intent[] intent = new Intent[1];
        assertTrue(idleUntil(() -> (intent[0] = nextStartedActivity()) != null));
        return intent[0];
    }

    static void toast(String text) throws Exception {
        assertTrue(text, idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text)));
    }

    /** Picks an item on the share board that just opened, which lists count platforms. */
    static void pick(int count, int item) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(count, shadowOf(board).getItems().length);
        shadowOf(board).clickOnItem(item);
    }

    /** Installs an app whose activity answers the intent. */
    static void resolve(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
        installPackage(pkg);
    }

    /** The next intent goes to that WeChat screen with the downloaded picture, through the FileProvider; returns it. */
    static Intent assertImage(String component) throws Exception {
        Intent intent = next();
        assertEquals(component, intent.getComponent().getClassName());
        assertEquals("image/*", intent.getType());
        assertTrue(intent.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.renterix.bz.fileprovider/"));
        return intent;
    }

    /** A swipe from the left edge to the right. */
    static void swipe(Activity activity) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 600, 300, 0));
        assertTrue(activity.isFinishing());
    }

    /** share(...) routed by the settings, up to the share helper; returns the helper's intent. */
    static Intent shareRoutes(Object js) throws Exception {
        MyApplication app = MyApplication.getSingleton();
        // no share domain: the board; WeChat and timeline get the text, QQ goes through the share service
        js(js, "share", "T", "X", IMG, PAGE);
        pick(4, 0);
        assertEquals("T" + PAGE, next().getStringExtra(Intent.EXTRA_TEXT));
        js(js, "share", "T", "X", IMG, PAGE);
        pick(4, 1);
        assertEquals("T" + PAGE, assertImage(TIMELINE).getStringExtra("Kdescription"));
        js(js, "share", "T", "X", IMG, PAGE);
        pick(4, 2);
        toast("分享失败啦");
        app.getShareConfig().setShareDomain("d");
        app.getConfig().setShareType("1");
        js(js, "share", "T", "X", IMG, PAGE, "", "1");
        Intent browser = next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGE, browser.getDataString());
        app.getConfig().setShareType("2");
        installPackage("com.tencent.mobileqq");
        js(js, "share", "T", "X", IMG, PAGE, "1");
        pick(2, 1);
        assertEquals("com.tencent.mobileqq", next().getPackage());
        toast("分享成功啦");
        // article mode "2" with articlemodel "2": the share helper
        app.getConfig().setArticleShareMode("2");
        js(js, "share", "T", "X", IMG, PAGE, "2");
        Intent helper = next();
        assertEquals(ShareActivity.class.getName(), helper.getComponent().getClassName());
        assertEquals(PAGE, helper.getStringExtra("url"));
        return helper;
    }

    /** The share helper cannot start: the installed helper packages are offered for removal. */
    static void brokenHelper(Object js) throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ShareActivity.class), 2, 0);
        shadowOf(context).checkActivities(true);
        MyApplication.getSingleton().getShareConfig().setShareDomain("d");
        MyApplication.getSingleton().getConfig().setShareType("3");
        js(js, "share", "T", "X", IMG, PAGE);
        toast("分享失败，请安装分享助手");
        MyApplication.getSingleton().getConfig().setShareHelperPackages("a.helper;b.helper");
        resolve(new Intent(Intent.ACTION_DELETE, Uri.parse("package:b.helper")), "b.helper");
        js(js, "share", "T", "X", IMG, PAGE);
        toast("分享助手失效，请卸载分享助手重新安装");
        assertEquals("package:b.helper", next().getDataString());
        assertNull(nextStartedActivity());
    }

    /** shareImage's board, shareImageWXOrWEIXIN_CIRCLE, shareImageWx, a missing image, and 保存图片 on two long presses. */
    static void images(WebView web, Object js) throws Exception {
        js(js, "shareImage", "T", "X", IMG, PAGE, "", "1");
        pick(4, 0);
        assertImage(FRIEND);
        assertTrue(new File(PathConfig.BASE_PATH + "ShareImage/abcd.jpg").isFile());
        js(js, "shareImage", "T", "X", IMG, PAGE, "", "1");
        pick(4, 1);
        assertImage(TIMELINE);
        js(js, "shareImageWXOrWEIXIN_CIRCLE", "T", "X", IMG, PAGE, "", "1", "wx");
        assertImage(FRIEND);
        js(js, "shareImageWXOrWEIXIN_CIRCLE", "T", "X", IMG, PAGE, "", "1", "circle");
        assertImage(TIMELINE);
        js(js, "shareImageWx", IMG);
        toast("数据获取中，请稍后...");
        assertImage(FRIEND);
        js(js, "shareImageWXOrWEIXIN_CIRCLE", "T", "X", AppUrl.HOST + "/img/none.png", PAGE, "", "1", "wx");
        toast("分享图片获取失败!");
        // each saved image keeps its own file
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, IMG));
        String[] saved = new String[2];
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            shadowOf(web).getOnLongClickListener().onLongClick(web);
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.item_longclicked_saveImage).performClick();
            toast("图片保存成功!\n保存路径:" + new File(PathConfig.BASE_PATH + "ShareImage/task").getAbsolutePath());
            saved[i] = ShadowToast.getTextOfLatestToast().substring("图片保存成功!\n保存路径:".length());
        }
        assertNotEquals(saved[0], saved[1]);
        assertTrue(new File(saved[0]).isFile() && new File(saved[1]).isFile());
    }

    /** A page of another site, then open(url, "1"), toOpenBrowser, toOpenTaoBaoApp, open(apk, "2"), a failing download link, closing mid-download. */
    static void links(ActivityController<? extends Activity> controller, WebView web, Object js) throws Exception {
        // a page of another site opens no screen or browser and downloads nothing
        assertOtherSiteCallsNothing(controller.get(), web, PAGE, APK);
        web.loadUrl(PAGE);
        bridge(web);
        js(js, "open", PAGE, "1");
        Intent inner = next();
        assertEquals(OpenWebActivity.class.getName(), inner.getComponent().getClassName());
        assertEquals(PAGE, inner.getStringExtra("url"));
        js(js, "toOpenBrowser", PAGE);
        assertEquals(PAGE, next().getDataString());
        // Taobao missing: the code is copied, a link opens inside the app
        js(js, "toOpenTaoBaoApp", "$code$");
        toast("没有安装淘宝app...");
        ClipboardManager clipboard = (ClipboardManager) web.getContext().getSystemService("clipboard");
        assertEquals("$code$", clipboard.getPrimaryClip().getItemAt(0).getText());
        js(js, "toOpenTaoBaoApp", PAGE);
        assertEquals(OpenWebActivity.class.getName(), next().getComponent().getClassName());
        resolve(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TAOBAO), TAOBAO);
        js(js, "toOpenTaoBaoApp", "$code$");
        toast("淘口令 已复制到剪切板 ->自动打开 淘宝app");
        assertEquals(TAOBAO, next().getComponent().getPackageName());
        js(js, "toOpenTaoBaoApp", PAGE);
        Intent detail = next();
        assertEquals("com.taobao.tao.detail.activity.DetailActivity", detail.getComponent().getClassName());
        assertEquals(PAGE, detail.getDataString());
        // the apk downloads with a progress notification, then the install screen opens
        js(js, "open", APK, "2");
        assertEquals("application/vnd.android.package-archive", next().getType());
        ShadowNotificationManager notes = shadowOf((NotificationManager) web.getContext().getSystemService("notification"));
        assertEquals("下载成功!", notes.getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(new File(PathConfig.BASE_PATH + "TGApk").list().length > 0);
        shadowOf(web).getDownloadListener().onDownloadStart(AppUrl.HOST + "/apk/none.apk", "", "", "", 0);
        toast("下载失败");
        assertEquals("下载失败!", notes.getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        // closing the screen stops a running download and removes its notification
        js(js, "open", APK, "2");
        shadowOf(Looper.getMainLooper()).idle();
        Field field = controller.get().getClass().getDeclaredField("downloadTask");
        field.setAccessible(true);
        Callback.Cancelable task = (Callback.Cancelable) field.get(controller.get());
        controller.destroy();
        assertTrue(task.isCancelled());
        assertEquals(0, notes.size());
    }
}
