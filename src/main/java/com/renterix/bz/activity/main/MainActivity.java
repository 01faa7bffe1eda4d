package com.renterix.bz.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.renterix.bz.R;
import com.renterix.bz.activity.fragment.FXFragment;
import com.renterix.bz.activity.fragment.STFragment;
import com.renterix.bz.activity.fragment.WDFragment;
import com.renterix.bz.activity.fragment.ZQFragment;
import com.renterix.bz.base.BaseActivity;
import com.renterix.bz.net.AppUrl;
import com.renterix.bz.utils.LogUtils;

/**
 * Main screen: four tabs, 赚钱 (ZQFragment), 收徒 (STFragment), 分享 (FXFragment) and 我的
 * (WDFragment). A tab's fragment is added on its first selection and then switched by show/hide.
 * Tapping 赚钱 while it is shown refreshes the current category page.
 * An intent with EXTRA_TAB ("zq", "st", "fx", "wd", or "tx" for the withdrawal on 我的) selects
 * that tab; with "zq", EXTRA_INDEX picks the category page.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_TAB = "tab";
    public static final String EXTRA_INDEX = "index";

    private static final String TAG = "MainActivity";
    private static final int TAB_ZQ = 0;
    private static final int TAB_WD = 3;
    /** Fragment tags, in tab order. */
    private static final String[] TAB_TAGS = {"zq", "st", "fx", "wd"};

    private TextView[] tabViews;
    private int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleTabIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleTabIntent(intent);
    }

    @Override
    protected int getLayoutView() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        tabViews = new TextView[]{
                (TextView) findViewById(R.id.main_tab_zq),
                (TextView) findViewById(R.id.main_tab_st),
                (TextView) findViewById(R.id.main_tab_fx),
                (TextView) findViewById(R.id.main_tab_wd)};
        for (TextView tabView : tabViews) {
            tabView.setOnClickListener(this);
        }
    }

    @Override
    protected void initData() {
        selectTab(TAB_ZQ);
    }

    @Override
    public void onClick(View view) {
        for (int i = 0; i < tabViews.length; i++) {
            if (view == tabViews[i]) {
                if (i == TAB_ZQ && currentTab == TAB_ZQ) {
                    // 赚钱 tapped again: refresh the current category page
                    Fragment zq = getSupportFragmentManager().findFragmentByTag(TAB_TAGS[TAB_ZQ]);
                    if (zq instanceof ZQFragment) {
                        ((ZQFragment) zq).refreshCurrentContent();
                    }
                } else {
                    selectTab(i);
                }
                return;
            }
        }
    }

    /**
     * Shows the fragment of the tab (adding it the first time) and hides the others.
     */
    private void selectTab(int index) {
        FragmentManager fm = getSupportFragmentManager();
        // A tab added by an earlier transaction that has not run yet must be found here
        fm.executePendingTransactions();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < TAB_TAGS.length; i++) {
            Fragment fragment = fm.findFragmentByTag(TAB_TAGS[i]);
            if (i == index) {
                if (fragment == null) {
                    transaction.add(R.id.fl_main_container, createTabFragment(i), TAB_TAGS[i]);
                } else {
                    transaction.show(fragment);
                }
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
            tabViews[i].setSelected(i == index);
        }
        transaction.commitAllowingStateLoss();
        currentTab = index;
    }

    private Fragment createTabFragment(int index) {
        Fragment fragment;
        Bundle args = new Bundle();
        switch (index) {
            case 1:
                fragment = new STFragment();
                args.putString("st_url", AppUrl.ST_URL);
                break;
            case 2:
                fragment = new FXFragment();
                args.putString("fx_url", AppUrl.FX_URL);
                args.putString("fx_is_visible", "1");
                break;
            case 3:
                fragment = new WDFragment();
                args.putString("wd_url", AppUrl.WD_URL);
                break;
            default:
                return new ZQFragment();
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Selects the tab named by EXTRA_TAB; for "zq" also the category page EXTRA_INDEX.
     */
    private void handleTabIntent(Intent intent) {
        if (intent == null || intent.getStringExtra(EXTRA_TAB) == null) {
            return;
        }
        String tab = intent.getStringExtra(EXTRA_TAB);
        final int index = intent.getIntExtra(EXTRA_INDEX, 0);
        LogUtils.d(TAG, "tab = " + tab + ", index = " + index);
        if ("tx".equals(tab)) {
            selectTab(TAB_WD);
            return;
        }
        for (int i = 0; i < TAB_TAGS.length; i++) {
            if (TAB_TAGS[i].equals(tab)) {
                selectTab(i);
            }
        }
        if ("zq".equals(tab)) {
            // The fragment's view exists only once the transaction has run and the fragment is
            // started, so the page is chosen after that.
            findViewById(R.id.fl_main_container).post(new Runnable() {
                @Override
                public void run() {
                    selectZQPage(index);
                }
            });
        }
    }

    /**
     * Shows the 赚钱 category page at index when the pager has that many pages; before the
     * categories have loaded, once they have.
     */
    private void selectZQPage(final int index) {
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        Fragment zq = fm.findFragmentByTag(TAB_TAGS[TAB_ZQ]);
        if (zq == null || zq.getView() == null) {
            return;
        }
        ViewPager pager = (ViewPager) zq.getView().findViewById(R.id.viewPager_content);
        if (pager != null && pager.getAdapter() == null) {
            pager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
                @Override
                public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
                    viewPager.removeOnAdapterChangeListener(this);
                    selectZQPage(index);
                }
            });
            return;
        }
        if (pager != null && index >= 0 && index < pager.getAdapter().getCount()) {
            pager.setCurrentItem(index);
        }
    }
}
