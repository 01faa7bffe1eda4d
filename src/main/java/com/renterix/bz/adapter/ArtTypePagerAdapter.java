package com.renterix.bz.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.renterix.bz.net.response.ArtTypeResponse;

import java.util.List;

/**
 * Pages of the 赚钱 tab: one content fragment per article category, titled with the category
 * name (the tab strip takes its titles from here).
 */
public class ArtTypePagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragmentList;
    private List<ArtTypeResponse.DatasBean> artTypeList;

    public ArtTypePagerAdapter(FragmentManager fm, List<Fragment> fragmentList, List<ArtTypeResponse.DatasBean> artTypeList) {
        super(fm);
        this.fragmentList = fragmentList;
        this.artTypeList = artTypeList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList == null ? 0 : fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (artTypeList != null && position < artTypeList.size()) {
            return artTypeList.get(position).getArt_typename();
        }
        return "";
    }
}
