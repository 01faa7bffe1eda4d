/*
 * Hosts a WebView that loads the URL passed in the fragment arguments, with pull-to-refresh, and
 * lets pages on the app's own site drive native actions through a JavaScript bridge named mobile.
 * Bridge calls arrive off the main thread, so each one packs its arguments into a string map and
 * posts it to a Handler. The handlers open Umeng share boards, send WeChat share intents, start
 * the share-helper activity or another web screen, or download an APK. The share payload is kept
 * in static fields, which the board listeners read back when the user picks a platform. initData
 * relies on the views that initView looks up, and onDestroyView clears the session cookie, the
 * download notification and any pending download.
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
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
 * FX分享界面
 */
public class FXFragment extends BaseFragment{

    /**
     * Set from the context in onAttach, so the fragment can only be attached to a MainActivity.
     */
    private MainActivity mainActivity;
    private Context mContext;

    public WebView webView;
    private SpringView springView;

    private final String TAG = "FXFragment";
    /**
     * Page to load, read from the fx_url argument; a null or empty value stops both the first load
     * and pull-to-refresh.
     */
    private String fxUrl = null;
    /**
     * Read from the fx_is_visible argument; only "0" makes a missing URL show an error toast.
     */
    private String fxVisible = "1";

    private TextView titleView;
    /**
     * The current share payload, shared between the instance handlers, the static ShareHandler and
     * the board listeners; each share flow overwrites these before its board opens.
     */
    static String shareUrl, shareWxUrl, imageUrl, title, text;
    private MyApplication app = null;
    /**
     * Created in initData, after getActivity() and the listener fields are available; every bridge
     * share and openType "1" message goes through it.
     */
    ShareHandler shareHandler;

    static String lastUrl = "";
    //当前页面地址，只有本站页面可以调用js接口
    private volatile String pageUrl;

    //下载的操作类
    private org.xutils.common.Callback.Cancelable downloadTask = null;

