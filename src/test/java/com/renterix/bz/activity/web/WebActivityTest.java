package com.renterix.bz.activity.web;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.renterix.bz.R;
import com.renterix.bz.TestSupport;
import com.renterix.bz.base.MyApplication;
import com.renterix.bz.net.AppUrl;
import com.renterix.bz.share.ShareActivity;
import com.renterix.bz.utils.ArtLinkOpener;
import com.renterix.bz.utils.PathConfig;
import com.renterix.bz.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.common.Callback;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    static final String LINK = AppUrl.HOST + "/article/1.html", IMG = AppUrl.HOST + "/img/red.png",
            APK = AppUrl.HOST + "/apk/bz.apk", WX = "com.tencent.mm", TB = "com.taobao.taobao";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<WebActivity> controller;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        PrefUtils.putString(app, "username", "oUser0001");
        ArtLinkOpener.getInstance().open(app, LINK);
        controller = Robolectric.buildActivity(WebActivity.class, TestSupport.nextStartedActivity()).setup();
        web = (WebView) controller.get().findViewById(R.id.web_layout);
    }

    private void call(String name, String... args) throws Exception {
        TestSupport.js(TestSupport.bridge(web), name, args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next() throws Exception {
        Intent[] i = new Intent[1];
        assertTrue(TestSupport.idleUntil(() -> (i[0] = TestSupport.nextStartedActivity()) != null));
        return i[0];
    }

    private static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String target(Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void articleLoadsWithTheCookieAndClosesByButtonOrSwipe() throws Exception {
        assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
        assertEquals("xz_bz_appkey=oUser0001!android!1.0", CookieManager.getInstance().getCookie(AppUrl.DOMAN));
        controller.get().findViewById(R.id.image_tool_bar_menu1).performClick();
        assertTrue(controller.get().isFinishing());
        WebActivity other = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertEquals("获取url失败", toast());
        float w = other.getResources().getDisplayMetrics().widthPixels;
        long t = SystemClock.uptimeMillis();
        other.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 300, 0));
        other.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * .6f, 310, 0));
        assertTrue(other.isFinishing());
    }

    @Test
    public void downloadsInstallTheApkReportFailuresAndStopOnClose() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        shadowOf(web).getDownloadListener().onDownloadStart(APK, "", "", "", 306);
        Intent install = next();
        assertTrue(ShadowToast.showedToast("开始后台下载..."));
        assertEquals("下载成功!", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().contains(PathConfig.BASE_PATH + "TGApk/tuigung"));
        assertEquals("com.renterix.bz.fileprovider", install.getData().getAuthority());
        call("open", AppUrl.HOST + "/apk/none.apk", "2");
        assertTrue(TestSupport.idleUntil(() -> ("" + toast()).startsWith("下载失败")));
        assertEquals("下载失败!", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
        call("open", APK, "2");
        Field f = WebActivity.class.getDeclaredField("downloadTask");
        f.setAccessible(true);
        Callback.Cancelable task = (Callback.Cancelable) f.get(controller.get());
        controller.pause().stop().destroy();
        assertTrue(task.isCancelled());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void shareRoutesBySettingsAndOffersHelperRemovalWhenItFails() throws Exception {
        MyApplication.getSingleton().getConfig().setShareType("1");
        call("share", "T", "X", IMG, LINK);
        assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length); // no share domain
        MyApplication.getSingleton().getShareConfig().setShareDomain("share.example");
        call("share", "T", "X", IMG, LINK);
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(LINK, i.getDataString());
        MyApplication.getSingleton().getConfig().setShareType("2");
        call("share", "T", "X", IMG, LINK, "1");
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        pick(0);
        assertEquals("分享失败啦", toast());
        MyApplication.getSingleton().getConfig().setShareType("");
        MyApplication.getSingleton().getConfig().setArticleShareMode("2");
        call("share", "T", "X", IMG, LINK, "2");
        assertEquals(ShareActivity.class.getName(), target(next()));
        MyApplication.getSingleton().getConfig().setShareType("3");
        call("share", "T", "X", IMG, LINK, "http://wx.example/1", "1");
        i = next();
        assertEquals("http://wx.example/1", i.getStringExtra("wxurl"));
        TestSupport.installPackage(WX);
        Robolectric.buildActivity(ShareActivity.class, i).setup();
        assertEquals("T\nhttp://wx.example/1", next().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, ShareActivity.class));
        TestSupport.installPackage("com.share.helper");
        Intent del = new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.share.helper"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("android", "Del"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(del, info);
        MyApplication.getSingleton().getConfig().setShareHelperPackages("no.such.helper;com.share.helper");
        call("share", "T", "X", IMG, LINK);
        assertEquals("分享助手失效，请卸载分享助手重新安装", toast());
        assertEquals(del.getDataString(), next().getDataString());
        MyApplication.getSingleton().getConfig().setShareHelperPackages("");
        call("share", "T", "X", IMG, LINK);
        assertEquals("分享失败，请安装分享助手", toast());
    }

    @Test
    public void shareBoardSendsTextToWeChatAndQq() throws Exception {
        call("share", "T", "X", IMG, LINK);
        pick(0);
        Intent i = next();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", target(i));
        assertEquals("T" + LINK, i.getStringExtra(Intent.EXTRA_TEXT));
        call("share", "T", "X", IMG, LINK);
        pick(1);
        i = next();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", target(i));
        assertEquals("T" + LINK, i.getStringExtra("Kdescription"));
        TestSupport.installPackage("com.tencent.mobileqq");
        call("share", "T", "X", IMG, LINK);
        pick(2);
        assertEquals("com.tencent.mobileqq", next().getPackage());
        assertEquals("分享成功啦", toast());
    }

    @Test
    public void imageSharesSendTheDownloadedImageToWeChat() throws Exception {
        call("shareImage", "T", "X", IMG, LINK, "", "1");
        assertEquals("数据获取中，请稍后...", toast());
        pick(0);
        Intent i = next();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", target(i));
        assertEquals("content", ((Uri) i.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        call("shareImage", "T", "X", IMG, LINK, "", "1");
        pick(3);
        assertEquals("分享失败啦", toast());
        call("shareImageWXOrWEIXIN_CIRCLE", "T", "X", IMG, LINK, "", "1", "circle");
        i = next();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", target(i));
        assertNotNull(i.getParcelableExtra(Intent.EXTRA_STREAM));
        call("shareImageWXOrWEIXIN_CIRCLE", "T", "X", IMG, LINK, "", "1", "wx");
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", target(next()));
        call("shareImageWXOrWEIXIN_CIRCLE", "T", "X", AppUrl.HOST + "/img/none.png", LINK, "", "1", "wx");
        assertTrue(TestSupport.idleUntil(() -> ("" + toast()).startsWith("分享图片获取失败")));
        call("shareImageWx", IMG);
        i = next();
        assertEquals("image/*", i.getType());
        Uri uri = i.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.renterix.bz.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        assertTrue(uri.getPath().contains(PathConfig.BASE_PATH + "ShareImage/"));
    }

    @Test
    public void opensLinksInTheAppTheBrowserAndTaobao() throws Exception {
        call("open", LINK, "1");
        Intent i = next();
        assertEquals(OpenWebActivity.class.getName(), target(i));
        assertEquals(LINK, i.getStringExtra("url"));
        call("toOpenBrowser", LINK);
        assertEquals(LINK, next().getDataString());
        call("toOpenTaoBaoApp", "￥code￥");
        assertEquals("没有安装淘宝app...", toast());
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        assertEquals("￥code￥", cm.getPrimaryClip().getItemAt(0).getText().toString());
        call("toOpenTaoBaoApp", LINK);
        assertEquals(LINK, next().getStringExtra("url"));
        ComponentName main = new ComponentName(TB, TB + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        call("toOpenTaoBaoApp", "￥code￥");
        assertEquals(main, next().getComponent());
        call("toOpenTaoBaoApp", LINK);
        i = next();
        assertEquals("com.taobao.tao.detail.activity.DetailActivity", target(i));
        assertEquals(LINK, i.getDataString());
    }
}
