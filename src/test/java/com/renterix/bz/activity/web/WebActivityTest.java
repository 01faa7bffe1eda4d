/*
 * Tests the article screen, which is started through ArtLinkOpener as the app starts it, using the
 * same WebBridgeChecks helpers as the in-app browser. setUp stores a username, asks the opener to
 * open LINK, and builds WebActivity from the intent the opener started. Unlike the browser screen,
 * open(url, "1") leads to OpenWebActivity, and the fallback intent from the Taobao call carries
 * its link in a "url" extra.
 */
package com.renterix.bz.activity.web;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.renterix.bz.R;
import com.renterix.bz.TestSupport;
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

import static com.renterix.bz.activity.web.WebBridgeChecks.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    static final String LINK = AppUrl.HOST + "/article/1.html";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<WebActivity> controller;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        PrefUtils.putString(app, "username", "oUser0001");
        ArtLinkOpener.getInstance().open(app, LINK);
        // Builds the screen from the opener's own intent, so the extras match what the app sends.
        controller = Robolectric.buildActivity(WebActivity.class, TestSupport.nextStartedActivity()).setup();
        web = (WebView) controller.get().findViewById(R.id.web_layout);
    }

    @Test
    public void articleLoadsWithTheCookieAndClosesByButtonOrSwipe() throws Exception {
        loadsWithCookie(web, LINK, "oUser0001");
        controller.get().findViewById(R.id.image_tool_bar_menu1).performClick();
        assertTrue(controller.get().isFinishing());
        // Without an intent the screen shows a toast and stays alive for the swipe below.
        WebActivity other = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertEquals("获取url失败", toast());
        // The swipe starts at x=2 and ends at 60% of the screen width after 90 ms, drifting 10 px
        // vertically, which is enough to close the screen.
        float w = other.getResources().getDisplayMetrics().widthPixels;
        long t = SystemClock.uptimeMillis();
        other.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 300, 0));
        other.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * .6f, 310, 0));
        assertTrue(other.isFinishing());
    }

    @Test
    public void downloadsInstallTheApkReportFailuresAndStopOnClose() throws Exception {
        // On this screen the download starts inside the app, and the installer intent's data uses
        // the FileProvider authority.
        shadowOf(web).getDownloadListener().onDownloadStart(APK, "", "", "", 306);
        assertEquals("com.renterix.bz.fileprovider", installs().getData().getAuthority());
        downloadFails(web);
        stopsOnClose(controller, web);
    }

    @Test
    public void shareRoutesBySettingsAndOffersHelperRemovalWhenItFails() throws Exception {
        sharesToBrowser(web, LINK);
        config().setShareType("2");
        // Share type "2" with model "1" shows a 2-item board, and picking the first item fails
        // with a toast.
        share(web, LINK, "1");
        assertEquals(2, items());
        pick(0);
        assertEquals("分享失败啦", toast());
        config().setShareType("");
        config().setArticleShareMode("2");
        share(web, LINK, "2");
        assertEquals(ShareActivity.class.getName(), target(next()));
        config().setShareType("3");
        // Share type "3" hands the wx link to the helper. Launching the helper with the WX package
        // installed then sends the title and that link on two lines.
        share(web, LINK, "http://wx.example/1", "1");
        Intent i = next();
        assertEquals("http://wx.example/1", i.getStringExtra("wxurl"));
        TestSupport.installPackage(WX);
        Robolectric.buildActivity(ShareActivity.class, i).setup();
        assertEquals("T\nhttp://wx.example/1", next().getStringExtra(Intent.EXTRA_TEXT));
        // The helper packages are listed in the reverse order of the browser screen's test.
        helperRemoval(web, LINK, "no.such.helper;com.share.helper");
    }

    @Test
    public void shareBoardSendsTextToWeChatAndQq() throws Exception {
        shareBoard(web, LINK);
    }

    @Test
    public void imageSharesSendTheDownloadedImageToWeChat() throws Exception {
        images(web, LINK);
        Uri uri = wxImage(web);
        // The shared image's URI points into the ShareImage folder through the FileProvider.
        assertEquals("content://com.renterix.bz.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        assertTrue(uri.getPath().contains(PathConfig.BASE_PATH + "ShareImage/"));
    }

    @Test
    public void opensLinksInTheAppTheBrowserAndTaobao() throws Exception {
        call(web, "open", LINK, "1");
        Intent i = next();
        assertEquals(OpenWebActivity.class.getName(), target(i));
        assertEquals(LINK, i.getStringExtra("url"));
        call(web, "toOpenBrowser", LINK);
        assertEquals(LINK, next().getDataString());
        // Here the URL is read from the fallback intent's "url" extra, and the returned intent's
        // data must also equal LINK.
        assertEquals(LINK, taobao(web, LINK, in -> in.getStringExtra("url")).getDataString());
        // APK is passed as both URLs, so the other-site check uses a single address.
        TestSupport.assertOtherSiteCallsNothing(controller.get(), web, APK, APK);
    }
}
