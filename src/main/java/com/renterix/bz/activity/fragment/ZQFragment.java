/*
 * Shows a tabbed article feed. When the base class triggers onLazyLoadData and the network is up,
 * it posts an ART_TYPE request, parses the reply into artTypes, and on a ret of "ok" builds one
 * ZQContentFragment per category in a ViewPager linked to the colour-tracking tab strip. artTypes
 * is shared between the network callback and the "load more" popup, which lists the same
 * categories in a grid and jumps the tabs and pager to the one tapped. The tab listener keeps
 * selectedIndex, which refreshCurrentContent uses to reach the visible page. setupTabs uses the
 * views bound in initView, so those must be found first.
 */
package com.renterix.bz.activity.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renterix.bz.R;
import com.renterix.bz.activity.main.MainActivity;
import com.renterix.bz.base.BaseFragment;
import com.renterix.bz.base.MyApplication;
import com.renterix.bz.adapter.ArtTypeAdapter;
import com.renterix.bz.adapter.ArtTypePagerAdapter;
import com.renterix.bz.listener.OnItemClickListener;
import com.renterix.bz.utils.AppUtils;
import com.renterix.bz.utils.LogUtils;
import com.renterix.bz.utils.NetUtil;
import com.renterix.bz.utils.PrefUtils;
import com.renterix.bz.net.AppUrl;
import com.renterix.bz.net.requst.ArtTypeRequestEntity;
import com.renterix.bz.net.requst.BaseRequestEntity;
import com.renterix.bz.net.response.ArtTypeResponse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import me.weyye.library.colortrackview.ColorTrackTabLayout;

import org.xutils.common.Callback;
import org.xutils.x;
import org.xutils.http.RequestParams;

public class ZQFragment extends BaseFragment {

    private final String TAG = "ZQFragment";
    /**
     * Stays null until the first reply with ret "ok" reaches setupTabs; refreshCurrentContent
     * checks it for that reason.
     */
    ArtTypePagerAdapter pagerAdapter;
    private Context mContext = null;
    private MainActivity mainActivity = null;
    private ColorTrackTabLayout tabLayout;
    private ViewPager contentPager;
    private TextView titleText;
    private ImageView loadMoreButton;
    /**
     * Overwritten by every successful HTTP reply, even one whose ret is not "ok", and read by the
     * popup to fill its grid.
     */
    private ArtTypeResponse artTypes = null;
    /**
     * Position of the tab last reported as selected; starts at 0, the first page.
     */
    private int selectedIndex = 0;

    public ZQFragment() {
    }

