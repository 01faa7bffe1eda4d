/*
 * Base class for fragments. onCreateView inflates the layout, then calls initView and initData
 * before returning the root. Four callbacks call checkLazyLoad: activity created, resume,
 * visibility hint and hidden change. checkLazyLoad fires onLazyLoadData once, when the view
 * exists, the visibility hint is true and the fragment is not hidden. Whichever of these
 * conditions becomes true last triggers it, so this covers both show/hide tabs and ViewPager
 * pages.
 */
package com.renterix.bz.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renterix.bz.utils.LogUtils;

/**
 * Fragment基类：onCreateView 加载 getLayoutView()，再依次调用 initView(root)、initData()。
 * onLazyLoadData() 在第一次对用户可见时调用一次：作为标签页被 show 出来，或是 ViewPager 的当前页。
 */
public abstract class BaseFragment extends Fragment {

    /** onLazyLoadData 是否已经调用过 */
    private boolean lazyLoaded = false;

    public BaseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutView(), container, false);
        // initData runs before the root is returned and attached, so it cannot rely on laid-out
        // sizes.
        initView(root);
        initData();
        return root;
    }

    /** 页面布局 */
    protected abstract int getLayoutView();

    /** 查找控件，设置监听 */
    protected abstract void initView(View root);

    /** 加载数据 */
    protected abstract void initData();

    /**
     * 第一次对用户可见时调用，每个实例只调用一次
     */
    public void onLazyLoadData() {
        LogUtils.d(getClass().getSimpleName(), "onLazyLoadData");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        checkLazyLoad();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkLazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // ViewPager can call this before onCreateView, while getView() is null; the load then
        // waits for onActivityCreated or onResume.
        super.setUserVisibleHint(isVisibleToUser);
        checkLazyLoad();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        checkLazyLoad();
    }

    /**
     * 视图已创建、对用户可见且未隐藏时，触发一次懒加载
     */
    private void checkLazyLoad() {
        if (!lazyLoaded && getView() != null && getUserVisibleHint() && !isHidden()) {
            // The flag is set before the call, so a re-entry during onLazyLoadData cannot fire it
            // again; a new fragment instance loads again.
            lazyLoaded = true;
            onLazyLoadData();
        }
    }
}
