/*
 * Checks MainActivity's tab switching under Robolectric, with TestSupport.setUp run before each
 * test. The first test confirms that the launcher resolves to MainActivity, checks the four tab
 * labels, and checks that tapping a tab hides the previous fragment, shows the tag-named one and
 * toggles selection. The second builds MainActivity from intents carrying EXTRA_TAB and
 * EXTRA_INDEX. It expects "tx" to open the "wd" tab, and "zq" with index 1 to add exactly one "zq"
 * fragment whose pager lands on page 1.
 */
package com.renterix.bz;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.renterix.bz.activity.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @Test
    public void launcherOpensMainWithFourTabsSwitchedByShowAndHide() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails unless the launcher intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        int[] tabs = {R.id.main_tab_zq, R.id.main_tab_st, R.id.main_tab_fx, R.id.main_tab_wd};
        String[] titles = {"赚钱", "收徒", "分享", "我的"};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(titles[i], ((TextView) activity.findViewById(tabs[i])).getText().toString());
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // Fragments are looked up by tag; "zq" is shown first on a plain launch.
        assertTrue(fm.findFragmentByTag("zq").isVisible());
        activity.findViewById(R.id.main_tab_wd).performClick();
        // The switch may go through a pending fragment transaction, so the check waits with
        // idleUntil instead of asserting right after the click.
        assertTrue(TestSupport.idleUntil(() -> fm.findFragmentByTag("wd") != null && fm.findFragmentByTag("wd").isVisible()));
        // Switching uses hide and show, so the old fragment stays added and reports isHidden.
        assertTrue(fm.findFragmentByTag("zq").isHidden());
        assertTrue(activity.findViewById(R.id.main_tab_wd).isSelected());
        activity.findViewById(R.id.main_tab_zq).performClick();
        assertTrue(TestSupport.idleUntil(() -> fm.findFragmentByTag("zq").isVisible()));
        assertTrue(fm.findFragmentByTag("wd").isHidden());
        assertFalse(activity.findViewById(R.id.main_tab_wd).isSelected());
    }

    @Test
    public void tabJumpThatStartsTheMainScreenShowsThatTabAlone() throws Exception {
        Intent tx = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_TAB, "tx");
        MainActivity wdActivity = Robolectric.buildActivity(MainActivity.class, tx).setup().get();
        FragmentManager wdManager = wdActivity.getSupportFragmentManager();
        assertTrue(wdManager.findFragmentByTag("wd").isVisible());
        // "tx" maps to the "我的" tab, whose fragment tag is "wd".
        assertFalse(wdManager.findFragmentByTag("zq").isVisible());
        assertTrue(wdActivity.findViewById(R.id.main_tab_wd).isSelected());
        assertFalse(wdActivity.findViewById(R.id.main_tab_zq).isSelected());

        Intent zq = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_TAB, "zq").putExtra(MainActivity.EXTRA_INDEX, 1);
        FragmentManager zqManager = Robolectric.buildActivity(MainActivity.class, zq).setup().get()
                .getSupportFragmentManager();
        int zqCount = 0;
        // Counts "zq" fragments to catch a jump that adds the tab a second time; getFragments may
        // hold null entries, hence the null check.
        for (Fragment fragment : zqManager.getFragments()) {
            zqCount += fragment != null && "zq".equals(fragment.getTag()) ? 1 : 0;
        }
        assertEquals(1, zqCount);
        ViewPager pager = zqManager.findFragmentByTag("zq").getView().findViewById(R.id.viewPager_content);
        // The pager's adapter may be set after setup returns, so the wait comes before reading the
        // current item.
        assertTrue(TestSupport.idleUntil(() -> pager.getAdapter() != null));
        // EXTRA_INDEX 1 should select the second category page.
        assertEquals(1, pager.getCurrentItem());
    }
}
