/*
 * Holds the checks shared by every web tab of MainActivity. The constructor fixes which tab
 * button, fragment tag and start URL a subclass targets, and openTab logs a user in and opens that
 * tab before each test. Most tests then drive the tab's WebView through its JavaScript bridge with
 * js and read what the app did from Robolectric shadows. Started activities are taken in order
 * with next, while await keeps idling until a download finishes and starts one. Checks that only
 * some tabs have are package-private helpers that the subclasses call from their own tests.
 */
package com.renterix.bz.activity.fragment;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.renterix.bz.R;
import com.renterix.bz.TestSupport;
import com.renterix.bz.activity.main.MainActivity;
import com.renterix.bz.activity.web.OpenWebActivity;
import com.renterix.bz.base.AppConfig;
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
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.xutils.common.Callback;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs every web tab of MainActivity does with its own copy of the page and bridge code; a subclass per tab
 * runs them on its fragment and adds that tab's own jobs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebTabChecks {
    /**
     * Both assertImage and checkLongPressSavesImage expect the saved copy of IMG to be 188 bytes
     * long.
     */
    static final String IMG = AppUrl.HOST + "/img/red.png", LINK = AppUrl.HOST + "/article/1.html";
    /**
     * APK is fetched by open with mode 2 and then handed to the installer.
     */
    static final String APK = AppUrl.HOST + "/apk/bz.apk";
    final int tabId;
    final String tag, url;
    /**
     * app, main, tab and web are set by openTab before each test.
     */
    Application app;
    ActivityController<MainActivity> main;
    Fragment tab;
    WebView web;

    WebTabChecks(int tabId, String tag, String url) {
        this.tabId = tabId;
        this.tag = tag;
        this.url = url;
    }

    /** A logged-in user taps the tab. */
    @Before
    public void openTab() throws Exception {
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        // This username, set before MainActivity starts, is what later appears in the cookie as
        // oid7.
        PrefUtils.putString(app, "username", "oid7");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(tabId).performClick();
        // Idling the main looper lets the tab click's fragment transaction run, so
        // findFragmentByTag can find the fragment.
        idle();
        tab = main.get().getSupportFragmentManager().findFragmentByTag(tag);
        // getField finds only a public field, so each tab fragment must expose webView publicly.
        web = (WebView) tab.getClass().getField("webView").get(tab);
    }

    @Test
    public void pageLoadsWithCookieShowsTitleAndPullReloads() throws Exception {
        // Opening the tab is enough to load the tab's own URL.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The cookie joins the username oid7, the platform and one more value with '!'.
        assertEquals("xz_bz_appkey=oid7!android!1.0", CookieManager.getInstance().getCookie(AppUrl.DOMAN));
        // The title the page reports through the chrome client becomes the toolbar title.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "页面标题");
        assertEquals("页面标题", ((TextView) tab.getView().findViewById(R.id.tv_tool_bar_title)).getText().toString());
        web.loadUrl(LINK); // the user followed a link
        View spring = (View) web.getParent(); // a finger pulls the page down from its top
        // Each pair is {action, y}: DOWN at y 10, MOVE to 60, MOVE to 400, then UP at 400, a
        // 390-pixel downward pull at x 50. The refresh it triggers reloads the tab URL, not LINK.
        for (int[] e : new int[][]{{0, 10}, {2, 60}, {2, 400}, {1, 400}}) {
            spring.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
        }
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void shareBoardSendsTextToWeChatAndTimelineAndQQThroughTheShareService() throws Exception {
        share();
        // Item 0 of the board is WeChat friends, which takes the text without an image.
        pick(0);
        Intent sent = next();
        assertWeChat(sent, "ShareImgUI");
        // The text is the title followed directly by the link, with no separator.
        assertEquals("T" + LINK, sent.getStringExtra(Intent.EXTRA_TEXT));
        share();
        pick(1); // the timeline takes the downloaded image with the text
        assertEquals("T" + LINK, assertImage("ShareToTimeLineUI").getStringExtra("Kdescription"));
        share();
        pick(2); // QQ is not installed
        assertEquals("分享失败啦", ShadowToast.getTextOfLatestToast());
        TestSupport.installPackage("com.tencent.mobileqq");
        share();
        // Once QQ is installed, the same pick starts an intent aimed at the QQ package and shows
        // the success toast.
        pick(2);
        assertEquals("com.tencent.mobileqq", next().getPackage());
        assertEquals("分享成功啦", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareRoutesBySettingsAndOffersABrokenHelperForRemoval() throws Exception {
        // Share routing depends on the config's share type, the share domain and the page's
        // articlemodel; each step below changes one of them and checks where share goes.
        AppConfig config = MyApplication.getSingleton().getConfig();
        config.setShareType("1");
        share(); // no share domain: the board all the same
        assertEquals(4, boardItems().length);
        MyApplication.getSingleton().getShareConfig().setShareDomain("bz.example");
        share();
        // With type 1 and a domain set, the link opens as a plain VIEW intent.
        Intent sent = next();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(LINK, sent.getDataString());
        config.setShareType("2");
        share();
        // Type 2 cuts the board down to the two QQ items.
        assertArrayEquals(new CharSequence[]{"QQ", "QQ空间"}, boardItems());
        config.setShareType("3");
        share("W", "1");
        // Type 3 sends the link as url and the wxurl extra to ShareActivity.
        sent = next();
        assertEquals(ShareActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(LINK, sent.getStringExtra("url"));
        assertEquals("W", sent.getStringExtra("wxurl"));
        // With the share type empty and article share mode 2, the page's articlemodel decides: 1
        // still shows the board, while 2 goes to ShareActivity.
        config.setShareType("");
        config.setArticleShareMode("2");
        share("1");
        assertEquals(4, boardItems().length);
        share("2");
        assertEquals(ShareActivity.class.getName(), next().getComponent().getClassName());
        shadowOf(app).checkActivities(true); // the helper can no longer start
        // Removing the helper from the package manager makes the start fail, which the app answers
        // with a toast asking to install the helper.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, ShareActivity.class));
        share("2");
        assertEquals("分享失败，请安装分享助手", ShadowToast.getTextOfLatestToast());
        // The helper list is ';'-separated. With helper.b installed and a DELETE intent that
        // resolves, the failure instead becomes a toast and an offer to uninstall helper.b.
        config.setShareHelperPackages("helper.a;helper.b");
        TestSupport.installPackage("helper.b");
        Intent delete = new Intent(Intent.ACTION_DELETE, Uri.parse("package:helper.b"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(delete, new ResolveInfo());
        share("2");
        assertEquals("分享助手失效，请卸载分享助手重新安装", ShadowToast.getTextOfLatestToast());
        assertTrue(delete.filterEquals(next()));
        // Nothing is started after the uninstall intent.
        assertNull(next());
    }

    @Test
    public void imageSharesDownloadTheImageAndSendItToWeChat() throws Exception {
        // shareImage takes the title, text, image URL, link, wxurl and articlemodel, then shows
        // the board.
        js("shareImage", "T", "X", IMG, LINK, "", "1");
        pick(0);
        assertImage("ShareImgUI");
        js("shareImage", "T", "X", IMG, LINK, "", "1");
        pick(1);
        assertEquals("T" + LINK, assertImage("ShareToTimeLineUI").getStringExtra("Kdescription"));
        js("shareImageWx", IMG); // downloads on another thread
        assertImage("ShareImgUI");
        // The last argument picks the target without a board: "wx" goes to the friends screen and
        // "circle" to the timeline.
        js("shareImageWXOrWEIXIN_CIRCLE", "T", "X", IMG, LINK, "", "1", "wx");
        assertImage("ShareImgUI");
        js("shareImageWXOrWEIXIN_CIRCLE", "T", "X", IMG, LINK, "", "1", "circle");
        assertImage("ShareToTimeLineUI");
        // An image URL that fails to download ends in a toast and starts no activity.
        js("shareImageWXOrWEIXIN_CIRCLE", "T", "X", AppUrl.HOST + "/img/none.png", LINK, "", "1", "wx");
        assertTrue(TestSupport.idleUntil(() -> "分享图片获取失败!请在设置中打开读写SD卡权限".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(next());
    }

    @Test
    public void opensLinksDownloadsAndInstallsAndStopsTheDownloadOnClose() throws Exception {
        // Mode 1 opens the link in OpenWebActivity.
        js("open", LINK, "1");
        Intent sent = next();
        assertEquals(OpenWebActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(LINK, sent.getStringExtra("url"));
        js("toOpenBrowser", LINK);
        sent = next();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(LINK, sent.getDataString());
        // Mode 2 downloads the APK in the background, so await idles until the install intent
        // appears.
        js("open", APK, "2");
        sent = await();
        assertEquals("application/vnd.android.package-archive", sent.getType());
        // The download lands under BASE_PATH + TGApk/ and must be 306 bytes long.
        assertEquals(306, saved(sent.getData(), "TGApk/").length());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress is shown as notification 1, whose text changes to the success message when the
        // download finishes.
        ShadowNotification shown = shadowOf(shadowOf(notifications).getNotification(1));
        assertEquals("正在下载...", shown.getContentTitle());
        assertEquals("下载成功!", shown.getContentText());
        // a page's download link that fails
        shadowOf(web).getDownloadListener().onDownloadStart(AppUrl.HOST + "/apk/none.apk", "", "", "", 0);
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("下载失败 ")));
        // A failed download reuses notification 1 and starts nothing.
        assertEquals("下载失败!", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
        assertNull(next());
        // A second APK download is started and left running, so closing the activity can be
        // checked against it.
        js("open", APK, "2");
        // downloadTask is private, so reflection reads the Cancelable the fragment holds.
        Field field = tab.getClass().getDeclaredField("downloadTask");
        field.setAccessible(true);
        Callback.Cancelable download = (Callback.Cancelable) field.get(tab);
        // Taking MainActivity through pause, stop and destroy must cancel that task and remove
        // every notification.
        main.pause().stop().destroy();
        assertTrue(download.isCancelled());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void bridgeAnswersOnlyTheAppsOwnPages() throws Exception {
        TestSupport.assertOtherSiteCallsNothing(tab, web, LINK, APK); // the user followed a link to another site
        // Once the WebView is back on the tab URL, the same bridge call works again.
        web.loadUrl(url); // back on the app's page
        js("open", LINK, "1");
        assertEquals(LINK, next().getStringExtra("url"));
    }

    /** The page's load error shows the error layout; tapping it shows the page again and reloads it. */
    void checkLoadErrorShowsReloadView() {
        // The error layout and the WebView's parent container swap visibility with each other.
        View error = tab.getView().findViewById(R.id.ll_load_error_layout);
        TestSupport.failLoad(web, false); // one of its images failed
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, ((View) web.getParent()).getVisibility());
        // The second failLoad, with true, is the one that swaps the layouts.
        TestSupport.failLoad(web, true);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, ((View) web.getParent()).getVisibility());
        // Navigating to LINK first proves that the tap reloads the tab's own URL rather than the
        // current page.
        web.loadUrl(LINK);
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    /** A long press on an image offers 保存图片, which saves it in a file of its own under BASE_PATH and says where. */
    void checkLongPressSavesImage() throws Exception {
        // The toast text after this prefix is the path of the saved file, which the loop reads
        // back.
        String prefix = "图片保存成功!\n保存路径:";
        String[] images = {IMG, AppUrl.HOST + "/img/blue.png"};
        File[] saved = new File[2];
        // Two different images are saved to check that each one gets its own file.
        for (int i = 0; i < 2; i++) {
            shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, images[i]));
            shadowOf(web).getOnLongClickListener().onLongClick(web); // what the WebView's engine does on a long press
            TextView item = (TextView) shadowOf(app).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.item_longclicked_saveImage);
            assertEquals("保存图片", item.getText().toString());
            // Resetting toasts stops the previous pass's toast from satisfying the wait.
            ShadowToast.reset();
            item.performClick();
            assertTrue(TestSupport.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix)));
            saved[i] = new File(ShadowToast.getTextOfLatestToast().substring(prefix.length()));
            assertTrue(saved[i].getPath(), saved[i].getPath().startsWith(PathConfig.BASE_PATH + "ShareImage/task/"));
        }
        // 188 bytes matches the length assertImage expects for IMG.
        assertEquals(188, saved[0].length()); // the first image is kept
        assertEquals(331, saved[1].length());
    }

    void idle() {
        // Runs the tasks queued on the main looper now; work on other threads is waited for with
        // TestSupport.idleUntil instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page calls the bridge method; the app handles it. */
    void js(String method, String... args) throws Exception {
        // The call goes to the bridge object TestSupport finds on the WebView, then the looper is
        // idled so UI work the call posted runs.
        TestSupport.js(TestSupport.bridge(web), method, args);
        idle();
    }

    /** The page shares T, X, IMG and LINK, then the optional wxurl and articlemodel. */
    void share(String... more) throws Exception {
        // copyOf pads the array to 4 + more.length with nulls, which arraycopy then fills. For
        // example, share("W", "1") gives T, X, IMG, LINK, W, 1.
        String[] args = Arrays.copyOf(new String[]{"T", "X", IMG, LINK}, 4 + more.length);
        System.arraycopy(more, 0, args, 4, more.length);
        js("share", args);
    }

    void pick(int item) {
        // Clicks the given row of the latest dialog, such as the share board, then runs what the
        // click posted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    CharSequence[] boardItems() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    Intent next() {
        // Tests read null from this as "no further activity was started".
        return TestSupport.nextStartedActivity();
    }

    /** The next activity started, waiting for downloads. */
    Intent await() throws Exception {
        Intent[] sent = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, since a captured local
        // cannot be reassigned.
        assertTrue(TestSupport.idleUntil(() -> (sent[0] = next()) != null));
        return sent[0];
    }

    static void assertWeChat(Intent sent, String ui) {
        // All WeChat targets share the package and the ui.tools class prefix; ui names the screen.
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools." + ui), sent.getComponent());
    }

    /** The next started activity is that WeChat screen receiving the downloaded image. */
    Intent assertImage(String ui) throws Exception {
        Intent sent = await();
        assertWeChat(sent, ui);
        assertEquals("image/*", sent.getType());
        // The stream uri must map to a file under ShareImage/ with the same 188-byte length as
        // IMG's saved copy.
        assertEquals(188, saved((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM), "ShareImage/").length());
        return sent;
    }

    /** The file under BASE_PATH + dir that the FileProvider uri (root-path "root") gives. */
    static File saved(Uri uri, String dir) {
        // Dropping the /root prefix leaves the absolute path; for example, /root + BASE_PATH +
        // ShareImage/x.png gives BASE_PATH + ShareImage/x.png.
        String path = uri.getPath().substring("/root".length());
        assertTrue(path, path.startsWith(PathConfig.BASE_PATH + dir));
        return new File(path);
    }
}