    /**
     * Both are created together in initView and serve every download notification, which always
     * uses id 1, so a new download replaces the previous notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public FXFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, fxUrl stays null and fxVisible keeps its default "1", so initData
        // loads nothing and shows no toast.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fxUrl = bundle.getString("fx_url");
            fxVisible = bundle.getString("fx_is_visible");
            LogUtils.d(TAG, "fx_url = " + fxUrl);
        }
    }

    @Override
    protected int getLayoutView() {
        return R.layout.fragment_fx_layout;
    }

    @Override
    protected void initView(View view) {
        app = MyApplication.getSingleton();
        //初始化notification
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder is reused for every progress, success and failure update; only its text and
        // progress bar change between notify calls.
        notificationBuilder = new NotificationCompat.Builder(mContext);
        notificationBuilder.setContentTitle("正在下载...").setSmallIcon(R.mipmap.app_logo);
        notificationBuilder.setAutoCancel(true);

        webView = (WebView) view.findViewById(R.id.webview_fx_layout);
        titleView = (TextView) view.findViewById(R.id.tv_tool_bar_title);
        springView = (SpringView) view.findViewById(R.id.fx_springview);
        springView.setType(SpringView.Type.FOLLOW);
        springView.setGive(SpringView.Give.TOP);
        springView.setHeader(new com.liaoinstan.springview.container.DefaultHeader(getContext()));
        // Only pull-down from the top is enabled; onLoadmore is left empty, so pulling up does
        // nothing.
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // With no fxUrl nothing is reloaded, and the header is normally reset only in
                // onPageFinished.
                if (fxUrl != null && !fxUrl.equals("")) {// 只有已经加载过fxurl才允许刷新
                    webView.loadUrl(fxUrl);
                    // History is cleared 1000 ms after the reload starts, so Back does not walk
                    // through pages visited before the refresh; entries added after that moment
                    // are kept.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.clearHistory();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onLoadmore() {
            }
        });
    }

    @Override
    protected void initData() {
        // The listener fields are initialised when the fragment is constructed, so they are
        // non-null by the time they are passed here.
        shareHandler = new ShareHandler(app, getActivity(), umShareListener, shareBoardListener);

        //下载apk监听器
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Any download the page starts goes straight to downloadApk; the user agent, MIME
                // type and length are ignored, and the file is always saved with an .apk name.
                downloadApk(url);
            }
        });

        //设置交互监听
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Each loaded page's document title becomes the toolbar text.
                titleView.setText(title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        //设置页面加载监听
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recorded on every page start, including redirects; JsBridge checks this value on
                // its own thread, which is why the field is volatile.
                pageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (springView != null) {
                    // Ends the pull-to-refresh animation after any page finishes, whether the load
                    // came from a refresh or from a link.
                    springView.onFinishFreshAndLoad();
                }
                LogUtils.d(TAG, "onPageFinished");
            }
        });
        //设置WebView属性，能够执行Javascript脚本
        WebSettings settings = webView.getSettings();
        // JavaScript must be enabled for the page to call the JsBridge that is registered below
        // under the name mobile.
        settings.setJavaScriptEnabled(true);
        //支持JavaScript调用Window.open()
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);          //禁止掉webview的边缘效果
        settings.setDefaultTextEncodingName("utf-8");
        //自适应手机屏幕
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //DomStorage存储API打开
        settings.setDomStorageEnabled(true);
        //在JavaScript中调用Android中的代码
        webView.addJavascriptInterface(new JsBridge(), "mobile");

        // Stays empty when no open id is available, so the cookie then carries an empty first
        // part.
        String openId = "";
        // Only the first id returned is used; a null or empty array leaves openId as "".
        String[] openIds = CommonUtils.getOpenIds(MyApplication.getAppContext());
        if (openIds != null && openIds.length > 0) {
            LogUtils.d(TAG, "获取openid = " + openIds[0]);
            openId = openIds[0];
        }

        //添加cookie
        CookieSyncManager.createInstance(MyApplication.getAppContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // The cookie joins the open id, the literal !android! and the app version name; for
        // example, an open id abc gives xz_bz_appkey=abc!android!<versionName>. It has no expiry,
        // so it is a session cookie.
        String value = "xz_bz_appkey=" + openId + "!android!" + AppUtils.getVersionName() + "; domain=" + AppUrl.DOMAN;
        // Set before loadUrl below, so the first request to that domain already sends the cookie.
        cookieManager.setCookie(AppUrl.DOMAN, value);
        CookieSyncManager.getInstance().sync();

        // An empty URL with fxVisible "0" shows a toast; an empty URL with any other value
        // silently leaves the WebView blank.
        if (fxUrl != null && !"".equals(fxUrl)) {
            webView.loadUrl(fxUrl);
        } else if (fxVisible.equals("0")) {// url为空，并且隐藏时提示错误
            AppUtils.showToast(MyApplication.getAppContext(), "获取url失败");
        }

        Log.e("TAG", "分销初始化完成");
    }

    /**
     * 下载apk安装包
     *
     * @param url
     */
    protected void downloadApk(String url) {
        // The request uses a 10000 ms connect timeout and is run by xUtils, which calls back on
        // the main thread.
        RequestParams request = new RequestParams(url);
        request.setConnectTimeout(10000);
        // The 14-digit timestamp, to the second, keeps downloads apart; two downloads started
        // within the same second get the same file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        request.setSaveFilePath(PathConfig.BASE_PATH + "TGApk/tuigung" + sdf.format(new Date()) + ".apk");
        // The handle is kept so onDestroyView can cancel the download. Only the most recent
        // download is tracked, because each call overwrites this field.
        downloadTask = x.http().get(request, new org.xutils.common.Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File o) {
                onDownloaded(o);
            }

            @Override
            public void onLoading(long total, long done, boolean isInterrupt) {
                // Guards against division by zero when the size is unknown. For example, 500000 of
                // 2000000 bytes gives 500000*100/2000000 = 25; a total of 0 gives 0. The
                // multiplication is done in long, so large files do not overflow.
                int percent = total > 0 ? (int) (done * 100 / total) : 0;

                // Both fields are set to null in onDestroyView, so callbacks that arrive after the
                // view is destroyed skip the notification.
                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setProgress(100, percent, false);
                    notificationBuilder.setContentText(CommonUtils.formatFileSize(done) + "/" + CommonUtils.formatFileSize(total));
                    // Uses the same id 1 as the other callbacks, so each update replaces the
                    // previous progress notification.
                    notificationManager.notify(1, notificationBuilder.build());
                }
            }

