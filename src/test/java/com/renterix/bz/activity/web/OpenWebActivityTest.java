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
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.renterix.bz.R;
import com.renterix.bz.TestSupport;
import com.renterix.bz.activity.main.MainActivity;
import com.renterix.bz.base.MyApplication;
import com.renterix.bz.net.AppUrl;
import com.renterix.bz.share.ShareActivity;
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
public class OpenWebActivityTest {
    static final String LINK = AppUrl.HOST + "/activity/1.html", IMG = AppUrl.HOST + "/img/red.png",
            APK = AppUrl.HOST + "/apk/bz.apk", WX = "com.tencent.mm", TB = "com.taobao.taobao";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<OpenWebActivity> controller;
    private OpenWebActivity activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        PrefUtils.putString(app, "username", "oUser0002");
        Intent open = new Intent(app, OpenWebActivity.class).putExtra("url", LINK); // as WebActivity's open(url, "1")
        activity = (controller = Robolectric.buildActivity(OpenWebActivity.class, open).setup()).get();
        web = (WebView) activity.findViewById(R.id.web_open_browser);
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
    public void pageLoadsWithCookieShowsTitleAndBackWalksTheHistory() throws Exception {
        assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
        assertEquals("xz_bz_appkey=oUser0002!android!1.0", CookieManager.getInstance().getCookie(AppUrl.DOMAN));
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "新人注册领红包");
        assertEquals("新人注册领红包", ((TextView) activity.findViewById(R.id.tv_tool_bar_title)).getText());
        shadowOf(web).pushEntryToHistory(LINK); // the page follows a link
        shadowOf(web).pushEntryToHistory(AppUrl.HOST + "/activity/2.html");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).pushEntryToHistory(AppUrl.HOST + "/activity/2.html");
        activity.findViewById(R.id.image_tool_bar_menu1).performClick();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).getDownloadListener().onDownloadStart(APK, "", "", "", 306);
        assertEquals(APK, next().getDataString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Robolectric.buildActivity(OpenWebActivity.class).setup();
        assertEquals("获取文章url失败", toast());
    }

    @Test
    public void downloadsInstallTheApkReportFailuresAndStopOnClose() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        call("open", AppUrl.HOST + "/apk/none.apk", "2");
        assertTrue(TestSupport.idleUntil(() -> ("" + toast()).startsWith("下载失败")));
        assertEquals("下载失败!", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
        call("open", APK, "2");
        Intent install = next();
        assertTrue(ShadowToast.showedToast("开始后台下载..."));
        assertEquals("下载成功!", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().contains(PathConfig.BASE_PATH + "TGApk/tuigung"));
        call("open", APK, "2");
        Field f = OpenWebActivity.class.getDeclaredField("downloadTask");
        f.setAccessible(true);
        Callback.Cancelable task = (Callback.Cancelable) f.get(activity);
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
        call("share", "T", "X", IMG, LINK, "2");
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(LINK, i.getDataString());
        MyApplication.getSingleton().getConfig().setShareType("2");
        call("share", "T", "X", IMG, LINK);
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        pick(1);
        assertEquals("分享失败啦", toast());
        MyApplication.getSingleton().getConfig().setShareType("");
        MyApplication.getSingleton().getConfig().setArticleShareMode("2");
        call("share", "T", "X", IMG, LINK, "http://wx.example/2", "2");
        i = next();
        assertEquals(ShareActivity.class.getName(), target(i));
        assertEquals("http://wx.example/2", i.getStringExtra("wxurl"));
        MyApplication.getSingleton().getConfig().setShareType("3");
        call("share", "T", "X", IMG, LINK, "1");
        assertEquals(LINK, next().getStringExtra("url"));
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, ShareActivity.class));
        TestSupport.installPackage("com.share.helper");
        Intent del = new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.share.helper"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("android", "Del"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(del, info);
        MyApplication.getSingleton().getConfig().setShareHelperPackages("com.share.helper;no.such.helper");
        call("share", "T", "X", IMG, LINK);
        assertEquals("分享助手失效，请卸载分享助手重新安装", toast());
        assertEquals(del.getDataString(), next().getDataString());
        MyApplication.getSingleton().getConfig().setShareHelperPackages("");
        call("share", "T", "X", IMG, LINK);
        assertEquals("分享失败，请安装分享助手", toast());
    }

    @Test
    public void shareBoardNeedsWeChatAndSendsTextToWeChatAndQq() throws Exception {
        call("share", "T", "X", IMG, LINK);
        pick(0);
        assertEquals("请先安装微信客户端", toast());
        TestSupport.installPackage(WX);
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
        assertTrue(TestSupport.idleUntil(() -> "请先安装微信客户端".equals(toast())));
        TestSupport.installPackage(WX);
        call("shareImageWx", IMG);
        i = next();
        assertEquals("image/*", i.getType());
        assertEquals("com.renterix.bz.fileprovider", ((Uri) i.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void opensLinksInTheBrowserTaobaoAndTheMainScreen() throws Exception {
        call("open", LINK, "1");
        assertEquals(LINK, next().getDataString());
        call("toOpenBrowser", APK);
        assertEquals(APK, next().getDataString());
        call("toOpenTaoBaoApp", "￥code￥");
        assertEquals("没有安装淘宝app...", toast());
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        assertEquals("￥code￥", cm.getPrimaryClip().getItemAt(0).getText().toString());
        call("toOpenTaoBaoApp", LINK);
        assertEquals(LINK, next().getDataString());
        ComponentName main = new ComponentName(TB, TB + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        call("toOpenTaoBaoApp", "￥code￥");
        assertEquals(main, next().getComponent());
        call("toOpenTaoBaoApp", LINK);
        assertEquals("com.taobao.tao.detail.activity.DetailActivity", target(next()));
        call("startZQShareArtical");
        Intent i = next();
        assertEquals(MainActivity.class.getName(), target(i));
        assertEquals("zq", i.getStringExtra(MainActivity.EXTRA_TAB));
        assertEquals(1, i.getIntExtra(MainActivity.EXTRA_INDEX, 0));
    }
}
