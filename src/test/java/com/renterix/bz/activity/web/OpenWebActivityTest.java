/*
 * Exercises the in-app browser screen, which is opened with a "url" extra. WebBridgeChecks helpers
 * invoke page functions and read the intents, toasts and share board items that result. setUp
 * stores a username before building the screen so that the cookie carries it, and each test gets
 * its own activity and controller. Here open(url, "1"), toOpenBrowser and the download listener
 * each start an intent whose data is the given URL.
 */
package com.renterix.bz.activity.web;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.renterix.bz.R;
import com.renterix.bz.TestSupport;
import com.renterix.bz.activity.main.MainActivity;
import com.renterix.bz.net.AppUrl;
import com.renterix.bz.share.ShareActivity;
import com.renterix.bz.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.renterix.bz.activity.web.WebBridgeChecks.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenWebActivityTest {
    static final String LINK = AppUrl.HOST + "/activity/1.html";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<OpenWebActivity> controller;
    private OpenWebActivity activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // Must be written before setup() because the cookie is set when the page first loads.
        PrefUtils.putString(app, "username", "oUser0002");
        Intent open = new Intent(app, OpenWebActivity.class).putExtra("url", LINK); // as WebActivity's open(url, "1")
        // The controller is kept for stopsOnClose, which destroys the activity.
        activity = (controller = Robolectric.buildActivity(OpenWebActivity.class, open).setup()).get();
        web = (WebView) activity.findViewById(R.id.web_open_browser);
    }

    @Test
    public void pageLoadsWithCookieShowsTitleAndBackWalksTheHistory() throws Exception {
        loadsWithCookie(web, LINK, "oUser0002");
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "新人注册领红包");
        assertEquals("新人注册领红包", ((TextView) activity.findViewById(R.id.tv_tool_bar_title)).getText());
        // Two entries let the page go back, so Back calls goBack once and the screen stays open.
        shadowOf(web).pushEntryToHistory(LINK); // the page follows a link
        shadowOf(web).pushEntryToHistory(AppUrl.HOST + "/activity/2.html");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Another entry lets the title bar button go back as well, which raises the count to 2.
        shadowOf(web).pushEntryToHistory(AppUrl.HOST + "/activity/2.html");
        activity.findViewById(R.id.image_tool_bar_menu1).performClick();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // A download started by the page leaves the screen as an intent carrying the APK URL as
        // its data.
        shadowOf(web).getDownloadListener().onDownloadStart(APK, "", "", "", 306);
        assertEquals(APK, next().getDataString());
        // Back now finishes the screen instead of going back.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Built without a "url" extra, the screen reports the missing URL in a toast.
        Robolectric.buildActivity(OpenWebActivity.class).setup();
        assertEquals("获取文章url失败", toast());
    }

    @Test
    public void downloadsInstallTheApkReportFailuresAndStopOnClose() throws Exception {
        // The failing download is checked first; then open(apk, "2") downloads and opens the
        // installer.
        downloadFails(web);
        call(web, "open", APK, "2");
        installs();
        stopsOnClose(controller, web);
    }

    @Test
    public void shareRoutesBySettingsAndOffersHelperRemovalWhenItFails() throws Exception {
        sharesToBrowser(web, LINK, "2");
        // With share type "2" the board lists 2 items, and picking the second shows the failure
        // toast.
        config().setShareType("2");
        share(web, LINK);
        assertEquals(2, items());
        pick(1);
        assertEquals("分享失败啦", toast());
        config().setShareType("");
        // An empty share type with article mode "2" and an article model of "2" routes to the
        // share helper, which receives the wx link as "wxurl".
        config().setArticleShareMode("2");
        share(web, LINK, "http://wx.example/2", "2");
        Intent i = next();
        assertEquals(ShareActivity.class.getName(), target(i));
        assertEquals("http://wx.example/2", i.getStringExtra("wxurl"));
        // Share type "3" with model "1" sends the page link to the helper as "url".
        config().setShareType("3");
        share(web, LINK, "1");
        assertEquals(LINK, next().getStringExtra("url"));
        // The circle variant passes its last argument "1" to the helper as "sharewechat".
        call(web, "toShareArtToCircle", "T", "X", IMG, LINK, "http://wx.example/4", "1");
        assertEquals("1", next().getStringExtra("sharewechat"));
        helperRemoval(web, LINK, "com.share.helper;no.such.helper");
    }

    @Test
    public void shareBoardNeedsWeChatAndSendsTextToWeChatAndQq() throws Exception {
        // Without the WX package installed, picking the first board item only asks the user to
        // install it.
        share(web, LINK);
        pick(0);
        assertEquals("请先安装微信客户端", toast());
        TestSupport.installPackage(WX);
        shareBoard(web, LINK);
    }

    @Test
    public void imageSharesSendTheDownloadedImageToWeChat() throws Exception {
        images(web, LINK);
        call(web, "shareImageWx", IMG);
        // Polled because the image download has to finish before the toast appears.
        assertTrue(TestSupport.idleUntil(() -> "请先安装微信客户端".equals(toast())));
        TestSupport.installPackage(WX);
        // Once installed, the image is handed over through the app's FileProvider authority.
        assertEquals("com.renterix.bz.fileprovider", wxImage(web).getAuthority());
    }

    @Test
    public void opensLinksInTheBrowserTaobaoAndTheMainScreen() throws Exception {
        call(web, "open", LINK, "1");
        assertEquals(LINK, next().getDataString());
        call(web, "toOpenBrowser", APK);
        assertEquals(APK, next().getDataString());
        // The extractor reads the URL from the fallback intent; on this screen that URL is the
        // intent's data.
        taobao(web, LINK, Intent::getDataString);
        call(web, "startZQShareArtical");
        Intent i = next();
        assertEquals(MainActivity.class.getName(), target(i));
        assertEquals("zq", i.getStringExtra(MainActivity.EXTRA_TAB));
        assertEquals(1, i.getIntExtra(MainActivity.EXTRA_INDEX, 0));
        // APK is passed as both URLs, so the other-site check uses a single address.
        TestSupport.assertOtherSiteCallsNothing(activity, web, APK, APK);
    }
}
