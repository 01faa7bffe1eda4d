/*
 * Shared assertions that two web-screen test classes both run against the page bridge. Each helper
 * calls a bridge method by name through TestSupport and then runs the main looper. It then
 * inspects what the screen produced: a started activity, the latest alert dialog or toast, the
 * download notification, the clipboard or the WebView cookie. The application singleton's
 * AppConfig and share config are shared state: sharesToBrowser and helperRemoval change share
 * type, share domain and helper packages, and only the helper list is reset afterwards.
 */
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

import com.renterix.bz.TestSupport;
import com.renterix.bz.base.AppConfig;
import com.renterix.bz.base.MyApplication;
import com.renterix.bz.net.AppUrl;
import com.renterix.bz.share.ShareActivity;
import com.renterix.bz.utils.PathConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.xutils.common.Callback;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Function;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The checks WebActivity and OpenWebActivity both get, each screen holding its own copy of the bridge code:
 * a page's calls through "mobile" on that screen's WebView, and what they start, show and download.
 */
final class WebBridgeChecks {
    /**
     * The bridge fetches IMG and APK from AppUrl.HOST; the failure checks use none.png and
     * none.apk under the same host and expect those fetches to fail.
     */
    static final String IMG = AppUrl.HOST + "/img/red.png", APK = AppUrl.HOST + "/apk/bz.apk", WX = "com.tencent.mm";