            @Override
            public void onError(Throwable e, boolean isInterrupt) {
                // Shows the exception message next to the failure text; setProgress(0, 0, false)
                // below removes the progress bar.
                AppUtils.showToast(MyApplication.getAppContext(), "下载失败 " + e.getMessage());
                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setContentText("下载失败!");
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {
                LogUtils.d(TAG, "主动取消.." + e.getMessage());
            }

            public void onDownloaded(File file) {
                AppUtils.showToast(MyApplication.getAppContext(), "下载成功");
                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setContentText("下载成功!");
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }

                // Installation is attempted only when the saved file name ends in .apk.
                if (file.getName().endsWith(".apk")) {//安装apk
                    AppUtils.showToast(MyApplication.getAppContext(), "开始安装apk...请稍等");
                    // mContext is the attached activity; installApk receives the absolute path of
                    // the saved file.
                    AppUtils.installApk(mContext, file.getAbsolutePath(), false);
                }
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {
                // onStarted resets the notification bar to 0 % before onLoading delivers any
                // progress.
                AppUtils.showToast(MyApplication.getAppContext(), "开始后台下载...");
                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setProgress(100, 0, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }
            }
        });
    }

    /**
     * Handles shareImageWXOrWEIXIN_CIRCLE messages. It skips the board and downloads the image
     * straight to the chosen WeChat target.
     */
    private Handler shareTargetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:// 分享图片
                    // msg.obj is the map built by the bridge method; it stores the payload in the
                    // static fields so the later intent can read title and shareUrl.
                    Map<String, String> map = (Map<String, String>) msg.obj;
                    shareUrl = map.get("url");
                    title = map.get("title");
                    text = map.get("text");
                    imageUrl = map.get("image");
                    shareWxUrl = map.get("wxurl");
                    // Already upper-cased by the bridge, so wx and Wx both match WX.
                    String shareTarget = map.get("shareTarget");// 分享的第三方

                    // WX downloads the image and shares it to a friend (type 2); CIRCLE shares it
                    // to the timeline (type 1).
                    if (shareTarget.equals("WX")) {
                        shareImageToWeChat(imageUrl, 2);
                        return;
                    }

                    if (shareTarget.equals("CIRCLE")) {
                        shareImageToWeChat(imageUrl, 1);
                        return;
                    }

                    // Any other target value returns without sharing anything.
                    return;
                default:
                    break;
            }
        }
    };

    /**
     * WebJsBridge注册类
     */
    private final class JsBridge {

        /**
         * Every bridge method first checks that the current page belongs to the app's site and
         * returns silently otherwise. Bridge methods run on a WebView thread, which is why the
         * work is handed to Handlers.
         */
        @JavascriptInterface//必要
        public void share(String title, String text, String image, String url) {
            // Without an articlemodel key, ShareHandler finds null and never switches to the
            // share-helper mode.
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            // what 1 makes ShareHandler pick the share route from the app configuration.
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        @JavascriptInterface
        public void share(String title, String text, String image, String url, String articlemodel) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", articlemodel);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        @JavascriptInterface
        public void share(String title, String text, String image, String url, String wxurl, String articlemodel) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", articlemodel);
            map.put("wxurl", wxurl);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        @JavascriptInterface
        public void shareImage(String title, String text, String image, String url, String wxurl, String articlemodel) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", articlemodel);
            map.put("wxurl", wxurl);

            // Both handlers run on the main looper; the toast message is queued first, so it is
            // handled before the share board opens.
            loadingHandler.sendMessage(loadingHandler.obtainMessage(1, new HashMap()));
            shareImageHandler.sendMessage(shareImageHandler.obtainMessage(1, map));
        }

        @JavascriptInterface
        public void shareImageWx(String imageUrl) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            loadingHandler.sendMessage(loadingHandler.obtainMessage(1, new HashMap()));
            // The task is run on a background thread by the application, and the result arrives at
            // fileShareHandler. Code 3 is the case there that sends the image to a WeChat friend
            // without text.
            app.runOnOtherThread(new ShareImageTask(fileShareHandler, app, imageUrl, 3));
        }

        //这部分接口设置是为了能够识别URL打开系统浏览器使用
        @JavascriptInterface
        public void toOpenBrowser(String url) {
            // The URL is given to whichever app handles ACTION_VIEW; this is started directly from
            // the bridge thread.
            if (!AppUrl.isAppPage(pageUrl)) return;

            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }

        @JavascriptInterface
        public void open(String url, String openType) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("url", url);
            map.put("openType", openType);
            // "1" opens the URL in OpenWebActivity through ShareHandler case 101; "2" downloads it
            // through openHandler. Any other value does nothing.
            if (openType.equals("1")) {// 打开新WebActivity
                shareHandler.sendMessage(shareHandler.obtainMessage(101, map));
            } else if (openType.equals("2")) {// 下载APK
                openHandler.sendMessage(openHandler.obtainMessage(102, map));
            }
        }

        @JavascriptInterface
        public void shareImageWXOrWEIXIN_CIRCLE(String title, String text, String image, String url, String wxurl, String articlemodel, String share_target) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", articlemodel);
            map.put("wxurl", wxurl);
            // Upper-casing makes the target check in shareTargetHandler case-insensitive.
            map.put("shareTarget", share_target.toUpperCase());// 转成大写

            // This goes to shareTargetHandler, not ShareHandler, so the configured share type is
            // ignored on this path.
            shareTargetHandler.sendMessage(shareTargetHandler.obtainMessage(1, map));
        }
    }

    /**
     * 分享handler
     */
    static class ShareHandler extends Handler {
        /**
         * Static class, so it holds only what the constructor passes in. For the board route it
         * writes the payload to FXFragment's static fields, where shareBoardListener reads it.
         */
        private MyApplication app;
        private Activity activity;
        private UMShareListener umShareListener;
        private ShareBoardlistener shareBoardListener;

        public ShareHandler(MyApplication app, Activity context, UMShareListener umShareListener, ShareBoardlistener shareBoardListener) {
            this.app = app;
            this.activity = context;
            this.umShareListener = umShareListener;
            this.shareBoardListener = shareBoardListener;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Map<String, String> map = (Map<String, String>) msg.obj;
                    String shareurl = map.get("url").toString();
                    // Decision trace: the configured type is used first. It becomes "3" when the
                    // article share mode is "2" and the page sent articlemodel "2". It is then
                    // blanked when no share domain is configured. For example, configured "1" with
                    // an empty share domain ends as "", which opens the four-platform board.
                    String share_type = app.getConfig().getShareType();

                    String articlemodel = map.get("articlemodel");
                    if ("2".equals(app.getConfig().getArticleShareMode()) && "2".equals(articlemodel)) {
                        share_type = "3";
                    }

                    if (CommonUtils.isEmpty(app.getShareConfig().getShareDomain()))
                        share_type = "";

                    if ("3".equals(share_type)) {//通过分享助手进行分享
                        Intent intent = new Intent(activity, ShareActivity.class);
                        intent.putExtra("url", map.get("url"));
                        intent.putExtra("image", map.get("image"));
                        intent.putExtra("text", map.get("text"));
                        intent.putExtra("title", map.get("title"));
                        intent.putExtra("wxurl", map.get("wxurl"));
                        intent.putExtra("sharewechat", map.get("sharewechat"));
                        try {
                            // Starting ShareActivity can throw; the catch then looks at the
                            // configured share-helper packages.
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            // A semicolon-separated package list. For example, "a.b;c.d" checks
                            // two packages, and each one that is installed gets a toast and its
                            // own uninstall screen.
                            String domainUrls = app.getConfig().getShareHelperPackages();
                            if (CommonUtils.isNotEmpty(domainUrls)) {
                                String[] domainUrlArray = domainUrls.split(";");
                                int i = 0;
                                for (String domainUrl : domainUrlArray) {
                                    try {
                                        // A failing check is only logged, so the remaining
                                        // packages are still examined.
                                        if (PackageChecker.isInstalled(app.getApplicationContext(), domainUrl)) {
                                            Intent uninstall_intent = new Intent();
                                            Uri packageURI = Uri.parse("package:" + domainUrl);
                                            uninstall_intent.setAction(Intent.ACTION_DELETE);
                                            uninstall_intent.setData(packageURI);
                                            Toast.makeText(activity, "分享助手失效，请卸载分享助手重新安装", Toast.LENGTH_SHORT).show();
                                            activity.startActivity(uninstall_intent);
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                    i++;
                                    if (i == domainUrlArray.length) {

                                    }
                                }
                            } else {
                                // Reached when no helper packages are configured.
                                Toast.makeText(activity, "分享失败，请安装分享助手", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if ("1".equals(share_type)) {//直接通过系统默认浏览器打开
                        // Type "1" opens the share URL in the default browser instead of sharing
                        // it.
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(shareurl));
                        activity.startActivity(intent);
                    } else {
                        // This image is attached only on the QQ/QZone board below; the
                        // four-platform board gets no image here and reads imageUrl from the
                        // static field.
                        UMImage image = new UMImage(activity, map.get("image").toString());
                        // Type "2" offers only QQ and QZone, with umShareListener reporting the
                        // result.
                        if ("2".equals(share_type)) {
                            new ShareAction(activity).setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE).
                                    withText(map.get("text").toString())
                                    .withTitle(map.get("title").toString())
                                    .withMedia(image)
                                    .setCallback(umShareListener)
                                    .withTargetUrl(shareurl).open();
                        } else {
                            // Stored statically because shareBoardListener, which runs when a
                            // platform is tapped, reads these fields rather than the map.
                            FXFragment.shareUrl = map.get("url");
                            FXFragment.title = map.get("title");
                            FXFragment.text = map.get("text");
                            FXFragment.imageUrl = map.get("image");
                            FXFragment.shareWxUrl = map.get("wxurl");

                            //使用友盟的分享面板
                            new ShareAction(activity).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                                    .setShareboardclickCallback(shareBoardListener)
                                    .withText(FXFragment.text)
                                    .withTitle(FXFragment.title)
                                    .withTargetUrl(FXFragment.shareUrl)
                                    .open();
                        }
                    }
                    break;
                // Sent by JsBridge.open with openType "1"; only the URL is passed on.
                case 101:
                    Map<String, String> openmap = (Map<String, String>) msg.obj;
                    Intent intent = new Intent(activity, OpenWebActivity.class);
                    intent.putExtra("url", openmap.get("url"));
                    activity.startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Needed because downloadApk is an instance method, which the static ShareHandler cannot
     * reach.
     */
    private Handler openHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    Map<String, String> openMap = (Map<String, String>) msg.obj;
                    String downloadUrl = openMap.get("url");
                    downloadApk(downloadUrl);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows a "please wait" toast while image data is being fetched; what values other than 1 are
     * ignored.
     */
    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://显示提示窗口
                    Toast.makeText(getActivity(), "数据获取中，请稍后...", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Handles shareImage messages. It stores the payload statically, then opens the board that
     * uses imageShareBoardListener.
     */
    private Handler shareImageHandler = new Handler() {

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
                    new ShareAction(getActivity()).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                            .setShareboardclickCallback(imageShareBoardListener)
                            .withText(text)
                            .withTitle(title)
                            .withTargetUrl(shareUrl)
                            .open();
                    break;
                default:
                    break;
            }
        }
    };

    //分享面板监听类
    private ShareBoardlistener shareBoardListener = new ShareBoardlistener() {
        // Reads the static payload that ShareHandler wrote just before opening this board.
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
            // WeChat friend gets text only (title followed by the share URL, with no separator);
            // the timeline gets the downloaded image; QQ and QZone go through Umeng with the
            // image.
            if (share_media == SHARE_MEDIA.WEIXIN) {
                //分享文字到微信
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                intent.setAction(Intent.ACTION_SEND);
                // Passes the request code 10001 to startActivityForResult; the result is not
                // handled in this class.
                intent.putExtra(Intent.EXTRA_TEXT, title + shareUrl);
                startActivityForResult(intent, 10001);

            } else if (share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
                //下载图片后分享到微信朋友圈
                shareImageToWeChat(imageUrl, 1);
            } else {
                // Umeng shares directly to the tapped platform, with no further board, and reports
                // through umShareListener.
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
     * Receives the result of ShareImageTask. It expects msg.obj to be a map whose filepath entry
     * names the saved image, and uses msg.what to choose the WeChat target.
     */
    private Handler fileShareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A missing filepath entry throws at toString before any intent is built.
            Map<String, String> file_map = (Map<String, String>) msg.obj;
            String file_path = file_map.get("filepath").toString();//要分享图片的指定路径

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(MyApplication.getAppContext(), "com.renterix.bz.fileprovider", new File(file_path));
            } else {
                uri = Uri.fromFile(new File(file_path));
            }
            switch (msg.what) {
                case 1://分享图片到微信朋友圈
                    Intent intent = new Intent();
                    ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The caption is the title followed by the share URL, sent under the extra key
                    // Kdescription.
                    intent.putExtra("Kdescription", title + shareUrl);
                    ArrayList<String> path = new ArrayList<String>();
                    path.add(uri.getPath());
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // FLAG_GRANT_READ_URI_PERMISSION lets WeChat read the content URI created
                    // above.
                    startActivityForResult(intent, 1000);
                    break;
                case 2://分享文字到微信
                    Intent intent1 = new Intent(Intent.ACTION_SEND);
                    intent1.setType("text/plain");
                    intent1.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                    intent1.setAction(Intent.ACTION_SEND);
                    intent1.putExtra(Intent.EXTRA_TEXT, title + shareUrl);
                    startActivityForResult(intent1, 10001);
                    break;
                case 3://分享图片到微信（不含文字）
                    // Case 3 is the one ShareImageTask is started with by shareImageWx; it sends
                    // the image alone, with no caption.
                    Intent intent2 = new Intent();
                    intent2.setType("image/*");
                    ComponentName comp2 = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                    intent2.setComponent(comp2);
                    intent2.setAction(Intent.ACTION_SEND);
                    intent2.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(intent2);
                    break;
                default:
                    break;
            }
        }
    };
    //image界面的分享面板
    private ShareBoardlistener imageShareBoardListener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
            // On the image board, both WeChat choices download the image first; type 2 sends it to
            // a friend and type 1 to the timeline.
            if (share_media == SHARE_MEDIA.WEIXIN) {
                shareImageToWeChat(imageUrl, 2);

            } else if (share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
                shareImageToWeChat(imageUrl, 1);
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


    //下载分享图片后分享到微信(1:朋友圈，其他:好友)
    private void shareImageToWeChat(String imageUrl, final int intentType) {
        // The imageUrl parameter hides the static field of the same name; callers pass the static
        // value.
        RequestParams request = new RequestParams(imageUrl);
        request.setConnectTimeout(10000);
        // Every call saves to the same fixed path, replacing the image from the previous share.
        request.setSaveFilePath(PathConfig.BASE_PATH + "ShareImage/abcd.jpg");
        x.http().get(request, new org.xutils.common.Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File o) {
                onDownloaded(o);
            }

            @Override
            public void onError(Throwable e, boolean isInterrupt) {
                LogUtils.d(TAG, "下载分享图片失败," + e.getMessage());
                // Any failure shows this toast, including network errors, not only storage
                // permission problems.
                AppUtils.showToast(MyApplication.getAppContext(), "分享图片获取失败!请在设置中打开读写SD卡权限");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {

            }

            // Called from onSuccess; builds the URI the same way as fileShareHandler before
            // sending the image.
            public void onDownloaded(File file) {
                LogUtils.d(TAG, "下载分享图片成功," + file.getAbsolutePath());
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(MyApplication.getAppContext(), "com.renterix.bz.fileprovider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                // 1 targets the timeline with a caption; every other value sends only the image to
                // a friend.
                if (intentType == 1) {
                    //分享图片到微信朋友圈
                    Intent intent = new Intent();
                    ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("Kdescription", title + shareUrl);
                    ArrayList<String> path = new ArrayList<String>();
                    path.add(uri.getPath());
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivityForResult(intent, 1000);
                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(intent);
                }
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Shared by ShareHandler and both board listeners; each outcome only shows a toast.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the session cookie set in initData; initData sets it again when the view is
        // recreated.
        CookieManager.getInstance().removeSessionCookie();

        // The manager is cleared in the same block because the two are created together in
        // initView; download callbacks check both for null.
        if (notificationBuilder != null) {
            notificationBuilder = null;
            notificationManager.cancel(1);
            notificationManager = null;
        }

        // Cancelling the download triggers onCancelled, which only logs; the partial file is left
        // to xUtils.
        if (downloadTask != null) {
            LogUtils.d(TAG, "onDestroy -- " + downloadTask.isCancelled());
            downloadTask.cancel();
            downloadTask = null;
        }
    }
}
