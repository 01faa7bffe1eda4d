/*
 * Hosts a pull-to-refresh WebView that loads the URL passed in the "st_url" argument, sends a
 * cookie built from the device openid and app version, and exposes a JavaScript bridge named
 * "mobile". Bridge calls act only while pageUrl, recorded in onPageStarted, passes
 * AppUrl.isAppPage. Each call packs its arguments into a map and posts it to a Handler, which then
 * shows a share board, opens a page or starts a download. Share data reaches the share-board
 * listeners through static fields, so a board click acts on whatever the last message stored.
 * Image shares first download the image with xUtils, then send it as a file or FileProvider URI to
 * a fixed external share activity, while page downloads go to downloadApk, which reports progress
 * in notification id 1.
 */
package com.renterix.bz.activity.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.liaoinstan.springview.widget.SpringView;
import com.renterix.bz.R;
import com.renterix.bz.activity.main.MainActivity;
import com.renterix.bz.activity.web.OpenWebActivity;
import com.renterix.bz.base.BaseFragment;
import com.renterix.bz.base.MyApplication;
import com.renterix.bz.utils.AppUtils;
import com.renterix.bz.utils.CommonUtils;
import com.renterix.bz.utils.LogUtils;
import com.renterix.bz.utils.PathConfig;
import com.renterix.bz.net.AppUrl;
import com.renterix.bz.share.PackageChecker;
import com.renterix.bz.share.ShareActivity;
import com.renterix.bz.share.ShareImageTask;
import com.renterix.bz.widget.ActionPopupWindow;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xutils.x;
import org.xutils.http.RequestParams;

/**
 * 收徒Fragment
 */