    /**
     * Idling the main looper after the bridge call lets work the bridge posted (dialogs, toasts,
     * activity starts) run before the caller asserts.
     */
    static void call(WebView web, String name, String... args) throws Exception {
        TestSupport.js(TestSupport.bridge(web), name, args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** share("T", "X", IMG, link, more...). */
    static void share(WebView web, String link, String... more) throws Exception {
        // copyOf pads the four fixed arguments with nulls up to 4 + more.length, and arraycopy
        // fills those slots; for example, more = {"a"} gives {"T", "X", IMG, link, "a"}, and no
        // extras leaves four arguments.
        String[] args = Arrays.copyOf(new String[]{"T", "X", IMG, link}, 4 + more.length);
        System.arraycopy(more, 0, args, 4, more.length);
        call(web, "share", args);
    }

    static Intent next() throws Exception {
        Intent[] i = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled. idleUntil keeps idling
        // because some starts come only after a download or image fetch completes, and the
        // assertion fails if no start ever appears.
        assertTrue(TestSupport.idleUntil(() -> (i[0] = TestSupport.nextStartedActivity()) != null));
        return i[0];
    }

    static void pick(int item) {
        // Clicks the item in whichever AlertDialog was shown last, so this must follow the call
        // that opened the share board.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int items() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String target(Intent i) {
        return i.getComponent().getClassName();
    }

    static AppConfig config() {
        return MyApplication.getSingleton().getConfig();
    }

    private static ShadowNotificationManager notes() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Application.NOTIFICATION_SERVICE));
    }

    private static CharSequence note() {
        // Reads notification id 1, which is where these checks expect the download notification to
        // be.
        return shadowOf(notes().getNotification(1)).getContentText();
    }

    static void loadsWithCookie(WebView web, String link, String user) {
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // The cookie for AppUrl.DOMAN must read key=user!android!1.0; for example, user "u1" gives
        // "xz_bz_appkey=u1!android!1.0".
        assertEquals("xz_bz_appkey=" + user + "!android!1.0", CookieManager.getInstance().getCookie(AppUrl.DOMAN));
    }

    /** An apk download just started: it finishes and the install screen opens; returns that intent. */
    static Intent installs() throws Exception {
        // Waiting for the install intent first means the download has finished, so the toast and
        // the success notification text are already present.
        Intent install = next();
        assertTrue(ShadowToast.showedToast("开始后台下载..."));
        assertEquals("下载成功!", note());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded apk must lie under PathConfig.BASE_PATH + "TGApk/tuigung".
        assertTrue(install.getData().getPath().contains(PathConfig.BASE_PATH + "TGApk/tuigung"));
        return install;
    }

    static void downloadFails(WebView web) throws Exception {
        // This is the same open call as in stopsOnClose, but the apk is not served, so the failure
        // toast and notification appear instead of an install screen.
        call(web, "open", AppUrl.HOST + "/apk/none.apk", "2");
        // The toast is polled because the failure arrives later; "" + toast() turns a missing
        // toast (null) into "null", so startsWith cannot throw.
        assertTrue(TestSupport.idleUntil(() -> ("" + toast()).startsWith("下载失败")));
        assertEquals("下载失败!", note());
    }

    /** Closing the screen cancels a running download and removes its notification. */
    static void stopsOnClose(ActivityController<?> controller, WebView web) throws Exception {
        call(web, "open", APK, "2");
        // Reflection on the activity's own class reads its private downloadTask field, so this
        // works for either screen only if both declare that field holding an xUtils Cancelable.
        // The field is read before destroy, while the download still runs.
        Field f = controller.get().getClass().getDeclaredField("downloadTask");
        f.setAccessible(true);
        Callback.Cancelable task = (Callback.Cancelable) f.get(controller.get());
        controller.pause().stop().destroy();
        assertTrue(task.isCancelled());
        assertEquals(0, notes().size());
    }

    /** Share type "1": the board while no share domain is set, then the link in the browser (share with more). */
    static void sharesToBrowser(WebView web, String link, String... more) throws Exception {
        config().setShareType("1");
        share(web, link);
        // With share type "1" and no share domain, the share falls back to the board, which lists
        // four items here.
        assertEquals(4, items()); // no share domain
        // Once a share domain is set, the next share opens the link unchanged through ACTION_VIEW
        // instead of the board.
        MyApplication.getSingleton().getShareConfig().setShareDomain("share.example");
        share(web, link, more);
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(link, i.getDataString());
    }

    /** The share helper cannot start: with helpers listed, the installed com.share.helper is offered for removal. */
    static void helperRemoval(WebView web, String link, String helpers) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // checkActivities(true) makes startActivity fail when nothing resolves, so removing
        // ShareActivity means the share helper cannot start.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, ShareActivity.class));
        TestSupport.installPackage("com.share.helper");
        Intent del = new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.share.helper"));
        ResolveInfo info = new ResolveInfo();
        // Registers a resolver for ACTION_DELETE on package:com.share.helper so the uninstall
        // intent the screen starts can resolve and be captured by next().
        info.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("android", "Del"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(del, info);
        config().setShareHelperPackages(helpers);
        share(web, link);
        assertEquals("分享助手失效，请卸载分享助手重新安装", toast());
        assertEquals(del.getDataString(), next().getDataString());
        // With an empty helper list, the same failure shows an "install the helper" toast and no
        // uninstall intent.
        config().setShareHelperPackages("");
        share(web, link);
        assertEquals("分享失败，请安装分享助手", toast());
    }

    /** The share board sends "title + link" to WeChat friends and timeline (with the image), and QQ once installed. */
    static void shareBoard(WebView web, String link) throws Exception {
        share(web, link);
        // Board indexes as asserted below: 0 is WeChat friends, 1 is the timeline, 2 is QQ. In
        // both WeChat cases the text is the title followed directly by the link with no separator,
        // e.g. "T" + link.
        pick(0);
        Intent i = next();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", target(i));
        assertEquals("T" + link, i.getStringExtra(Intent.EXTRA_TEXT));
        share(web, link);
        pick(1);
        i = next();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", target(i));
        assertEquals("T" + link, i.getStringExtra("Kdescription"));
        assertEquals("content", ((Uri) i.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // QQ is picked only after its package is installed; its share then shows the success
        // toast.
        TestSupport.installPackage("com.tencent.mobileqq");
        share(web, link);
        pick(2);
        assertEquals("com.tencent.mobileqq", next().getPackage());
        assertEquals("分享成功啦", toast());
    }

    /** shareImage's board, shareImageWXOrWEIXIN_CIRCLE to timeline and friends, and a missing image. */
    static void images(WebView web, String link) throws Exception {
        // shareImage first shows a "loading data" toast, then the board; item 0 sends the image as
        // a content Uri.
        call(web, "shareImage", "T", "X", IMG, link, "", "1");
        assertEquals("数据获取中，请稍后...", toast());
        pick(0);
        Intent i = next();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", target(i));
        assertEquals("content", ((Uri) i.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        call(web, "shareImage", "T", "X", IMG, link, "", "1");
        // Item 3 on the image board ends in the share-failed toast.
        pick(3);
        assertEquals("分享失败啦", toast());
        // The last argument of shareImageWXOrWEIXIN_CIRCLE chooses the target: "circle" goes to
        // the timeline and "wx" to friends; an image that cannot be fetched gives a toast starting
        // with 分享图片获取失败.
        call(web, "shareImageWXOrWEIXIN_CIRCLE", "T", "X", IMG, link, "", "1", "circle");
        i = next();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", target(i));
        assertNotNull(i.getParcelableExtra(Intent.EXTRA_STREAM));
        call(web, "shareImageWXOrWEIXIN_CIRCLE", "T", "X", IMG, link, "", "1", "wx");
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", target(next()));
        call(web, "shareImageWXOrWEIXIN_CIRCLE", "T", "X", AppUrl.HOST + "/img/none.png", link, "", "1", "wx");
        assertTrue(TestSupport.idleUntil(() -> ("" + toast()).startsWith("分享图片获取失败")));
    }

    /** shareImageWx sends the image as image/*; returns its uri. */
    static Uri wxImage(WebView web) throws Exception {
        call(web, "shareImageWx", IMG);
        Intent i = next();
        assertEquals("image/*", i.getType());
        // Returns the stream Uri so the calling screen's test can check it further.
        return i.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /**
     * toOpenTaoBaoApp without Taobao (the code is copied; linkOf(intent) of the link's screen is the link), then
     * with Taobao (the code launches it); returns the intent a link then opens.
     */
    static Intent taobao(WebView web, String link, Function<Intent, String> linkOf) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without Taobao installed, a ￥-wrapped code is copied to the clipboard with a "Taobao not
        // installed" toast, while a link opens in the calling screen and is read back through
        // linkOf.
        call(web, "toOpenTaoBaoApp", "￥code￥");
        assertEquals("没有安装淘宝app...", toast());
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        assertEquals("￥code￥", cm.getPrimaryClip().getItemAt(0).getText().toString());
        call(web, "toOpenTaoBaoApp", link);
        assertEquals(link, linkOf.apply(next()));
        ComponentName main = new ComponentName("com.taobao.taobao", "com.taobao.taobao.Main");
        // Registering a MAIN/LAUNCHER activity for com.taobao.taobao makes Taobao count as
        // installed; a code then launches that main activity and a link opens DetailActivity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        call(web, "toOpenTaoBaoApp", "￥code￥");
        assertEquals(main, next().getComponent());
        call(web, "toOpenTaoBaoApp", link);
        Intent detail = next();
        assertEquals("com.taobao.tao.detail.activity.DetailActivity", target(detail));
        return detail;
    }
}
