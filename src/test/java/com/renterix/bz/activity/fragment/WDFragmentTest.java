/*
 * Runs the shared web-tab checks on the 我的 tab and adds this tab's own checks. The error layout
 * and image saving go through the shared helpers. A cancel bridge call must log out, and a
 * toTXFragment call must bring MainActivity back to this tab. Logout is checked by first seeding
 * preference keys and a web database file, then asserting that each is cleared and that login
 * opens.
 */
package com.renterix.bz.activity.fragment;

import android.content.Intent;
import android.webkit.CookieManager;

import com.renterix.bz.R;
import com.renterix.bz.activity.login.LoginActivity;
import com.renterix.bz.activity.main.MainActivity;
import com.renterix.bz.net.AppUrl;
import com.renterix.bz.utils.PrefUtils;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The 我的 tab (WDFragment): the web tab jobs, its error layout, saving an image, logout and the withdrawal jump. */
public class WDFragmentTest extends WebTabChecks {

    public WDFragmentTest() {
        super(R.id.main_tab_wd, "wd", AppUrl.WD_URL);
    }

    @Test
    public void loadErrorShowsReloadView() {
        checkLoadErrorShowsReloadView();
    }

    @Test
    public void longPressSavesImage() throws Exception {
        checkLongPressSavesImage();
    }

    @Test
    public void cancelLogsOutClearsUserAndWebDataAndOpensLogin() throws Exception {
        // Each key gets a non-empty value first, so reading "" afterwards shows that logout
        // overwrote it.
        String[] keys = {"username", "password", "phone_token", "bottomMenuData", "bottomVersion"};
        for (String key : keys) {
            PrefUtils.putString(app, key, "v");
        }
        // An empty web.db is created in the app's database dir so that its deletion by logout can
        // be observed.
        File database = new File(web.getContext().getDir("database", 0), "web.db");
        assertTrue(database.createNewFile());
        js("cancel");
        // Logout replaces the page with about:blank.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        for (String key : keys) {
            // Expecting "" even though the default is null shows that logout writes empty strings
            // rather than removing the keys.
            assertEquals(key, "", PrefUtils.getString(app, key, null));
        }
        assertNull(CookieManager.getInstance().getCookie(AppUrl.DOMAN));
        assertFalse(database.exists());
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void toTXFragmentBringsTheMainScreenToThisTab() throws Exception {
        // Switching to 收徒 first hides this fragment, so the jump has something to undo.
        main.get().findViewById(R.id.main_tab_st).performClick();
        idle();
        assertTrue(tab.isHidden());
        js("toTXFragment");
        Intent sent = next();
        assertEquals("tx", sent.getStringExtra(MainActivity.EXTRA_TAB));
        // The intent is delivered back to the running MainActivity, and its EXTRA_TAB value "tx"
        // must show this fragment again.
        main.newIntent(sent);
        idle();
        assertFalse(tab.isHidden());
    }
}