public class STFragment extends BaseFragment {
    /**
     * The page loaded into this view comes only from stUrl, on first load in initData and again on
     * every pull-to-refresh.
     */
    public WebView webView;
    private Context mContext;
    private MainActivity mainActivity;
    private final String TAG="STFragment";
    /**
     * Null when the fragment has no arguments or no "st_url" key; in that case initData shows a
     * toast and loads nothing, and onRefresh does nothing either.
     */
    private String stUrl=null;
    private MyApplication app = null;
    private SpringView springView;
    private LinearLayout errorLayout;
    private int loadState = 0;//0为获取url失败，1为成功了
    private TextView titleView;//标题
    /**
     * Used as the openid in the cookie when CommonUtils.getOpenIds returns null or an empty array.
     */
    static  String blankText = "";//判空使用的字符串
    // 分享消息处理
    ShareHandler shareHandler;
    /**
     * Holds only the most recent apk download, so onDestroyView can cancel it; starting a second
     * download replaces the handle to the first.
     */
    private org.xutils.common.Callback.Cancelable downloadTask = null;
    private GestureDetector gestureDetector;
    /**
     * pressX and pressY receive the long-press position from the gesture listener set up in
     * initView.
     */
    private int pressX;
    private int pressY;
    /**
     * Set on every long click, whatever the hit type; for IMAGE_TYPE the hit-test extra is the
     * image's source URL, which the save menu item reads when it is clicked.
     */
    private String longPressUrl = "";//长按图片的路径
    /**
     * Written on the UI thread in onPageStarted and read by JsBridge methods, which run on a
     * WebView background thread; volatile makes the newest value visible to those reads.
     */
    private volatile String pageUrl;//当前页面地址，只有本站页面可以调用js接口


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The host must be a MainActivity, or this cast throws ClassCastException when the
        // fragment is attached.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional; without them stUrl stays null.
        Bundle bundle = getArguments();
        if (bundle!=null){
            stUrl = bundle.getString("st_url");
            LogUtils.d(TAG,"st_url = "+stUrl);
        }
    }

    @Override
    protected int getLayoutView() {
        return R.layout.fragment_st_layout;
    }

    @Override
    protected void initView(View view) {
        app = MyApplication.getSingleton();
        // The notification builder is created once, before any download can start; the download
        // callbacks null-check it because onDestroyView sets it to null.
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        downloadNotification = new NotificationCompat.Builder(mContext);
        downloadNotification.setContentTitle("正在下载...").setSmallIcon(R.mipmap.app_logo);
        downloadNotification.setAutoCancel(true);
        errorLayout = (LinearLayout) view.findViewById(R.id.ll_load_error_layout);
        webView = (WebView) view.findViewById(R.id.webview_st_layout);
        titleView = (TextView) view.findViewById(R.id.tv_tool_bar_title);
        springView = (SpringView) view.findViewById(R.id.st_springview);
        // Tapping the error layout swaps back to the SpringView and calls callFresh, which fires
        // onRefresh and so reloads stUrl.
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (springView != null) {
                    springView.setVisibility(android.view.View.VISIBLE);
                    errorLayout.setVisibility(android.view.View.GONE);
                    if (springView != null) {
                        springView.callFresh();
                    }
                }

            }
        });
        // 创建手势监听器
        this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Only records where the long press happened; it does not show the menu.
                pressX = (int) e.getX();
                pressY = (int) e.getY();
            }
        });
        // Every long click is consumed by returning true, so the WebView's default long-press
        // handling never runs; only IMAGE_TYPE hits open the save-image menu.
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = ((WebView) v).getHitTestResult();

                int type = result.getType();
                longPressUrl = result.getExtra();
                if (type == WebView.HitTestResult.IMAGE_TYPE) {
                    showImageMenu(v);
                }
                return true;

            }

        });

        springView.setType(SpringView.Type.FOLLOW);
        springView.setGive(SpringView.Give.TOP);
        springView.setHeader(new com.liaoinstan.springview.container.DefaultHeader(getContext()));
        // onRefresh reloads stUrl; the header stays in its refreshing state until onPageFinished
        // calls onFinishFreshAndLoad.
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                if (stUrl!=null){
                    loadState = 1;
                    webView.loadUrl(stUrl);
                }
            }

            @Override
            public void onLoadmore() {

            }
        });
    }

    //长按获取图片的弹窗
    private void showImageMenu(View view) {
        // Screen width and a 40dp margin in pixels size the popup, which is then shown at the
        // bottom of the window anchored on the WebView.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mScreenWidth = dm.widthPixels;
        int margin = AppUtils.dip2px(MyApplication.getAppContext(),40.0f);
        final ActionPopupWindow actionPopupWindow = new ActionPopupWindow(getContext(),5,mScreenWidth,margin);

        // 拿到当前view在窗口的位置
        int[] location = new int[2];
        view.getLocationInWindow(location);
        //在指定位置显示view
        actionPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0,0);
        // The click dismisses the popup first, then downloads whatever URL longPressUrl holds at
        // that moment.
        actionPopupWindow.getItemView(R.id.item_longclicked_saveImage).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionPopupWindow.dismiss();
                saveImage(longPressUrl);
            }
        });
    }


    /**
     * 保存图片
     * @param url
     */
    private void saveImage(String url){
        // The save file name is a millisecond timestamp, so two saves a moment apart produce
        // separate .jpg files under ShareImage/task/.
        RequestParams request = new RequestParams(url);
        request.setSaveFilePath(PathConfig.BASE_PATH+"ShareImage/task/"+System.currentTimeMillis()+".jpg");
        x.http().get(request, new org.xutils.common.Callback.CommonCallback<File>() {
            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(File file) {
                onFileReady(file);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {

            }

            @Override
            public void onError(Throwable e, boolean isHttp) {
                // The toast shows the exception message.
                AppUtils.showToast(MyApplication.getAppContext(), "图片保存失败!\n原因: " + e.getMessage());
            }

            public void  onFileReady(File file) {
                AppUtils.showToast(MyApplication.getAppContext(), "图片保存成功!\n保存路径:"+ file.getAbsolutePath());
            }

        });
    }



    @Override
    protected void initData() {
        // umShareListener and shareBoardListener are instance-field initializers, so both exist
        // before this runs; the handler is created here and so bound to this thread's Looper.
        shareHandler = new ShareHandler(app,getActivity(),umShareListener,shareBoardListener);
        // Any download the page triggers goes to downloadApk, whatever its mimetype or size.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                downloadApk(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                                // The page's document title becomes the toolbar title.
                                titleView.setText(title);
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recorded when navigation starts, before the new page's scripts run, so the
                // bridge checks the page that is actually loading.
                pageUrl = url;
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures replace the page with the error layout; failed images
                // or scripts are ignored. This overload of onReceivedError is called only on API
                // 23 and above.
                if (!request.isForMainFrame()) return;
                springView.setVisibility(android.view.View.GONE);
                errorLayout.setVisibility(android.view.View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Called after both the first load and pull refreshes, which stops the refresh
                // header.
                if (springView != null) {
                    springView.onFinishFreshAndLoad();
                }
                LogUtils.d(TAG, "onPageFinished");
            }
        });


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 允许加载javascript
        // The second call to setJavaScriptCanOpenWindowsAutomatically further down sets the same
        // value again.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        //设置编码
        webSettings.setDefaultTextEncodingName("utf-8");
        //扩大比例的缩放
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSavePassword(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //支持本地存储
        webSettings.setDomStorageEnabled(true);
        // Pages reach the bridge as window.mobile, for example mobile.share(title, text, image,
        // url).
        webView.addJavascriptInterface(new JsBridge(), "mobile");

        // Only the first openid is used.
        String[] locals = CommonUtils.getOpenIds(MyApplication.getAppContext());
        String openid = blankText;
        if (locals!=null && locals.length>0){
            LogUtils.d(TAG,"获取openid = "+locals[0]);
            openid=locals[0];
        }
        // CookieSyncManager must be created before its getInstance().sync() below; both run before
        // loadUrl so the first request already carries the cookie.
        CookieSyncManager.createInstance(MyApplication.getAppContext());
        CookieManager cookieManager = CookieManager.getInstance();
        String appversion = AppUtils.getVersionName();
        // For openid "abc" and version "1.2.0" the value is xz_bz_appkey=abc!android!1.2.0 with
        // the AppUrl.DOMAN domain; it sets no expiry, so it is a session cookie.
        String newcookie = "xz_bz_appkey="+ openid+"!android!"+appversion+"; domain="+AppUrl.DOMAN;
        cookieManager.setCookie(AppUrl.DOMAN,newcookie);
        CookieSyncManager.getInstance().sync();

        // loadState records whether a URL was available: 1 when loading, 0 when it was not.
        if (stUrl != null){
            loadState = 1;
            webView.loadUrl(stUrl);
        }else {
            loadState = 0;
            AppUtils.showToast(MyApplication.getAppContext(),"获取url失败");
        }
        Log.e("TAG", "收徒初始化完成");
    }

    // js通信接口
    private final class JsBridge {
        /**
         * Each bridge method runs on a WebView background thread and first returns silently unless
         * the current page passes AppUrl.isAppPage. Most of them post a map to a Handler, so the
         * UI work runs on the Handler's thread. This four-argument share sends no "articlemodel",
         * so ShareHandler's article-mode override cannot apply.
         */
        @JavascriptInterface
        public void share(String shareTitle, String shareText, String contentUrl, String targetUrl) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", shareTitle);
            map.put("text", shareText);
            map.put("image", contentUrl);
            map.put("url", targetUrl);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        /**
         * Adds "articlemodel"; the value "2" can force the share-helper path in ShareHandler when
         * the config's article share mode is also "2".
         */
        @JavascriptInterface
        public void share(String shareTitle, String shareText, String contentUrl, String targetUrl, String shareType) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", shareTitle);
            map.put("text", shareText);
            map.put("image", contentUrl);
            map.put("url", targetUrl);
            map.put("articlemodel", shareType);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        /**
         * Also passes "wxurl", which ShareHandler forwards to ShareActivity and stores in
         * shareWxUrl.
         */
        @JavascriptInterface
        public void share(String shareTitle, String shareText, String contentUrl, String targetUrl, String wxTargetUrl, String shareType) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            LogUtils.d(TAG,"image = "+contentUrl);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", shareTitle);
            map.put("text", shareText);
            map.put("image", contentUrl);
            map.put("url", targetUrl);
            map.put("articlemodel", shareType);
            map.put("wxurl",wxTargetUrl);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }


        /**
         * Same map as the six-argument share, but it goes to simpleShareImageHandler, where both
         * WEIXIN choices on the board share the downloaded image.
         */
        @JavascriptInterface
        public void shareImage(String shareTitle, String shareText, String contentUrl, String targetUrl, String wxTargetUrl, String shareType) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", shareTitle);
            map.put("text", shareText);
            map.put("image", contentUrl);
            map.put("url", targetUrl);
            map.put("articlemodel", shareType);
            map.put("wxurl",wxTargetUrl);
            simpleShareImageHandler.sendMessage(simpleShareImageHandler.obtainMessage(1, map));
        }


        /**
         * The download runs off the UI thread through app.runOnOtherThread; shareImageFileHandler
         * reads the file path from its message map under "filepath", and its case 3 sends that
         * file as an image stream.
         */
        @JavascriptInterface
        public void shareImageWx(String url) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            app.runOnOtherThread(new ShareImageTask(shareImageFileHandler,app,url,3));//下载文件
        }

        /**
         * Starts an ACTION_VIEW activity for the URL directly from the bridge thread, without a
         * Handler.
         */
        @JavascriptInterface
        public void toOpenBrowser(String url){
            if (!AppUrl.isAppPage(pageUrl)) return;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        /**
         * openType "1" goes to shareHandler as message 101, which opens the URL in
         * OpenWebActivity; "2" goes to openHandler as message 102, which downloads it; any other
         * value does nothing, and a null openType throws NullPointerException on this thread.
         */
        @JavascriptInterface
        public void open(String url,String openType){
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("url",url);
            map.put("openType",openType);
            if(openType.equals("1")){
                shareHandler.sendMessage(shareHandler.obtainMessage(101, map));
            }else if(openType.equals("2")){
                openHandler.sendMessage(openHandler.obtainMessage(102, map));
            }
        }

        /**
         * Routed to wxShareHandler, which shares the image straight to the chosen target without
         * showing a board.
         */
        @JavascriptInterface
        public void shareImageWXOrWEIXIN_CIRCLE(String shareTitle, String shareText, String contentUrl, String targetUrl, String wxTargetUrl, String shareType,String shareTarget) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", shareTitle);
            map.put("text", shareText);
            map.put("image", contentUrl);
            map.put("url", targetUrl);
            map.put("articlemodel", shareType);
            map.put("wxurl",wxTargetUrl);
            // Uppercasing lets "wx" or "circle" match the "WX" and "CIRCLE" checks in
            // wxShareHandler; a null shareTarget throws here.
            map.put("shareTarget",shareTarget.toUpperCase());//都转换成大写，方便对比
            wxShareHandler.sendMessage(wxShareHandler.obtainMessage(1, map));
        }
    }

    /**
     * A static nested class, so it holds only the app, activity and listeners handed to its
     * constructor. Message 1 chooses a share route from the app config, and message 101 opens a
     * URL in OpenWebActivity.
     */
    static class ShareHandler extends Handler {
        private ShareBoardlistener shareBoardListener;
        private MyApplication app;//全局app对象
        private Activity activity;
        private UMShareListener umShareListener;

        public ShareHandler(MyApplication app, Activity activity, UMShareListener umShareListener, ShareBoardlistener shareBoardListener) {
            this.app = app;
            this.activity = activity;
            this.umShareListener = umShareListener;
            this.shareBoardListener = shareBoardListener;
        }

        @Override
        public void handleMessage(Message msg) {
            // 此处可以更新UI
            switch (msg.what) {
                // shareType starts as the config value, becomes "3" when both the config article
                // mode and the message's articlemodel are "2", and becomes "" when no share domain
                // is configured. For example, config "1", mode "2", articlemodel "2" and a set
                // domain give "3" and open ShareActivity; with an empty domain the same call gives
                // "" and falls through to the four-platform board.
                case 1:
                    int count = 0;
                    Map<String, String> map = (Map<String, String>) msg.obj;
                    // The map must contain "url", or toString throws NullPointerException.
                    String url = map.get("url").toString();
                    String shareType = app.getConfig().getShareType();
                    String articleModel = map.get("articlemodel");
                    //开启文章格式分享且articlemodel为2时，改用分享助手分享
                    if ("2".equals(app.getConfig().getArticleShareMode())) {
                        // Messages without "articlemodel" never take this override.
                        if ("2".equals(articleModel)) {
                            shareType = "3";
                        }
                    }
                    // An empty share domain sends every share, whatever the config says, to the
                    // final else branch.
                    if (CommonUtils.isEmpty(app.getShareConfig().getShareDomain())) {
                        shareType = "";
                    }
                    // "3" hands all share fields to ShareActivity; "sharewechat" is never put by
                    // the bridge, so that extra is null here.
                    if ("3".equals(shareType)) {

                        Intent intentShare = new Intent(activity, ShareActivity.class);
                        intentShare.putExtra("url", map.get("url"));
                        intentShare.putExtra("image", map.get("image"));
                        intentShare.putExtra("text", map.get("text"));
                        intentShare.putExtra("title", map.get("title"));
                        intentShare.putExtra("wxurl", map.get("wxurl"));
                        intentShare.putExtra("sharewechat", map.get("sharewechat"));
                        // If ShareActivity cannot be started, each installed package from the
                        // semicolon-separated helper list gets a toast and an uninstall
                        // (ACTION_DELETE) prompt; an empty list only shows a toast asking the user
                        // to install the helper.
                        try {
                            activity.startActivity(intentShare);
                        } catch (Exception e) {
                            String allPackage = app.getConfig().getShareHelperPackages();
                            if (CommonUtils.isNotEmpty(allPackage)) {
                                // For example "a.b;c.d" yields two packages to check.
                                String[] packages = allPackage.split(";");
                                for (String mPackage : packages) {
                                    try {
                                        // A failure for one package is printed and the loop moves
                                        // on to the next one.
                                        if (PackageChecker.isInstalled(app.getApplicationContext(), mPackage)) {
                                            Intent intent = new Intent();
                                            Uri packageURI = Uri.parse("package:" + mPackage);
                                            intent.setAction(Intent.ACTION_DELETE);
                                            intent.setData(packageURI);
                                            Toast.makeText(activity, "分享助手失效，请卸载分享助手重新安装", Toast.LENGTH_SHORT).show();
                                            activity.startActivity(intent);
                                        }
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                    count++;
                                    if (count == packages.length) {
                                    }
                                }
                            } else {
                                Toast.makeText(activity, "分享失败，请安装分享助手", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else if ("1".equals(shareType)) {

                        // "1" opens the share URL itself with ACTION_VIEW instead of sharing it.
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(url));
                        activity.startActivity(intent);

                    } else {
                        // The image is read before the type check, so a missing "image" key throws
                        // even on the branch that never uses this UMImage.
                        UMImage image = new UMImage(activity, map.get("image").toString());
                        // "2" shows a board limited to QQ and QZONE, and results go to
                        // umShareListener.
                        if ("2".equals(shareType)) {
                            new ShareAction(activity).setDisplayList(
                                    SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                                    .withText(map.get("text").toString())
                                    .withTitle(map.get("title").toString())
                                    .withMedia(image)
                                    .setCallback(umShareListener)
                                    .withTargetUrl(url)
                                    .open();
                        } else {
                            // The board below carries no media and no result callback; the chosen
                            // platform is handled by shareBoardListener, which reads these static
                            // fields back.
                            shareUrl = map.get("url");
                            title = map.get("title");
                            text = map.get("text");
                            imageUrl = map.get("image");
                            shareWxUrl = map.get("wxurl");

                            //自定义新增2个按钮(微信好友、微信朋友圈)
                            new ShareAction(activity).setDisplayList(
                                    SHARE_MEDIA.WEIXIN,
                                    SHARE_MEDIA.WEIXIN_CIRCLE,
                                    SHARE_MEDIA.QQ,
                                    SHARE_MEDIA.QZONE
                                            ).
                                            setShareboardclickCallback(shareBoardListener).
                                            withText(text)
                                            .withTitle(title)
                                            .withTargetUrl(shareUrl)
                                            .open();
                        }
                    }

                    break;
                // Message 101 comes from the bridge's open with openType "1".
                case 101:
                    Map<String, String> map2 = (Map<String, String>) msg.obj;
                    Intent intentToOpenUrl = new Intent(activity, OpenWebActivity.class);
                    intentToOpenUrl.putExtra("url", map2.get("url"));
                    activity.startActivity(intentToOpenUrl);
                    break;
            }
        }

        ;
    }

    //接收分享数据
    static String shareUrl;
    /**
     * These static fields are shared by every instance and every Handler here; each share message
     * overwrites them, and the board listeners read them when the user picks a platform.
     */
    static String shareWxUrl;
    static String imageUrl;
    static String text;
    static String title;
    //数据获取中提示
    Handler shareDiffImageHandler = new Handler() {
        // Message 1 only shows a "loading, please wait" toast.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(MyApplication.getAppContext(), "数据获取中，请稍后...", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    //其他渠道分享回调
    private UMShareListener umShareListener = new UMShareListener() {
        // Reports result, error or cancel for ShareAction shares with a toast, using getActivity()
        // at callback time.
        @Override
        public void onResult(com.umeng.socialize.bean.SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            Toast.makeText(getActivity(), "分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(getActivity(), "分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(getActivity(), "分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * WEIXIN sends title plus shareUrl as plain text to the fixed ShareImgUI activity,
     * WEIXIN_CIRCLE downloads imageUrl and shares it to the timeline (shareType 1), and every
     * other platform shares through ShareAction with the image.
     */
    private ShareBoardlistener shareBoardListener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {

            if (share_media == SHARE_MEDIA.WEIXIN) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                intent.setAction(Intent.ACTION_SEND);
                // The text is title immediately followed by shareUrl, with no separator.
                intent.putExtra(Intent.EXTRA_TEXT, title + shareUrl);
                startActivityForResult(intent, 10001);
            } else if (share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
                //下载图片后分享到微信朋友圈
                shareImageToWx(imageUrl, 1);
            } else {
                // Uses the static fields stored by the handler that opened the board.
                UMImage image = new UMImage(getActivity(), imageUrl);
                new ShareAction(getActivity())
                        .setPlatform(share_media)
                        .withText(text)
                        .withTitle(title)
                        .setCallback(umShareListener)
                        .withMedia(image)
                        .withTargetUrl(shareUrl)
                        .share();
            }
        }
    };
    /*微信分享图片优化 */
    //第一版简洁的 方案
    Handler simpleShareImageHandler = new Handler() {
        // Stores the share fields in the statics and opens a four-platform board whose clicks go
        // to simpleShareBoardListener.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Map<String, String> map = (Map<String, String>) msg.obj;
                    shareUrl = map.get("url");
                    title = map.get("title");
                    text = map.get("text");
                    imageUrl = map.get("image");
                    shareWxUrl = map.get("wxurl");
                    new ShareAction(getActivity()).setDisplayList(
                            SHARE_MEDIA.WEIXIN,
                            SHARE_MEDIA.WEIXIN_CIRCLE,
                            SHARE_MEDIA.QQ,
                            SHARE_MEDIA.QZONE)
                            .setShareboardclickCallback(simpleShareBoardListener)
                            .withText(text)
                            .withTitle(title)
                            .withTargetUrl(shareUrl)
                            .open();
                    break;
            }
        }
    };

    /**
     * Unlike shareBoardListener, both WEIXIN choices share the downloaded image: WEIXIN uses
     * shareType 2 (friend image activity) and WEIXIN_CIRCLE uses 1 (timeline).
     */
    private ShareBoardlistener simpleShareBoardListener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {

            // Other platforms fall through to a ShareAction with the image, as in
            // shareBoardListener.
            if (share_media == SHARE_MEDIA.WEIXIN) {
                shareImageToWx(imageUrl, 2);
            } else if (share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
                shareImageToWx(imageUrl, 1);
            } else {
                UMImage image = new UMImage(getActivity(), imageUrl);
                new ShareAction(getActivity())
                        .setPlatform(share_media)
                        .withText(text)
                        .withTitle(title)
                        .setCallback(umShareListener)
                        .withMedia(image)
                        .withTargetUrl(shareUrl)
                        .share();
            }
        }
    };

    /**
     * Reached from the page's DownloadListener and from bridge open with openType "2". Every
     * download reuses notification id 1, so a second concurrent download overwrites the first
     * one's progress display.
     */
    protected void downloadApk(String url) {
        RequestParams request = new RequestParams(url);
        // 10000 ms to connect before the request fails into onError.
        request.setConnectTimeout(10000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The file name is "tuigung" followed by a 14-digit local yyyyMMddHHmmss timestamp, so
        // downloads in the same second share a name.
        request.setSaveFilePath(PathConfig.BASE_PATH+"TGApk/tuigung"+sdf.format(new Date())+".apk");
        // The returned Cancelable is kept so onDestroyView can stop the transfer.
        downloadTask = x.http().get(request, new org.xutils.common.Callback.ProgressCallback<File>() {
            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(File file) {
                onFileReady(file);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {
                LogUtils.d(TAG, "主动取消.." + e.getMessage());
            }

            @Override
            public void onError(Throwable e, boolean isHttp) {
                AppUtils.showToast(MyApplication.getAppContext(), "下载失败 "+e.getMessage());
                // The builder and manager are null after onDestroyView, so late callbacks skip the
                // notification.
                if (downloadNotification!=null&&notificationManager!=null){
                    downloadNotification.setContentText("下载失败!");
                    downloadNotification.setProgress(0,0,false);
                    notificationManager.notify(1, downloadNotification.build());
                }
            }

            @Override
            public void onStarted() {
                // 修改进度条的长度和内容
                AppUtils.showToast(MyApplication.getAppContext(), "开始后台下载...");
                if (downloadNotification!=null&&notificationManager!=null){
                    // Starts a determinate bar at 0 of 100.
                    downloadNotification.setProgress(100,0,false);
                    notificationManager.notify(1, downloadNotification.build());
                }
            }
            @Override
            public void onWaiting() {
            }
            @Override
            public void onLoading(long total, long current, boolean isChunked) {

                // The total > 0 guard avoids dividing by zero when the length is unknown, which
                // shows 0; current * 100 is long arithmetic, so large files do not overflow. For
                // example 2,500,000 of 10,000,000 bytes gives 25.
                int progress = total > 0 ? (int) (current * 100 / total) : 0;
                // 修改进度条的长度和内容
                if (downloadNotification!=null&&notificationManager!=null){
                    downloadNotification.setProgress(100,progress,false);
                    downloadNotification.setContentText(CommonUtils.formatFileSize(current)+"/"+CommonUtils.formatFileSize(total));
                    notificationManager.notify(1, downloadNotification.build());
                }

            }



            public void  onFileReady(File file) {
                AppUtils.showToast(MyApplication.getAppContext(), "下载成功");
                if (downloadNotification!=null&&notificationManager!=null) {
                    downloadNotification.setContentText("下载成功!");
                    downloadNotification.setProgress(0,0,false);
                    notificationManager.notify(1, downloadNotification.build());
                }
                // Only files whose name ends in .apk are passed on to AppUtils.installApk.
                if (file.getName().endsWith(".apk")){
                    AppUtils.showToast(MyApplication.getAppContext(),"开始安装apk...请稍等");
                    AppUtils.installApk(mContext,file.getAbsolutePath(),false);
                }
            }

        });
    }

    /**
     * Both are set in initView and cleared in onDestroyView; the download callbacks check them for
     * null before use.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder downloadNotification;
    //打开方式为2时下载文件
    Handler openHandler = new Handler() {
        // Message 102 comes from bridge open with openType "2" and downloads the URL through
        // downloadApk.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 此处可以更新UI
            switch (msg.what) {
                case 102:
                    Map<String, String> map = (Map<String, String>) msg.obj;
                    String url = map.get("url");
                    downloadApk(url);
                    break;
            }
        }
    };




    /*微信分享类型回调*/
    Handler wxShareHandler = new Handler() {
        // Stores the share fields first, because the image send uses title and shareUrl for its
        // description; "WX" shares the image to a friend (2), "CIRCLE" to the timeline (1), and
        // any other target does nothing.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Map<String, String> map = (Map<String, String>) msg.obj;
                    shareUrl = map.get("url");
                    title = map.get("title");
                    text = map.get("text");
                    imageUrl = map.get("image");
                    shareWxUrl = map.get("wxurl");
                    String shareTarget = map.get("shareTarget");
                    if (shareTarget.equals("WX")) {
                        shareImageToWx(imageUrl, 2);
                    } else if (shareTarget.equals("CIRCLE")) {
                        shareImageToWx(imageUrl, 1);
                    }
                    break;
            }
        }

        ;
    };

    /*将下载到本地的图片分享到微信*/
    Handler shareImageFileHandler = new Handler() {
        // Shares a local file given under "filepath" in the message map; a missing key throws
        // NullPointerException before the switch.
        @Override
        public void handleMessage(Message msg) {
            LogUtils.d("测试", "收到了消息--" + msg.what);
            String filePath = ((Map<String, String>) msg.obj).get("filepath").toString();

            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(MyApplication.getAppContext(), "com.renterix.bz.fileprovider", new File(filePath));
            } else {
                uri = Uri.fromFile(new File(filePath));
            }
            switch (msg.what) {
                // Case 1 sends the image to the timeline activity with "Kdescription" set to title
                // followed by shareUrl, granting read access to the content URI.
                case 1:

                    Intent intent = new Intent();
                    ComponentName com = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    intent.setComponent(com);
                    intent.setAction(Intent.ACTION_SEND);
                    //表示将要发送的是图片
                    intent.setType("image/*");
                    //添加Flag
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("Kdescription", title + shareUrl);

                    ArrayList<String> imageList = new ArrayList<String>();

                    imageList.add(uri.getPath());
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivityForResult(intent, 1000);
                    break;
                // Case 2 sends only the text title plus shareUrl; the computed URI is not
                // attached.
                case 2:
                    Intent intent1 = new Intent(Intent.ACTION_SEND);
                    intent1.setType("text/plain");
                    intent1.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                    intent1.setAction(Intent.ACTION_SEND);
                    intent1.putExtra(Intent.EXTRA_TEXT, title + shareUrl);
                    startActivityForResult(intent1, 10001);
                    break;
                // Case 3 sends the image alone to the friend share activity, with no text.
                case 3:

                    Intent intent2 = new Intent();
                    intent2.setType("image/*");
                    ComponentName componentName2 = new ComponentName("com.tencent.mm",
                            "com.tencent.mm.ui.tools.ShareImgUI");
                    intent2.setComponent(componentName2);
                    intent2.setAction(Intent.ACTION_SEND);
                    intent2.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(intent2);
                    break;
            }
        }
    };

    /**
     * 下载图片后分享到微信，shareType为1时分享到朋友圈，否则分享给好友
     */
    private void shareImageToWx(String url, int shareType) {
        // The image always goes to the same file ShareImage/abcd.jpg, so each share overwrites the
        // previous image; shareType 1 shares to the timeline and any other value to a friend.
        RequestParams request = new RequestParams(url);
        request.setConnectTimeout(10000);
        // The 10000 ms connect timeout matches downloadApk.
        request.setSaveFilePath(PathConfig.BASE_PATH+"ShareImage/abcd.jpg");
        x.http().get(request, new org.xutils.common.Callback.CommonCallback<File>() {
            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(File file) {
                onFileReady(file);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {

            }

            @Override
            public void onError(Throwable e, boolean isHttp) {
                LogUtils.d(TAG,"下载分享图片失败,"+e.getMessage());
                // Every failure shows the same toast asking for storage read/write permission,
                // whatever its cause.
                AppUtils.showToast(MyApplication.getAppContext(),"分享图片获取失败!请在设置中打开读写SD卡权限");
            }

            public void onFileReady(File file) {
                LogUtils.d(TAG,"下载分享图片成功,"+file.getAbsolutePath());
                Uri uri;
                // Same URI rule as shareImageFileHandler: a FileProvider URI from API 24, a file
                // URI below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(MyApplication.getAppContext(), "com.renterix.bz.fileprovider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                // The timeline send carries title plus shareUrl in "Kdescription" and the
                // read-permission grant; it uses request code 1000, while the text-only friend
                // shares use 10001.
                if (shareType == 1) {
                    Intent intent = new Intent();
                    ComponentName com = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    intent.setComponent(com);
                    intent.setAction(Intent.ACTION_SEND);
                    //表示将要发送的是图片
                    intent.setType("image/*");
                    //添加Flag
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("Kdescription", title + shareUrl);

                    ArrayList<String> imageList = new ArrayList<String>();

                    imageList.add(uri.getPath());
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivityForResult(intent, 1000);
                } else {
                    // The friend send attaches only the image stream and starts with
                    // startActivity, so no result comes back to this fragment.
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    ComponentName componentName = new ComponentName("com.tencent.mm",
                            "com.tencent.mm.ui.tools.ShareImgUI");
                    intent.setComponent(componentName);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * 销毁
     */
    @Override
    public void onDestroyView() {
        // Tears down what initView and downloadApk set up so callbacks arriving after the view is
        // gone find nothing to update.
        super.onDestroyView();
        // Removes session cookies, which include the appkey cookie set in initData because it has
        // no expiry.
        CookieManager.getInstance().removeSessionCookie();
        // The notification is cancelled only when the builder still exists, and both fields are
        // cleared so download callbacks skip their updates.
        if (downloadNotification!=null){
            downloadNotification=null;
            notificationManager.cancel(1);
            notificationManager = null;
        }
        // Cancelling the active apk download makes xUtils report onCancelled instead of onSuccess
        // or onError.
        if (downloadTask!=null){
            LogUtils.d(TAG,"onDestroy -- "+downloadTask.isCancelled());
            downloadTask.cancel();
            downloadTask=null;
        }
    }

}
