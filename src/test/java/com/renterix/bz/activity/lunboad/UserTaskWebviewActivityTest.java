/*
 * Runs the shared LunBoAdBridgeChecks against the task web screen, which is opened with an "adUrl"
 * extra. The tests also check the cookie built from the stored username, the title taken from the
 * page, and how the back button and the Back key walk page history before closing. open() builds a
 * fresh instance each time, so a test can reopen the screen after it has finished.
 */
package com.renterix.bz.activity.lunboad;

import com.renterix.bz.R;
import com.renterix.bz.TestSupport;

import android.content.Intent;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;

import com.renterix.bz.activity.lunboad.UserTaskWebviewActivity;
import com.renterix.bz.activity.main.MainActivity;
import com.renterix.bz.utils.PrefUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static com.renterix.bz.activity.lunboad.LunBoAdBridgeChecks.*;
import static com.renterix.bz.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserTaskWebviewActivityTest {
    ActivityController<UserTaskWebviewActivity> controller;
    UserTaskWebviewActivity activity;
    WebView web;
    ShadowWebView page;
    Object js;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /** Opens the screen as the host does, with its "adUrl" extra. */
    void open() {
        controller = Robolectric.buildActivity(UserTaskWebviewActivity.class, new Intent().putExtra("adUrl", PAGE)).setup();
        activity = controller.get();
        web = (WebView) activity.findViewById(R.id.web_user_task);
        page = shadowOf(web);
        js = bridge(web);
    }

    void back() {
        // Sends only a key-down event; the checks below show it goes back through history or
        // closes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void pageLoadsWithTheCookieShowsItsTitleRefreshesRecoversGoesBackAndCloses() throws Exception {
        // Stored before open() so the cookie set during creation contains it.
        PrefUtils.putString(RuntimeEnvironment.getApplication(), "username", "oid9");
        open();
        assertEquals(PAGE, page.getLastLoadedUrl());
        // The cookie value joins the stored username, "android" and "1.0" with "!" separators.
        assertEquals("xz_bz_appkey=oid9!android!1.0", CookieManager.getInstance().getCookie(PAGE));
        // The bar title follows the page's reported title, not an intent extra.
        page.getWebChromeClient().onReceivedTitle(web, "活动一");
        assertEquals("活动一", ((TextView) activity.findViewById(R.id.tv_tool_bar_title)).getText().toString());
        assertRefreshAndErrorReload(activity, web, R.id.sv_user_task, PAGE, IMG);
        // the back button and Back go back in the page history, else close
        View button = activity.findViewById(R.id.image_tool_bar_menu1);
        // While the page can go back, the button and the Back key each call goBack instead of
        // closing, which gives a count of 2.
        page.setCanGoBack(true);
        button.performClick();
        back();
        assertEquals(2, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With no history left, the same button finishes the screen.
        page.setCanGoBack(false);
        button.performClick();
        assertTrue(activity.isFinishing());
        // A fresh screen has no history, so a Back key press closes it.
        open();
        back();
        assertTrue(activity.isFinishing());
        open();
        swipe(activity);
    }

    @Test
    public void shareGoesWhereTheSettingsSay() throws Exception {
        open();
        shareRoutes(js);
        // Runs after shareRoutes because it disables the helper activity.
        brokenHelper(js);
    }

    @Test
    public void imagesGoToWeChatAndSaveOnLongPress() throws Exception {
        open();
        images(web, js);
    }

    @Test
    public void linksOpenScreensTheMainTabBrowserTaobaoAndDownloads() throws Exception {
        open();
        // This screen's extra call opens the main screen on tab "zq" at index 1 before the shared
        // link checks run.
        js(js, "startZQShareArtical");
        Intent main = next();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("zq", main.getStringExtra("tab"));
        assertEquals(1, main.getIntExtra("index", 0));
        links(controller, web, js);
    }
}
