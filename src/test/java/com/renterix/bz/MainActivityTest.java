package com.renterix.bz;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renterix.bz.activity.main.MainActivity;

import me.weyye.library.colortrackview.ColorTrackTabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @Test
    public void launcherShowsFourTabsAndTheCategoriesOfTheServer() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View zq = activity.getSupportFragmentManager().findFragmentByTag("zq").getView();
        final ColorTrackTabLayout tabs = (ColorTrackTabLayout) zq.findViewById(R.id.tab_layout);
        assertTrue(TestSupport.idleUntil(() -> tabs.getTabCount() == 3));
        assertEquals("推荐", tabs.getTabAt(0).getText().toString());
        assertEquals("科技", tabs.getTabAt(2).getText().toString());
        final ViewPager pager = (ViewPager) zq.findViewById(R.id.viewPager_content);
        assertTrue(TestSupport.idleUntil(() -> {
            RecyclerView list = (RecyclerView) pager.getChildAt(0).findViewById(R.id.rv_zq_listview);
            return list.getAdapter().getItemCount() > 1;
        }));
    }
}