    /**
     * The cast holds as long as the adapter's getItem returns entries from the list built in
     * setupTabs, which contains only ZQContentFragment instances.
     */
    public void refreshCurrentContent() {
        if (pagerAdapter != null) {
            ((ZQContentFragment) pagerAdapter.getItem(selectedIndex)).scrollListToTop();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtils.d("ZQFragment009", "onAttach");
        mContext = context;
        // The cast means the host activity must be a MainActivity, otherwise attaching throws
        // ClassCastException.
        mainActivity = (MainActivity) context;
    }

    @Override
    protected int getLayoutView() {
        return R.layout.fragment_zq_layout;
    }

    @Override
    protected void initView(View rootView) {
        contentPager = (ViewPager) rootView.findViewById(R.id.viewPager_content);
        tabLayout = (ColorTrackTabLayout) rootView.findViewById(R.id.tab_layout);
        titleText = (TextView) rootView.findViewById(R.id.tv_tool_bar_title);
        loadMoreButton = (ImageView) rootView.findViewById(R.id.image_zq_news_art_load_more);

        titleText.setText("贝赚");

        // Keeps two pages on each side of the current one alive, so switching to a nearby category
        // does not rebuild its page.
        contentPager.setOffscreenPageLimit(2);


        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Records the position so refreshCurrentContent and later code act on the page the
                // user is viewing.
                selectedIndex = tab.getPosition();
                LogUtils.d(TAG, "当前选中的位置是:" + tab);
                tabLayout.getTabTextView(tab.getPosition()).setTextSize(AppUtils.sp2px(19.0F));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mContext is only assigned in onAttach, so a null here means the fragment has no
                // context and a toast is shown instead of the popup.
                if (mContext != null) {
                    showLoadMorePopup(mContext);
                } else {
                    AppUtils.showToast(MyApplication.getAppContext(), "获取数据异常，请重新启动APP");
                }
            }
        });

    }

    /**
     * A new popup is inflated on every click, with a four-column grid, full width and shown just
     * below the tab strip. The window opens before the category check, so when no categories have
     * loaded an empty popup still appears together with the failure toast.
     */
    private void showLoadMorePopup(Context context) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_zq_pop_load_more_type, null);
        RecyclerView lv_poplistview = (RecyclerView) popupView.findViewById(R.id.rv_pop_listview);
        lv_poplistview.setLayoutManager(new GridLayoutManager(context, 4));


        PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setContentView(popupView);// 设置要显示的view
        popupWindow.setFocusable(true);// 点击back键的时候，窗口会消失
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.color.base_bg));// 设置背景颜色

        popupWindow.setWidth(ActionBar.LayoutParams.MATCH_PARENT);// 设置宽度
        popupWindow.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);// 设置高度
        popupWindow.setTouchable(true);
        // 获取控件位置,在指定控件的底部显示
        popupWindow.showAsDropDown(tabLayout, 0, 0);

        if (artTypes != null && artTypes.getDatas().size() > 0) {

            ArtTypeAdapter adapter = new ArtTypeAdapter(context, artTypes.getDatas());
            lv_poplistview.setAdapter(adapter);
            // The grid position equals the tab and page index, because setupTabs creates pages in
            // the same list order. For example, tapping the third cell (position 2) dismisses the
            // popup and moves both the tab strip and the pager to page 2.
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    LogUtils.d(TAG, "onRecylerViewClickListener: 点击了" + artTypes.getDatas().get(position).getArt_typename());
                    popupWindow.dismiss();
                    tabLayout.setSmoothScrollingEnabled(true);
                    // setScrollPosition only moves the indicator; setCurrentItem changes the page,
                    // and the link made by setupWithViewPager keeps the selected tab in step.
                    tabLayout.setScrollPosition(position, 0.0F, true);
                    contentPager.setCurrentItem(position, true);
                }
            });
        } else {
            AppUtils.showToast(MyApplication.getAppContext(), "获取文章分类失败");
        }

    }

    @Override
    protected void initData() {

    }

    /**
     * This is the only path that fetches categories; when offline it shows a toast and does not
     * retry later.
     */
    @Override
    public void onLazyLoadData() {
        super.onLazyLoadData();
        if (NetUtil.isNetworkConnected()) {
            requestArtTypes();
        } else {
            AppUtils.showToast(MyApplication.getAppContext(), "网络连接失败，请检查网络连接是否正常");
        }
    }

    /**
     * Builds jdata as the Gson JSON of a BaseRequestEntity wrapping an ArtTypeRequestEntity, whose
     * openid is read from the "username" preference. It then posts the form fields opttype and
     * jdata to APP_LOG_URL.
     */
    private void requestArtTypes() {
        String openid = PrefUtils.getString(MyApplication.getAppContext(), "username", "");
        ArtTypeRequestEntity artTypeRequest = new ArtTypeRequestEntity(openid);
        BaseRequestEntity requestMsg = new BaseRequestEntity();
        requestMsg.setPars(artTypeRequest);
        com.google.gson.Gson jsonConverter = new com.google.gson.Gson();
        String jsonString = jsonConverter.toJson(requestMsg);
        // jdata carries the app token, so it is left out of the log
        String url = AppUrl.APP_LOG_URL + "?opttype=ART_TYPE";
        // The url is built only for this log line; the request itself sends opttype in the body.
        LogUtils.d(TAG, "获取文章分类:" + url);
        RequestParams params = new RequestParams(AppUrl.APP_LOG_URL);
        params.addBodyParameter("opttype", "ART_TYPE");
        params.addBodyParameter("jdata", jsonString);
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            public void handleResponse(String result) {
                LogUtils.d(TAG, "result = " + result);
                artTypes = new com.google.gson.Gson().fromJson(result, new com.google.gson.reflect.TypeToken<ArtTypeResponse>() {
                }.getType());
                // Only "ok" rebuilds the tabs; any other value leaves the current pager as it is.
                if (artTypes.getRet().equals("ok")) {
                    setupTabs(artTypes);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isNetError) {
                // Failures are only logged, so the tab strip stays empty until another load
                // succeeds.
                LogUtils.d(TAG, "error = " + throwable.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Creates one ZQContentFragment per category in response order and passes it artTypeID,
     * artTitle and fragmentIndex. For three categories the indices are 0, 1 and 2, matching the
     * tab positions. The child fragment manager is used because these pages are nested inside this
     * fragment.
     */
    private void setupTabs(ArtTypeResponse artTypeResponse) {
        List<Fragment> fragmentList = new ArrayList<>();
        for (int i = 0; i < artTypeResponse.getDatas().size(); i++) {
            ArtTypeResponse.DatasBean bean = artTypeResponse.getDatas().get(i);

            ZQContentFragment fragment = new ZQContentFragment();
            Bundle data = new Bundle();//数据
            data.putString("artTypeID", bean.getArt_typeid());
            data.putString("artTitle", bean.getArt_typename());
            data.putInt("fragmentIndex", i);
            fragment.setArguments(data);//设置参数
            fragmentList.add(fragment);
        }


        pagerAdapter = new ArtTypePagerAdapter(getChildFragmentManager(), fragmentList, artTypeResponse.getDatas());
        contentPager.setAdapter(pagerAdapter);
        // Linking after setAdapter lets the tab strip build its tabs from the adapter's pages.
        tabLayout.setupWithViewPager(contentPager);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.d("ZQFragment009", "onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.d("ZQFragment009", "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d("ZQFragment009", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.d("ZQFragment009", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.d("ZQFragment009", "onStop");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.d("ZQFragment009", "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d("ZQFragment009", "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtils.d("ZQFragment009", "onDetach");
        // Uses reflection to clear the support Fragment's private mChildFragmentManager field on
        // detach. If that field is absent at runtime, the NoSuchFieldException is caught and only
        // printed, and detaching still completes.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            //设置成员访问权限为可访问
            childFragmentManager.setAccessible(true);
            //毁掉
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }
}
