/*
 * Checks the 赚钱 tab of MainActivity against the data BackendServer serves: category tabs and
 * pages, the category popup, the loading text, article rows with pictures, pull-to-refresh and
 * load-more paging, the header row, the top button and offline behaviour. Each test calls launch
 * to set up MainActivity from the shared controller, then works on the ViewPager's
 * ZQContentFragment pages through small helpers. count and artId read a page's list; scrollTo,
 * drag and idleScroll move it; idle, step and toast wait for results. Private page fields are read
 * by reflection to follow the paging counter.
 */
package com.renterix.bz.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renterix.bz.R;
import com.renterix.bz.TestSupport;
import com.renterix.bz.activity.lunboad.LunBoAdActivity;
import com.renterix.bz.activity.main.MainActivity;
import com.renterix.bz.activity.web.WebActivity;
import com.renterix.bz.net.AppUrl;
import com.renterix.bz.net.response.ArtListResponse;
import com.renterix.bz.server.BackendServer;
import com.renterix.bz.utils.PrefUtils;

import me.weyye.library.colortrackview.ColorTrackTabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The 赚钱 tab as MainActivity shows it, against the backend stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class ZQFragmentTest {

    /**
     * The controller is built when the test instance is made but set up only in launch, so a test
     * can register fragment callbacks on it first.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private MainActivity activity;
    private View zq;
    private ViewPager pager;
    private ColorTrackTabLayout tabs;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /** Launches MainActivity; with wait, until pages 推荐 (header + 10) and 科技 (3) show their lists. */
    private void launch(boolean wait) throws Exception {
        activity = controller.setup().get();
        zq = activity.getSupportFragmentManager().findFragmentByTag("zq").getView();
        pager = zq.findViewById(R.id.viewPager_content);
        tabs = zq.findViewById(R.id.tab_layout);
        // Page 0 holds a header row plus ten articles, hence 11, and page 2 (科技) holds three.
        // Without wait, launch only looks up the views.
        assertTrue(!wait || idle(() -> count(0) == 11 && count(2) == 3));
    }

    private static boolean idle(Callable<Boolean> condition) throws Exception {
        return TestSupport.idleUntil(condition);
    }

    private ZQContentFragment page(int i) {
        // The adapter is cast to FragmentPagerAdapter to reach page i's ZQContentFragment.
        return (ZQContentFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
    }

    private <T extends View> T view(int i, int id) {
        return page(i).getView().findViewById(id);
    }

    private int count(int i) {
        // -1 means not ready: there is no adapter yet or the page has no view, so idle conditions
        // can call count before the categories arrive.
        return pager.getAdapter() == null || page(i).getView() == null ? -1
                : ((RecyclerView) view(i, R.id.rv_zq_listview)).getAdapter().getItemCount();
    }

    /** A private field of the page i: "page" (the counter) or "artList". */
    private Object field(int i, String name) throws Exception {
        // getDeclaredField looks only at ZQContentFragment itself, so these names must be declared
        // there.
        Field f = ZQContentFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(page(i));
    }

    @SuppressWarnings("unchecked")
    private String artId(int i, int position) throws Exception {
        return ((List<ArtListResponse.DatasBean>) field(i, "artList")).get(position).getArt_id();
    }

    /** Scrolls page i's list until position is its first or last visible row. */
    private RecyclerView scrollTo(int i, int position) throws Exception {
        RecyclerView list = view(i, R.id.rv_zq_listview);
        list.scrollToPosition(position);
        // Either end is accepted because a downward scroll stops once the target is the last
        // visible row, while an upward scroll puts it first.
        assertTrue(idle(() -> first(list) == position
                || ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() == position));
        return list;
    }

    /** Runs main-looper tasks one at a time (the refresh hint shows for one stretch of them). */
    private static boolean step(Callable<Boolean> condition) throws Exception {
        // Unlike idleUntil, this runs one main-looper task per check, so a state that lasts only a
        // few tasks, such as the refresh hint, is not missed. It gives up after 8 seconds.
        for (long end = System.currentTimeMillis() + 8000; !condition.call(); shadowOf(Looper.getMainLooper()).runOneTask()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    private boolean hint(int i) {
        return view(i, R.id.tv_zq_refresh_toast).getVisibility() == VISIBLE;
    }

    private static int first(RecyclerView list) {
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /** A scroll that comes to rest where the list is (SETTLING, then IDLE). */
    private static void idleScroll(RecyclerView list) {
        // A one-pixel smooth scroll stopped at once takes the list through SETTLING to IDLE, which
        // runs the fragment's idle-scroll loading with at most a pixel of movement.
        list.smoothScrollBy(0, 1);
        list.stopScroll();
    }

    /** Drags page i's SpringView from y=from to y=to and lets go. */
    private void drag(int i, float from, float to) {
        View spring = view(i, R.id.sv_zq_refresh_layout);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN uses y = from, while MOVE and UP use y = to, all at x = 10. Going from 100 to
            // 300 pulls down to refresh; going from 300 to 100 pulls up to load more.
            spring.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == 0 ? from : to, 0));
        }
    }

    private static boolean toast(String text) throws Exception {
        // String.valueOf turns a missing toast into "null", so startsWith is never called on null.
        return idle(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text));
    }

    private static void network(NetworkInfo info) {
        Context app = RuntimeEnvironment.getApplication();
        // Setting null makes the app see no active network; network() returns the current value so
        // a test can restore it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private static NetworkInfo network() {
        Context app = RuntimeEnvironment.getApplication();
        return ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @Test
    public void categoriesFillTabsAndPagesAndTheChosenTabTitleGrows() throws Exception {
        launch(true);
        String[] names = {"推荐", "娱乐", "科技"};
        assertEquals(3, tabs.getTabCount());
        assertEquals(3, pager.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText().toString());
            assertEquals(names[i], pager.getAdapter().getPageTitle(i).toString());
        }
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        // The selected tab's text is drawn larger than an unselected tab's.
        assertTrue(tabs.getTabTextView(2).getTextSize() > tabs.getTabTextView(1).getTextSize());
    }

    @Test
    public void moreButtonPopupListsTheCategoriesAndJumpsToTheTappedOne() throws Exception {
        launch(true);
        zq.findViewById(R.id.image_zq_news_art_load_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView grid = popup.getContentView().findViewById(R.id.rv_pop_listview);
        // The grid fills only after layout, so the test waits for its three category cells.
        assertTrue(idle(() -> grid.getChildCount() == 3));
        TextView cell = grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_item_art_type_name);
        assertEquals("科技", cell.getText().toString());
        cell.performClick();
        // Tapping a cell closes the popup and moves both the pager and the tab strip to that
        // category.
        assertFalse(popup.isShowing());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, tabs.getSelectedTabPosition());
    }

    @Test
    public void pageShowsTheLoadingTextUntilItsFirstTenArticlesArrive() throws Exception {
        List<String> created = new ArrayList<>();
        // The callbacks are registered before launch, with the recursive flag true, so the nested
        // page fragments are seen as each view is created.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                        View loading = v.findViewById(R.id.tv_load_news_layout);
                        if (loading != null) {
                            // Each entry records the loading text's visibility, whether it is
                            // animating, and the list's visibility, using View constants: 0 is
                            // VISIBLE and 8 is GONE.
                            created.add(loading.getVisibility() + " " + (loading.getAnimation() != null)
                                    + " " + v.findViewById(R.id.fl_news_list_layout).getVisibility());
                        }
                    }
                }, true);
        launch(true);
        // each page came up with the loading text shown and animating, its list hidden
        assertEquals(Arrays.asList("0 true 8", "0 true 8", "0 true 8"), created);
        View loading = view(0, R.id.tv_load_news_layout);
        assertEquals(GONE, loading.getVisibility());
        assertNull(loading.getAnimation());
        assertEquals(VISIBLE, view(0, R.id.fl_news_list_layout).getVisibility());
        // Position 0 is the header, so position 1 is the first article and position 10 the last of
        // the first ten, id 15.
        assertEquals("1", artId(0, 1));
        assertEquals("15", artId(0, 10));
        RecyclerView list = view(0, R.id.rv_zq_listview);
        ImageView pic = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_item_art_pic);
        // article 1 shows its red picture, article 2 has none
        assertTrue(idle(() -> pic.getDrawable() instanceof BitmapDrawable));
        // The top-left pixel of the source file is compared with the shown bitmap's, one 8-bit
        // channel at a time over the low 24 bits.
        int red = BitmapFactory.decodeFile(BackendServer.FILES_DIR + "/img/red.png").getPixel(0, 0);
        int shown = ((BitmapDrawable) pic.getDrawable()).getBitmap().getPixel(0, 0);
        for (int shift = 0; shift < 24; shift += 8) {
            // xUtils decodes to RGB_565, which keeps each channel within 8
            assertEquals((red >> shift) & 0xff, (shown >> shift) & 0xff, 8);
        }
        // An article without a picture hides its image view.
        assertEquals(GONE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image_item_art_pic).getVisibility());
    }

    @Test
    public void pullsAndIdleScrollLoadPagesAndAnEmptyPageSaysNoMore() throws Exception {
        launch(true);
        // With the last row in view, an upward drag loads page 2, which adds six articles: 11 rows
        // become 17.
        scrollTo(0, 10);
        drag(0, 300, 100);
        assertTrue(idle(() -> count(0) == 17));
        // The new articles are appended after the first page, starting with id 17.
        assertEquals("17", artId(0, 11));
        // Stopping at row 16, the last one, asks for page 3, which comes back empty, so a toast
        // shows and no rows are added.
        idleScroll(scrollTo(0, 16));
        assertTrue(toast("没有更多了"));
        assertEquals(17, count(0));
        scrollTo(0, 0);
        drag(0, 100, 300);
        // A downward pull at the top reloads page 1, which drops the list back to 11 rows and
        // shows the refresh hint briefly; step catches the hint.
        assertTrue(step(() -> count(0) == 11 && hint(0)));
        assertEquals("1", artId(0, 1));
    }

    @Test
    public void headerRowShowsTheActivitysAndOpensLunBoAdActivity() throws Exception {
        launch(true);
        RecyclerView list = view(0, R.id.rv_zq_listview);
        // Only position 0 of page 0 is the header row, and its second child is the activity link.
        ViewGroup header = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_item_art_header);
        assertEquals(2, header.getChildCount());
        TextView link = (TextView) header.getChildAt(1);
        assertEquals("邀请好友赚奖励", link.getText().toString());
        link.performClick();
        Intent intent = TestSupport.nextStartedActivity();
        assertEquals(LunBoAdActivity.class.getName(), intent.getComponent().getClassName());
        String url = AppUrl.HOST + "/activity/2.html";
        // The link's URL reaches LunBoAdActivity as loadUrl; that screen takes the link text as
        // its title and loads the URL.
        assertEquals(url, intent.getStringExtra("loadUrl"));
        LunBoAdActivity ad = Robolectric.buildActivity(LunBoAdActivity.class, intent).setup().get();
        assertEquals("邀请好友赚奖励", ((TextView) ad.findViewById(R.id.tv_tool_bar_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) ad.findViewById(R.id.web_lun_bo_ad)).getLastLoadedUrl());
    }

    @Test
    public void articleOpensWebActivityAndTopButtonAndZqTabScrollUp() throws Exception {
        // The username set before launch must reach the cookie WebActivity writes for the article
        // page.
        PrefUtils.putString(RuntimeEnvironment.getApplication(), "username", "oUser0001");
        launch(true);
        RecyclerView list = view(0, R.id.rv_zq_listview);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = TestSupport.nextStartedActivity();
        String url = AppUrl.HOST + "/article/1.html";
        assertEquals(url, intent.getStringExtra("artUrl"));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_layout)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(AppUrl.DOMAN).contains("xz_bz_appkey=oUser0001!android!"));
        scrollTo(0, 10);
        // The to-top button scrolls the list back to its first row.
        view(0, R.id.image_item_art_list_to_top).performClick();
        assertTrue(idle(() -> first(list) == 0));
        scrollTo(0, 10);
        // Tapping the already selected 赚钱 tab also scrolls to the top and refreshes, which the
        // hint shows.
        activity.findViewById(R.id.main_tab_zq).performClick();
        assertTrue(step(() -> first(list) == 0 && hint(0)));
    }

    @Test
    public void withoutNetworkNoCategoriesAreRequestedAndThePopupSaysSo() throws Exception {
        // With no active network, launch does not wait, because the lists never fill.
        network(null);
        launch(false);
        assertTrue(toast("网络连接失败，请检查网络连接是否正常"));
        zq.findViewById(R.id.image_zq_news_art_load_more).performClick();
        assertTrue(toast("获取文章分类失败"));
        // assertFalse on idle means the wait timed out with no tabs and no adapter ever set.
        assertFalse(idle(() -> tabs.getTabCount() > 0 || pager.getAdapter() != null));
    }

    @Test
    public void idleScrollLoadsWithinThreeRowsOfTheEndAndTheHeaderIsOnlyOnIndexZeroPageOne() throws Exception {
        launch(true);
        // At row 7 of 11, more than three rows remain below, so the counter stays 1. At row 8,
        // which is within three rows of the end, page 2 is requested.
        idleScroll(scrollTo(0, 7));
        assertEquals(1, field(0, "page"));
        RecyclerView list = scrollTo(0, 8);
        idleScroll(list);
        assertEquals(2, field(0, "page"));
        idleScroll(list); // a second stop while page 2 is still loading
        assertEquals(2, field(0, "page"));
        assertTrue(idle(() -> count(0) == 17));
        // 科技 (index 2) starts with its first article: no header row
        assertEquals("5", artId(2, 0));
    }

    @Test
    public void offlinePageShowsDisconnectUntilRefreshedAndAFailedLoadRestoresItsPageCounter() throws Exception {
        launch(true);
        // The current network is kept so it can be restored after the offline stretch.
        NetworkInfo online = network();
        network(null);
        // A pull-down while offline swaps the list for the disconnect layout.
        drag(0, 100, 300);
        assertEquals(VISIBLE, view(0, R.id.ll_zq_parent_layout_dis_connect).getVisibility());
        assertEquals(GONE, view(0, R.id.fl_news_list_layout).getVisibility());
        network(online);
        // Tapping the tab once the network is back refreshes the page and brings the list back.
        activity.findViewById(R.id.main_tab_zq).performClick();
        assertTrue(step(() -> hint(0)));
        assertEquals(GONE, view(0, R.id.ll_zq_parent_layout_dis_connect).getVisibility());
        assertEquals(VISIBLE, view(0, R.id.fl_news_list_layout).getVisibility());
        RecyclerView list = scrollTo(0, 10);
        // start() gives the running server and stop() halts it, so the next page request fails;
        // the finally block starts it again.
        BackendServer.start().stop();
        try {
            idleScroll(list);
            // The idle scroll near the end bumps the counter to 2 and sends a request that is
            // bound to fail.
            assertEquals(2, field(0, "page"));
            // an offline pull-up bumps the counter while that request is still out
            network(null);
            drag(0, 300, 100);
            assertEquals(3, field(0, "page"));
            network(online);
            assertTrue(toast("获取文章列表err"));
            // After the failure is reported, the counter reads 2 again and the list keeps its 11
            // rows.
            assertEquals(2, field(0, "page"));
            assertEquals(11, count(0));
        } finally {
            BackendServer.start();
        }
    }
}
