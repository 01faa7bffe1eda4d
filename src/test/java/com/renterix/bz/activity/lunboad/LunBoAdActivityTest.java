/*
 * Tests the ad page screen, which receives a "title" and a "loadUrl" extra. Each test opens the
 * screen, takes its WebView and the page bridge object, and hands them to LunBoAdBridgeChecks for
 * the refresh, share, image and link checks. The first test reaches the screen the way a user
 * would: it taps the first header item in the main screen's list and opens the intent that the tap
 * started, so the title and URL come from the main screen's data.
 */
package com.renterix.bz.activity.lunboad;

import com.renterix.bz.R;
import com.renterix.bz.TestSupport;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;

import com.renterix.bz.activity.lunboad.LunBoAdActivity;
import com.renterix.bz.activity.main.MainActivity;
import com.renterix.bz.share.ShareActivity;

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
public class LunBoAdActivityTest {
    /**
     * Kept so the links check can destroy the activity and observe that its download is cancelled.
     */
    ActivityController<LunBoAdActivity> controller;
    LunBoAdActivity activity;
    WebView web;
    /**
     * The object bridge(web) returns; the shared checks call page functions on it by name through
     * js(...).
     */
    Object js;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /** Opens the screen with the extras a tap in the 赚钱 list's header row gives it. */
    void open(Intent intent) {
        // setup() runs create, start and resume, so the views looked up below already exist.
        controller = Robolectric.buildActivity(LunBoAdActivity.class, intent).setup();
        activity = controller.get();
        web = (WebView) activity.findViewById(R.id.web_lun_bo_ad);
        js = bridge(web);
    }

    void open() {
        // PAGE is the URL the shared checks expect the screen to have loaded.
        open(new Intent().putExtra("title", "活动").putExtra("loadUrl", PAGE));
    }

    @Test
    public void headerActivityOpensItsPageWhichRefreshesRecoversFromErrorsAndCloses() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager_content);
        RecyclerView.ViewHolder[] header = new RecyclerView.ViewHolder[1];
        // A lambda cannot assign a local variable, so the holder is captured in a one-element
        // array. The wait ends once the pager has a page and list position 0 is bound.
        assertTrue(idleUntil(() -> pager.getChildCount() > 0 && (header[0] = ((RecyclerView) pager.getChildAt(0)
                .findViewById(R.id.rv_zq_listview)).findViewHolderForAdapterPosition(0)) != null));
        ((ViewGroup) header[0].itemView.findViewById(R.id.ll_item_art_header)).getChildAt(0).performClick();
        // Opens the exact intent that the header tap started rather than a hand-built one.
        open(next());
        assertEquals("新人注册领红包", ((TextView) activity.findViewById(R.id.tv_tool_bar_title)).getText().toString());
        ShadowWebView page = shadowOf(web);
        assertEquals(PAGE, page.getLastLoadedUrl());
        // pull-to-refresh loads the activity page again (pages now finish loading)
        page.performSuccessfulPageLoadClientCallbacks();
        // Runs only after the first load has completed, so the refresh check starts from a
        // finished page.
        assertRefreshAndErrorReload(activity, web, R.id.lunbo_springview, PAGE, IMG);
        // the title bar's back button closes the screen, and so does a swipe from the left edge
        activity.findViewById(R.id.image_tool_bar_menu1).performClick();
        assertTrue(activity.isFinishing());
        // A new instance is needed because the previous one is already finishing; swipe asserts
        // the finishing itself.
        open();
        swipe(activity);
    }

    @Test
    public void shareGoesWhereTheSettingsSayAndTheHelperSendsTheLinkToWeChat() throws Exception {
        open();
        // shareRoutes leaves the settings routing to the share helper and returns the helper's
        // intent for the steps below.
        Intent helper = shareRoutes(js);
        Robolectric.buildActivity(ShareActivity.class, helper).setup();
        // The first launch has no messaging package installed, so it only shows the toast; the
        // second launch, after the install, sends the text.
        toast("您还没有安装微信");
        installPackage("com.tencent.mm");
        Robolectric.buildActivity(ShareActivity.class, helper).setup();
        // The helper sends the title and the link on separate lines.
        assertEquals("T\n" + PAGE, next().getStringExtra(Intent.EXTRA_TEXT));
        // Runs last because it disables the helper activity for the rest of the test.
        brokenHelper(js);
    }

    @Test
    public void imagesGoToWeChatAndSaveOnLongPress() throws Exception {
        open();
        images(web, js);
    }

    @Test
    public void linksOpenScreensBrowserTaobaoAndDownloads() throws Exception {
        open();
        // The controller is passed because links ends by destroying the activity.
        links(controller, web, js);
    }
}
