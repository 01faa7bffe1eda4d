/*
 * Shows one article category as a list that refreshes on pull-down and loads more on pull-up or
 * when scrolling stops near the end. The fragment arguments pick the category, title and tab
 * index. initView wires the RecyclerView, the SpringView header and footer, and the scroll
 * listener, and initData starts the first load behind a shimmer loading text. Every load goes
 * through loadArtList, which posts a JSON request and, on an "ok" reply, hands the rows to
 * showArtList to replace or extend artList, the list the adapter reads. The callbacks share the
 * page and isLoading fields: page picks the requested page and the ad header, and isLoading keeps
 * the scroll listener from starting a second request.
 */
package com.renterix.bz.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.liaoinstan.springview.widget.SpringView;
import com.renterix.bz.R;
import com.renterix.bz.adapter.ArtListAdapter;
import com.renterix.bz.activity.main.MainActivity;
import com.renterix.bz.listener.OnItemClickListener;
import com.renterix.bz.base.BaseFragment;
import com.renterix.bz.base.MyApplication;
import com.renterix.bz.utils.ArtLinkOpener;
import com.renterix.bz.utils.AppUtils;
import com.renterix.bz.utils.LogUtils;
import com.renterix.bz.utils.NetUtil;
import com.renterix.bz.utils.PrefUtils;
import com.renterix.bz.net.AppUrl;
import com.renterix.bz.net.requst.ArtListRequestEntity;
import com.renterix.bz.net.requst.BaseRequestEntity;
import com.renterix.bz.net.response.ArtListResponse;
import android.support.v7.widget.DividerItemDecoration;
import com.renterix.bz.widget.view.LoadingAnimator;
import com.renterix.bz.widget.view.ShimmerTextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.xutils.x;
import org.xutils.http.RequestParams;

/**
 * Receives row clicks from ArtListAdapter through OnItemClickListener; it must be attached to a
 * MainActivity, since onAttach casts its context.
 */
public class ZQContentFragment extends BaseFragment implements OnItemClickListener {

    private final String TAG = "ZQContentFragment";
    private Context mContext = null;
    private MainActivity mainActivity = null;
    private FrameLayout newsListLayout;
    private ShimmerTextView loadingText;
    private ImageView toTopImage;
    private LoadingAnimator loadingAnimator = null;
    private ArtListAdapter artListAdapter;
    /**
     * Category id sent as art_type with every request, taken from the "artTypeID" argument.
     */
    String artTypeId;
    String artTitle;
    /**
     * Tab index from the arguments; only index 0 gets the ad header row on page 1.
     */
    int fragmentIndex = 0;
    /**
     * One-based page number for the next request; refresh resets it to 1 and each load-more adds
     * one before calling loadArtList.
     */
    private int page = 1;

    /**
     * Stored login name, sent as openid; it is empty when none is saved.
     */
    private String username = "";
    private boolean loadingVisible = true;  //加载动画是否正在显示
    /**
     * Set at the start of loadArtList and cleared only in onFinished, which runs after success,
     * error or cancel.
     */
    private boolean isLoading = false;  //文章列表请求是否未完成

