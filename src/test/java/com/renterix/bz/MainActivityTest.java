package com.renterix.bz;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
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
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        int[] tabs = {R.id.main_tab_zq, R.id.main_tab_st, R.id.main_tab_fx, R.id.main_tab_wd};
        String[] titles = {"赚钱", "收徒", "分享", "我的"};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(titles[i], ((TextView) activity.findViewById(tabs[i])).getText().toString());
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        assertTrue(fm.findFragmentByTag("zq").isVisible());
        activity.findViewById(R.id.main_tab_wd).performClick();
        assertTrue(TestSupport.idleUntil(() -> fm.findFragmentByTag("wd") != null && fm.findFragmentByTag("wd").isVisible()));
        assertTrue(fm.findFragmentByTag("zq").isHidden());
        assertTrue(activity.findViewById(R.id.main_tab_wd).isSelected());
        activity.findViewById(R.id.main_tab_zq).performClick();
        assertTrue(TestSupport.idleUntil(() -> fm.findFragmentByTag("zq").isVisible()));
        assertTrue(fm.findFragmentByTag("wd").isHidden());
        assertFalse(activity.findViewById(R.id.main_tab_wd).isSelected());
    }
}