    private SpringView springView;
    private RecyclerView recyclerView;
    private LinearLayout disconnectLayout;
    private TextView refreshToast;
    /**
     * Holds the rows in display order, plus an optional ad header at index 0, and supplies both
     * the start_id for load-more and the lookups for clicks.
     */
    private List<ArtListResponse.DatasBean> artList = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtils.d("ZQContentFragment123", "onAttach");
        mContext = context;
        // Throws ClassCastException if the host is not a MainActivity; mainActivity is later used
        // to open article links.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once when the fragment is created, so a later change to the stored name is not seen
        // until the fragment is created again.
        username = PrefUtils.getString(MyApplication.getAppContext(), "username", "");
        LogUtils.d("ZQContentFragment123", "onCreate");
        // Without arguments, artTypeId and artTitle stay null and fragmentIndex stays 0.
        if (getArguments() != null) {
            page = 1;
            artTypeId = getArguments().getString("artTypeID");
            artTitle = getArguments().getString("artTitle");
            fragmentIndex = getArguments().getInt("fragmentIndex");
            LogUtils.d("ZQContentFragment", "artTypeID = " + artTypeId + ",artTitle = " + artTitle + ",fragmentIndex = " + fragmentIndex);
        }

    }

    @Override
    protected int getLayoutView() {
        return R.layout.fragment_zq_content_layout;
    }

    @Override
    protected void initView(View view) {
        LogUtils.d("ZQContentFragment", "initView-------------title = " + artTitle);
        // A fresh list each time the view is built; this same instance is handed to the adapter
        // below and filled by showArtList.
        artList = new ArrayList<>();
        newsListLayout = (FrameLayout) view.findViewById(R.id.fl_news_list_layout);
        loadingText = (ShimmerTextView) view.findViewById(R.id.tv_load_news_layout);
        toTopImage = (ImageView) view.findViewById(R.id.image_item_art_list_to_top);
        springView = (SpringView) view.findViewById(R.id.sv_zq_refresh_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_zq_listview);
        disconnectLayout = (LinearLayout) view.findViewById(R.id.ll_zq_parent_layout_dis_connect);
        refreshToast = (TextView) view.findViewById(R.id.tv_zq_refresh_toast);
        toTopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //回到顶部
                recyclerView.smoothScrollToPosition(0);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        artListAdapter = new ArtListAdapter(mContext, artList);
        artListAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(artListAdapter);

        springView.setGive(SpringView.Give.BOTH);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setHeader(new com.liaoinstan.springview.container.DefaultHeader(mContext));
        springView.setFooter(new com.liaoinstan.springview.container.DefaultFooter(mContext));
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts at page 1 with start_id "0". isRefresh true makes showArtList
                // replace the list, and isRefreshTime false lets the fading refresh notice run
                // once the request finishes.
                page = 1;
                if (NetUtil.isNetworkConnected()) {
                    disconnectLayout.setVisibility(View.GONE);
                    newsListLayout.setVisibility(View.VISIBLE);
                    loadArtList(true, artTypeId, "0", false);
                } else {
                    AppUtils.showToast(MyApplication.getAppContext(), "网络连接失败，请检查网络连接是否正常");
                    //重置loading动画
                    if (loadingAnimator != null && loadingAnimator.isAnimating()) {
                        loadingAnimator.cancel();
                    }
                    // When offline, the disconnect view replaces the list and the loading text is
                    // hidden, so the first-load shimmer does not stay on screen.
                    disconnectLayout.setVisibility(View.VISIBLE);
                    newsListLayout.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    // no request follows, so the refresh or load-more ends here
                    springView.onFinishFreshAndLoad();
                }
            }

            @Override
            public void onLoadmore() {
                // page advances before the network check. When rows exist, the last row's art_id
                // is sent as start_id; otherwise "0" is sent, as on a refresh.
                page++;
                if (NetUtil.isNetworkConnected()) {
                    disconnectLayout.setVisibility(View.GONE);
                    if (artList != null && artList.size() > 0) {
                        int lastIndex = artList.size() - 1;
                        loadArtList(false, artTypeId, "" + artList.get(lastIndex).getArt_id(), false);
                    } else {
                        loadArtList(false, artTypeId, "0", false);
                    }
                } else {
                    AppUtils.showToast(MyApplication.getAppContext(), "网络连接失败，请检查网络连接是否正常");
                    //重置loading动画
                    if (loadingAnimator != null && loadingAnimator.isAnimating()) {
                        loadingAnimator.cancel();
                    }
                    disconnectLayout.setVisibility(View.VISIBLE);
                    newsListLayout.setVisibility(View.GONE);
                    loadingText.setVisibility(View.GONE);
                    // no request follows, so the refresh or load-more ends here
                    springView.onFinishFreshAndLoad();
                }
            }
        });

        // A second path to load-more besides the footer pull, and it runs only when scrolling
        // comes to rest.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    //获取最后一个可见条目的位置
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    if (null != artList && artList.size() > 0) {
                        // A load starts once the read position is within 3 of the list size. With
                        // 20 items, 17 triggers it and 16 does not. An idle stop inside that
                        // window starts another request once no request is still out.
                        int i = Math.abs(artList.size() - lastVisibleItemPosition);
                        if (i <= 3 && !isLoading) {
                            //加载更多
                            if (NetUtil.isNetworkConnected()) {
                                // This path needs at least one row because it reads the last row's
                                // art_id; the footer path also handles an empty list.
                                page++;
                                loadArtList(false, artTypeId, "" + artList.get(artList.size() - 1).getArt_id(), false);
                            } else {
                                AppUtils.showToast(MyApplication.getAppContext(), "网络连接失败,请检查网络连接");
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    protected void initData() {
        // Needs initView to have run first, since it uses loadingText and newsListLayout.
        LogUtils.d("ZQContentFragment", "onLazyLoadData - title = " + artTitle);
        page = 1;
        // When offline, only a toast shows, and the list stays empty until a refresh succeeds.
        if (NetUtil.isNetworkConnected()) {
            //第一次进来，展示加载动画
            loadingVisible = true;
            //开始loading动画
            if (loadingAnimator == null) {
                loadingAnimator = new LoadingAnimator();
            }
            loadingText.setVisibility(View.VISIBLE);
            newsListLayout.setVisibility(View.GONE);
            // The shimmer is cancelled either in handleResponse on an "ok" reply or in onFinished
            // after any outcome, and either one then reveals the list.
            loadingAnimator.start(loadingText);
            //从网络加载最新的新闻数据
            loadArtList(true, artTypeId, "0", true);
        } else {
            AppUtils.showToast(MyApplication.getAppContext(), "网络连接失败,请检查网络连接");
        }
    }

    /**
     * 滑动到顶部
     */
    public void scrollListToTop() {
        // Does nothing before initView has set springView. callFresh asks SpringView for a header
        // refresh, and the jump to row 0 is instant and skipped when the adapter has no items.
        if (springView != null) {
            springView.callFresh();
            if (artListAdapter != null && artListAdapter.getItemCount() > 0) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * 加载文章列表
     *
     * @param isRefresh     是否为刷新（刷新时清空原有列表）
     * @param art_type      文章类型Id
     * @param start_id      开始加载的newsId
     * @param isRefreshTime 为true时不显示刷新提示
     */
    private void loadArtList(boolean isRefresh, String art_type, String start_id, boolean isRefreshTime) {
        // Snapshot of page at send time; onError and onCancelled write this value back to the
        // field.
        final int page = this.page;
        // The scroll listener checks this flag, so it starts no new request until onFinished
        // clears it for this one.
        isLoading = true;
        LogUtils.d(TAG, "loadArtTypeNewsDataById");
        ArtListRequestEntity artListRequestEntity = new ArtListRequestEntity();
        artListRequestEntity.setPage("" + this.page);
        // Ten rows per page in ascending order with before_hour "0"; these go into the pars
        // object, which is wrapped with version "1.0" and serialised by Gson.
        artListRequestEntity.setPagesize("10");
        artListRequestEntity.setArt_type(art_type);
        artListRequestEntity.setOrderby("asc");
        artListRequestEntity.setBefore_hour("0");
        artListRequestEntity.setStart_id(start_id);
        artListRequestEntity.setOpenid(username);
        BaseRequestEntity<ArtListRequestEntity> baseRequestEntity = new BaseRequestEntity<ArtListRequestEntity>();
        baseRequestEntity.setVersion("1.0");
        baseRequestEntity.setPars(artListRequestEntity);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String jsonData = gson.toJson(baseRequestEntity);
        LogUtils.d(TAG, "获取文章列表url = " + AppUrl.APP_LOG_URL + "?opttype=ART_LIST&jdata=" + jsonData);
        // Sent as a form POST with two fields: opttype "ART_LIST", and jdata holding the JSON
        // text.
        RequestParams downloadRequest = new RequestParams(AppUrl.APP_LOG_URL);
        downloadRequest.addBodyParameter("opttype", "ART_LIST");
        downloadRequest.addBodyParameter("jdata", jsonData);

        x.http().post(downloadRequest, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            public void handleResponse(String response) {
                LogUtils.d(TAG, "获取文章列表suc = " + response);
                com.google.gson.Gson gson = new com.google.gson.Gson();
                ArtListResponse artListResponse = gson.fromJson(response, new com.google.gson.reflect.TypeToken<ArtListResponse>() {
                }.getType());
                // A reply whose ret is not "ok" is dropped without a message; onFinished still
                // clears the shimmer afterwards.
                if (artListResponse != null && artListResponse.getRet().equals("ok")) {
                    if (loadingAnimator != null && loadingAnimator.isAnimating()) {
                        loadingAnimator.cancel();
                        loadingText.setVisibility(View.GONE);
                        newsListLayout.setVisibility(View.VISIBLE);
                    }
                    showArtList(isRefresh, artListResponse);
                }
            }

            @Override
            public void onError(Throwable cause, boolean isCallbackError) {
                LogUtils.d(TAG, "获取文章列表err = " + cause.getMessage());
                AppUtils.showToast(MyApplication.getAppContext(), "获取文章列表err = " + cause.getMessage());
                // Writes the snapshot taken when this request was built back into the page field.
                ZQContentFragment.this.page = page;
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cancelledException) {
                ZQContentFragment.this.page = page;
            }

            @Override
            public void onFinished() {
                isLoading = false;
                // Ends the SpringView header or footer state, whatever the outcome.
                springView.onFinishFreshAndLoad();
                // The notice appears only for pull refreshes and for scrollListToTop, because the
                // first load passes isRefreshTime true. After 500 ms the notice is shown and given
                // a fade from 1.0 to 0.0 alpha over 2000 ms, and it is hidden when the fade ends.
                if (isRefresh && !isRefreshTime) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshToast.setVisibility(View.VISIBLE);
                            //创建alpha动画
                            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                            //设置动画执行时长
                            anim.setDuration(2000);
                            //监听动画执行
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    //动画执行完毕后隐藏刷新提示
                                    refreshToast.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            refreshToast.setAnimation(anim);
                        }
                    }, 500);
                }
                // Repeats the shimmer cleanup for errors, cancels and non-"ok" replies, where
                // handleResponse did not clear it.
                if (loadingAnimator != null && loadingAnimator.isAnimating()) {
                    loadingAnimator.cancel();
                    loadingText.setVisibility(View.GONE);
                    newsListLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 显示获取到的文章列表
     */
    private void showArtList(boolean isRefresh, ArtListResponse artListResponse) {
        // These visibility flags are used only in the log line below.
        boolean flVisibility = newsListLayout.getVisibility() == View.VISIBLE;
        boolean loadingTextVisibility = loadingText.getVisibility() == View.VISIBLE;
        LogUtils.d(TAG, "isRefresh = " + isRefresh + ",当前的Fragment为: " + artTitle
                + "fl = " + flVisibility + ", tvl = " + loadingTextVisibility);
        // An empty page leaves the current list untouched, even on a refresh, and shows a "no
        // more" toast.
        if (artListResponse != null && artListResponse.getDatas().size() != 0) {
            // Rows are cleared only after new ones have arrived, so a refresh that fails or
            // returns nothing keeps the old rows visible.
            if (artList != null && artList.size() > 0 && isRefresh) {
                artList.clear();
            }

            if (artList != null) {
                artList.addAll(artListResponse.getDatas());
            }

            //新闻中添加广告标题
            if (fragmentIndex == 0 && page == 1 && artListResponse.getActivitys() != null && artListResponse.getActivitys().size() > 0) {
                ArtListResponse.DatasBean datasBean = new ArtListResponse.DatasBean();
                datasBean.setHeaders("1");
                datasBean.setAd("1");
                datasBean.setArt_picmode("");
                datasBean.setActivitys(artListResponse.getActivitys());
                artList.add(0, datasBean);
            }

            // notifyDataSetChanged redraws every row, since one pass may have cleared, appended
            // and prepended rows.
            if (artListAdapter != null) {
                artListAdapter.notifyDataSetChanged();
            } else {
                artListAdapter = new ArtListAdapter(mContext, artList);
                artListAdapter.setOnItemClickListener(this);
                recyclerView.setAdapter(artListAdapter);
            }
        } else {
            AppUtils.showToast(MyApplication.getAppContext(), "没有更多了");
        }
    }

    @Override
    public void onLazyLoadData() {
        // Adds nothing beyond the BaseFragment behaviour.
        super.onLazyLoadData();
    }


    /**
     * 点击recyclerView进入详情页
     */
    @Override
    public void onItemClick(View view, int pos) {
        //打开文章详情页面
        String art_url = artList.get(pos).getArt_url();
        // pos is used directly as an index into artList, so it must line up with the adapter's
        // positions, including the ad header at 0.
        ArtLinkOpener.getInstance().open(mainActivity, art_url);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //通过反射清空mChildFragmentManager
        try {
            // Uses reflection to set the support Fragment's private mChildFragmentManager field to
            // null after detach; if the field is missing or cannot be accessed, the exception is
            // only printed.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
