/*
 * Hosts a WebView that loads the address passed in the "url" intent extra, seeds a cookie carrying
 * the user's open id and app version, and exposes a JavaScript bridge named "mobile" to the page.
 * Each bridge method first checks the address recorded in onPageStarted against AppUrl.isAppPage
 * and returns at once for other pages. Most then post a map of strings to one of several Handlers,
 * so the work runs on the main thread. Those handlers open a Umeng share board, start
 * ShareActivity, launch other apps through explicit intents, or download an APK with its progress
 * shown in notification id 1. Share content passes through static fields: a handler writes them,
 * and a board listener, image download or file handler reads them later, so that order must hold.
 */
package com.renterix.bz.activity.web;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.NotificationCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renterix.bz.R;
import com.renterix.bz.base.BaseActivity;
import com.renterix.bz.base.MyApplication;
import com.renterix.bz.utils.AppUtils;
import com.renterix.bz.utils.ArtLinkOpener;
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
 * 文件描述：打开网页页面
 * 类名称：OpenWebActivity
 */
public class OpenWebActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = "OpenWebActivity";
    /**
     * Set once from the intent extra in initView and loaded once in initWebView; null or empty
     * leaves the page blank and shows a toast instead.
     */
    private String url = "";
    private WebView webView;
    private MyApplication application;
    private TextView titleView;
    private ImageView menuView;
    /**
     * Built in initWebView before the bridge is registered, because most bridge methods post to
     * it; it keeps a strong reference to this activity.
     */
    ShareHandler shareHandler;
    /**
     * Not reassigned anywhere in this class, so the download listener's check always passes and
     * every download goes to an external viewer; the open() bridge method has a parameter of the
     * same name that does not touch this field.
     */
    private String openType = "1";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * These static fields hold the current share payload for all instances; ShareHandler (what 1
     * and 4), shareBoardHandler and imageShareHandler write them, and the board listeners,
     * shareImageToWeChat and fileShareHandler read them when the user later picks a target.
     */
    static String shareUrl;
    static String title;
    static String text;
    static String imageUrl;
    static String wxUrl;
    /**
     * Holds the most recently opened ShareAction; each share replaces it, and onDestroy clears it.
     */
    private static ShareAction shareAction = null;
    private final int maxCount = 10;

    /**
     * Handle to the one APK download started last, kept so onDestroy can cancel it; a second
     * download overwrites it, so only the newest one is cancelled.
     */
    private org.xutils.common.Callback.Cancelable downloadTask = null;
    //当前页面地址，只有本站页面可以调用js接口
    private volatile String pageUrl;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_open_web;
    }

    @Override
    protected void initView() {
        // Views and the notification builder are set up here before initWebView, because the
        // WebView callbacks write to titleView and the download callbacks use the builder.
        application = MyApplication.getSingleton();
        url = getIntent().getStringExtra("url");
        //创建通知栏
        notificationManager = (NotificationManager) getSystemService
                (NOTIFICATION_SERVICE);
        // One builder is reused for every download update, always under notification id 1, so a
        // new download overwrites the previous one's notification.
        notificationBuilder = new NotificationCompat.
                Builder(this);
        notificationBuilder.setContentTitle("正在下载...").setSmallIcon(R.mipmap.app_logo);
        notificationBuilder.setAutoCancel(true);

        titleView = (TextView) findViewById(R.id.tv_tool_bar_title);
        menuView = (ImageView) findViewById(R.id.image_tool_bar_menu1);
        webView = (WebView) findViewById(R.id.web_open_browser);
        // The menu icon works as a back button; onClick walks the WebView history before finishing
        // the activity.
        menuView.setVisibility(View.VISIBLE);
        menuView.setOnClickListener(this);
        initWebView();
    }

    @Override
    protected void initData() {
    }

    /**
     * 初始化页面
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {

        // umShareListener and shareBoardListener are field initializers, so they are already
        // non-null when this runs during initView.
        this.shareHandler = new ShareHandler(application, this, this.umShareListener, this.shareBoardListener);
        WebSettings webSettings = webView.getSettings();
        // Any navigation that the WebView resolves to a file download is passed as an ACTION_VIEW
        // intent to another app rather than fetched here.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (url != null && openType.equals("1")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return;
                }

            }
        });
        // Mirrors each page's title into the toolbar; the alert override only defers to the
        // default behaviour.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleView.setText(title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = null;
                //http不拦截
                if (url.startsWith("http") || url.startsWith("https")) {
                    response = super.shouldInterceptRequest(view, url);
                    return response;
                }
                //判断是qq的url拦截
                if (url.indexOf(".qq.com") > -1) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return null;
                } else {
                    response = super.shouldInterceptRequest(view, url);
                    return response;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records every page start so the bridge methods can check which page is calling;
                // the field is volatile because those methods run on a WebView thread, not on this
                // one.
                pageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtils.d(TAG, "onPageFinished");
            }
        });
        // JavaScript must be on for the "mobile" bridge below to be callable.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        //设置编码格式
        webSettings.setDefaultTextEncodingName("utf-8");
        //自适应屏幕
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        //允许Js自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 不保存密码
        webSettings.setSavePassword(false);
        //设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);

        // The page calls these methods as window.mobile.<name>(...); only methods marked
        // @JavascriptInterface are reachable.
        webView.addJavascriptInterface(new JsBridge(), "mobile");
        String openId = "";
        // The first entry is used as the open id; when the lookup returns null or an empty array
        // the id stays "", giving for example "xz_bz_appkey=!android!1.2".
        String[] userInfo = CommonUtils.getOpenIds(MyApplication.getAppContext());
        if (userInfo != null && userInfo.length > 0) {
            LogUtils.d(TAG, "获取openid = " + userInfo[0]);
            openId = userInfo[0];
        }
        //同步Cookie到WebView
        CookieSyncManager.createInstance(MyApplication.getAppContext());
        CookieManager cookieManager = CookieManager.getInstance();
        //xz_bz_appkey的值为[openid!android!版本]
        String cookieStr = "xz_bz_appkey=" + openId + "!android!" + AppUtils.getVersionName() + "; domain=" + AppUrl.DOMAN;
        cookieManager.setCookie(AppUrl.DOMAN, cookieStr);
        // The cookie is set and synced before loadUrl so the first request to the domain already
        // carries it.
        CookieSyncManager.getInstance().sync();

        if (url != null && !"".equals(url)) {
            webView.loadUrl(url);
        } else {
            AppUtils.showToast(MyApplication.getAppContext(), "获取文章url失败");
        }
        LogUtils.d("TAG", "新闻阅读加载完成");
    }


    /**
     * 下载apk文件
     *
     * @param apkUrl 下载地址
     */
    protected void downloadApk(String apkUrl) {
        // Saves to PathConfig.BASE_PATH + "TGApk/tuigung" + a 14-digit yyyyMMddHHmmss stamp +
        // ".apk", so two downloads started within the same second target the same file. Progress,
        // success and failure all go to notification id 1.
        final RequestParams downloadRequest = new RequestParams(apkUrl);
        // Connect timeout is 10,000 ms (10 s).
        downloadRequest.setConnectTimeout(10000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String file_name = formatter.format(new Date());
        downloadRequest.setSaveFilePath(PathConfig.BASE_PATH + "TGApk/tuigung" + file_name + ".apk");
        // The returned Cancelable is kept so onDestroy can stop the transfer.
        downloadTask = x.http().get(downloadRequest, new org.xutils.common.Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File file) {
                AppUtils.showToast(MyApplication.getAppContext(), "下载成功");
                // onDestroy sets the builder and manager to null, so a callback that arrives after
                // that skips the notification and only shows the toast.
                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setContentText("下载成功!");
                    // Progress with max 0 removes the bar, leaving only the result text.
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(1,
                            notificationBuilder.build());
                }
                // The save path always ends in ".apk", so a successful download goes straight to
                // AppUtils.installApk.
                if (file.getName().endsWith(".apk")) {
                    AppUtils.showToast(MyApplication.getAppContext(), "开始安装apk...请稍等");
                    AppUtils.installApk(OpenWebActivity.this, file.getAbsolutePath(), false);
                }

            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                AppUtils.showToast(MyApplication.getAppContext(), "下载失败 " + throwable.getMessage());
                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setContentText("下载失败!");
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(1,
                            notificationBuilder.build());
                }
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {
                LogUtils.d(TAG, "主动取消.." + e.getMessage());
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {
                // Shows an empty 0-of-100 bar until the first onLoading update.
                AppUtils.showToast(MyApplication.getAppContext(), "开始后台下载...");
                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setProgress(100,
                            0, false);
                    notificationManager.notify(1,
                            notificationBuilder.build());
                }
            }

            @Override
            public void onLoading(long total, long current, boolean isProgress) {
                // Multiplying in long before dividing keeps precision: total 2,000,000 and current
                // 500,000 give 500,000 * 100 / 2,000,000 = 25. A total of 0 or less (unknown size)
                // shows 0 and avoids division by zero.
                int percent = total > 0 ? (int) (current * 100 / total) : 0;
                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setProgress(100, percent,
                            false);
                    notificationBuilder.setContentText(CommonUtils.formatFileSize(current) + "/"
                            + CommonUtils.formatFileSize(total));
                    notificationManager.notify(1,
                            notificationBuilder.build());
                }
            }
        });
    }

    /**
     * Downloads the image to ShareImage/<current millis>.jpg and sends it through an explicit
     * ACTION_SEND to the com.tencent.mm package. platout 1 targets the timeline screen, with title
     * + shareUrl from the static fields as text; any other value targets ShareImgUI with the image
     * only. The board listeners and imageShareHandler call it with 1 or 2.
     */
    private void shareImageToWeChat(String url, int platout) {
        final int markType = platout;
        final RequestParams downloadRequest = new RequestParams(url);
        downloadRequest.setConnectTimeout(10000);
        downloadRequest.setSaveFilePath(PathConfig.BASE_PATH + "ShareImage/" + System.currentTimeMillis() + ".jpg");
        x.http().get(downloadRequest, new org.xutils.common.Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File file) {
                LogUtils.d(TAG, "下载分享图片成功," + file.getAbsolutePath());
                Uri imageUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//适配安卓7.0
                    imageUri = FileProvider.getUriForFile(MyApplication.getAppContext(), "com.renterix.bz.fileprovider", file);
                } else {
                    imageUri = Uri.fromFile(file);//由文件得到uri
                }
                if (markType == 1) {
                /*分享到朋友圈*/
                    Intent shareIntent = new Intent();
                    ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    shareIntent.setComponent(comp);
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the content Uri.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    //要分享的文本内容
                    shareIntent.putExtra("Kdescription", OpenWebActivity.title + OpenWebActivity.shareUrl);
                    ArrayList<String> imagePathList = new ArrayList<>();
                    imagePathList.add(imageUri.getPath());
                    // 分享的图片
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    startActivityForResult(shareIntent, 1000);
                } else {
                /*分享到微信好友*/
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    startActivity(intent);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                LogUtils.d(TAG, "下载分享图片失败," + throwable.getMessage());
                // Download failures surface only as this toast; no share intent is sent.
                AppUtils.showToast(MyApplication.getAppContext(), "分享图片获取失败!请在设置中打开读写SD卡权限 " + throwable.getMessage());
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {
            }
        });

    }

    /**
     * Methods here are called from page JavaScript on a WebView thread; each one returns early
     * unless pageUrl is an app page. Most pass their work through Handlers to reach the main
     * thread, while a few start activities directly.
     */
    private final class JsBridge {

        @JavascriptInterface
        public void toOpenTaoBaoApp(String url) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            // A non-http value is treated as a text token: it is copied to the clipboard and
            // com.taobao.taobao is started through its launch intent. An http value is opened in
            // that package's DetailActivity. A null or empty url does nothing.
            if (url != null && !"".equals(url) && !url.startsWith("http")) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("text", url));
                if (AppUtils.isAppInstalled("com.taobao.taobao")) {
                    //处理自动复制淘口令唤醒淘宝APP
                    AppUtils.showToast(MyApplication.getAppContext(), "淘口令 已复制到剪切板 ->自动打开 淘宝app");
                    try {
                        PackageManager packageManager = OpenWebActivity.this.getPackageManager();
                        String tbPkgName = "com.taobao.taobao";
                        // Any exception from looking up or starting the launch intent lands in the
                        // catch below and shows a failure toast instead of crashing the bridge
                        // call.
                        Intent intents = packageManager.getLaunchIntentForPackage(tbPkgName);
                        startActivity(intents);
                    } catch (Exception e2) {
                        AppUtils.showToast(MyApplication.getAppContext(), "打开失败! 理由:没有安装淘宝app...");
                    }
                } else {
                    AppUtils.showToast(MyApplication.getAppContext(), "没有安装淘宝app...");
                    return;
                }
            } else if (url != null && !"".equals(url) && url.startsWith("http")) {
                if (AppUtils.isAppInstalled("com.taobao.taobao")) {
                    //处理打开网页URL的情况
                    try {
                        AppUtils.showToast(MyApplication.getAppContext(), "正在打开淘宝...请稍等");
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.setClassName("com.taobao.taobao", "com.taobao.tao.detail.activity.DetailActivity");
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Falls back to open(url, "1"), which checks pageUrl again and posts what
                        // 101 to shareHandler to open the url with ACTION_VIEW.
                        open(url, "1");
                    }
                } else {
                    open(url, "1");
                }
            }

        }

        /**
         * 分享
         */
        @JavascriptInterface
        public void share(String title, String text, String imageUrl, String link, String wxUrl, String articleModel) {
            // Posts what 1 to ShareHandler; the "articlemodel" entry can switch it to the
            // ShareActivity mode, and "wxurl" is stored for later use.
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", imageUrl);
            map.put("url", link);
            map.put("articlemodel", articleModel);
            map.put("wxurl", wxUrl);
            OpenWebActivity.this.shareHandler.sendMessage(OpenWebActivity.this.shareHandler.obtainMessage(1, map));
        }

        /**
         * 直接分享图片到微信好友或朋友圈
         *
         * @param sharetype WX为微信好友,CIRCLE为朋友圈
         */
        @JavascriptInterface
        public void shareImageWXOrWEIXIN_CIRCLE(String title, String text, String imageUrl, String link, String wxUrl, String articleModel, String sharetype) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", imageUrl);
            map.put("url", link);
            map.put("articlemodel", articleModel);
            map.put("wxurl", wxUrl);
            // Uppercasing lets "wx" or "Circle" match the "WX" and "CIRCLE" checks in
            // imageShareHandler; any other value is stored but leads to no share.
            sharetype = sharetype.toUpperCase();//转大写
            map.put("shareTarget", sharetype);
            OpenWebActivity.this.imageShareHandler.sendMessage(OpenWebActivity.this.imageShareHandler.obtainMessage(1, map));
        }

        /**
         * 分享图片到微信
         *
         * @param filePath 图片地址
         */
        @JavascriptInterface
        public void shareImageWx(String filePath) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            // Shows the waiting toast first, then runs ShareImageTask on another thread.
            // fileShareHandler expects a map with a "filepath" entry and acts on what 1, 2 or 3.
            OpenWebActivity.this.loadingHandler.sendMessage(OpenWebActivity.this.loadingHandler.obtainMessage(1, new HashMap<String, String>()));
            application.runOnOtherThread(new ShareImageTask(OpenWebActivity.this.fileShareHandler, application, filePath, 3));
        }

        /**
         * 发到朋友圈分享文章
         */
        @JavascriptInterface
        public void toShareArtToCircle(String title, String text, String image, String url, String wxUrl, String sharewechat) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            LogUtils.d(TAG, "toShareArtToCircle------");
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            map.put("sharewechat", sharewechat);
            map.put("wxurl", wxUrl);
            // Uses what 4, which shares the case 1 path in ShareHandler. This map has
            // "sharewechat" but no "articlemodel", so the articlemodel override to mode "3" never
            // applies here.
            OpenWebActivity.this.shareHandler.sendMessage(OpenWebActivity.this.shareHandler.obtainMessage(4, map));
        }

        /**
         * 转发文章
         */
        @JavascriptInterface
        public void startZQShareArtical() {
            if (!AppUrl.isAppPage(pageUrl)) return;
            LogUtils.d(TAG, "转发文章---------------------");
            ArtLinkOpener.getInstance().open(OpenWebActivity.this, "zq", 1);
        }

        /**
         * 选择平台分享
         */
        @JavascriptInterface
        public void share(String title, String text, String image, String url) {
            // The page picks among the three share overloads by argument count. This four-argument
            // form sends no "articlemodel" or "wxurl", so ShareHandler reads both as null.
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            OpenWebActivity.this.shareHandler.sendMessage(OpenWebActivity.this.shareHandler.obtainMessage(1, map));
        }

        /**
         * 选择平台分享
         */
        @JavascriptInterface
        public void shareImage(String title, String text, String image, String url, String wxurl, String articliemodel) {
            // Unlike share, this opens the board with defaultBoardListener through
            // shareBoardHandler. There, both WEIXIN targets send the downloaded image rather than
            // text.
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", articliemodel);
            map.put("wxurl", wxurl);
            OpenWebActivity.this.loadingHandler.sendMessage(OpenWebActivity.this.loadingHandler.obtainMessage(1, new HashMap<String, String>()));
            OpenWebActivity.this.shareBoardHandler.sendMessage(OpenWebActivity.this.shareBoardHandler.obtainMessage(1, map));
        }

        @JavascriptInterface
        public void share(String title, String text, String image, String url, String articliemodel) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", articliemodel);
            OpenWebActivity.this.shareHandler.sendMessage(OpenWebActivity.this.shareHandler.obtainMessage(1, map));
        }


        @JavascriptInterface
        public void toOpenBrowser(String url) {
            // Opens the url in whatever app handles ACTION_VIEW, started directly from the bridge
            // thread.
            if (!AppUrl.isAppPage(pageUrl)) return;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        /**
         * 打开连接
         *
         * @param fileUrl  下载文件url
         * @param openType 打开网页类型 1表示外部浏览器,2表示后台下载并提示安装
         */
        @JavascriptInterface
        public void open(String fileUrl, String openType) {
            // openType "1" posts what 101 to shareHandler (open in an external viewer); "2" posts
            // what 102 to openHandler (background APK download). Any other value is ignored.
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("url", fileUrl);
            map.put("openType", openType);
            if (openType.equals("1")) {//外部浏览器
                OpenWebActivity.this.shareHandler.sendMessage(OpenWebActivity.this.shareHandler.obtainMessage(101, map));
            } else if (openType.equals("2")) {//后台下载并提示安装
                OpenWebActivity.this.openHandler.sendMessage(OpenWebActivity.this.openHandler.obtainMessage(102, map));
            }
        }
    }

    /**
     * 文件描述：处理分享事件
     * 类名称：ShareHandler
     */
    static class ShareHandler extends Handler {

        private MyApplication application;
        private OpenWebActivity activity;
        private UMShareListener umShareListener;
        private ShareBoardlistener boardListener;

        /**
         * All four references are kept for the handler's lifetime; the two listeners are the
         * activity's own field instances.
         */
        public ShareHandler(MyApplication application, OpenWebActivity activity, UMShareListener umShareListener, ShareBoardlistener boardlistener) {
            this.application = application;
            this.activity = activity;
            this.umShareListener = umShareListener;
            this.boardListener = boardlistener;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                case 4://发到朋友圈分享文章
                    /**分享到任意平台方法一*/
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) msg.obj;
                    String url = map.get("url").toString();
                    // The share type from config picks the path. "3" opens ShareActivity, "1"
                    // opens the url with ACTION_VIEW, "2" opens a QQ/QZONE board, and anything
                    // else, including "", opens the four-platform board with shareBoardListener.
                    String shareModel = application.getConfig().getShareType();
                    String articlemodel = (String) map.get("articlemodel");//文章来源
                    String apkSupport = application.getConfig().getArticleShareMode();
                    //文章模式为本地阅读时，应用版本为无浏览器时使用快捷模式
                    if ("2".equals(apkSupport) && "2".equals(articlemodel)) {
                        shareModel = "3";
                    }
                    //判断应用是否支持文章分享,不支持则返回为""
                    if (CommonUtils.isEmpty(application.getShareConfig().getShareDomain())) {
                        shareModel = "";
                    }
                    LogUtils.d("OpenWebActivity", "shareCode = " + shareModel);
                    if ("3".equals(shareModel)) {//快捷分享
                        Intent intent = new Intent(activity, ShareActivity.class);
                        intent.putExtra("url", (String) map.get("url"));
                        intent.putExtra("image", (String) map.get("image"));
                        intent.putExtra("text", (String) map.get("text"));
                        intent.putExtra("title", (String) map.get("title"));
                        intent.putExtra("wxurl", (String) map.get("wxurl"));
                        intent.putExtra("sharewechat", (String) map.get("sharewechat"));
                        // If ShareActivity cannot start, each ';'-separated package in
                        // getShareHelperPackages is checked. Each installed one gets a toast and
                        // an ACTION_DELETE prompt for "package:<name>". With "a.b;c.d" and only
                        // c.d installed, one uninstall prompt appears. An empty list only shows a
                        // toast.
                        try {
                            activity.startActivity(intent);//跳到分享界面去处理

                        } catch (Exception e) {
                            LogUtils.d("OpenWebActivity", "error = " + e.getMessage());
                            //分享失败处理分享助手的情况
                            String handlePkgs = application.getConfig().getShareHelperPackages();
                            if (CommonUtils.isNotEmpty(handlePkgs)) {
                                int i = 0;
                                for (String handePkg : handlePkgs.split(";")) {

                                    try {
                                        //已安装分享助手则提示卸载重装
                                        if (PackageChecker.isInstalled(application.getApplicationContext(), handePkg)) {
                                            Intent tmpIntent = new Intent();
                                            Uri packageURI = Uri.parse("package:" + handePkg);
                                            tmpIntent.setAction(Intent.ACTION_DELETE);
                                            tmpIntent.setData(packageURI);
                                            Toast.makeText(activity, "分享助手失效，请卸载分享助手重新安装", Toast.LENGTH_SHORT).show();
                                            activity.startActivity(tmpIntent);
                                        }
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                    i++;
                                    if (i == handlePkgs.split(";").length) {
                                    }
                                }
                            } else {
                                Toast.makeText(activity, "分享失败，请安装分享助手", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else if ("1".equals(shareModel)) {//默认浏览器打开
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        activity.startActivity(intent);
                    } else {
                        final UMImage umImage = new UMImage(activity, map.get("image").toString());
                        //只分享qq平台和qq空间
                        if ("2".equals(shareModel)) {
                            shareAction = new ShareAction(activity);
                            shareAction.setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                                    .withText(map.get("text").toString())
                                    .withTitle(map.get("title").toString())
                                    .withMedia(umImage)
                                    .setCallback(this.umShareListener)
                                    .withTargetUrl(url).open();
                            return;
                        }
                        /**不跳转 应用内部分享*/
                        OpenWebActivity.shareUrl = (String) map.get("url");
                        OpenWebActivity.title = (String) map.get("title");
                        OpenWebActivity.text = (String) map.get("text");
                        OpenWebActivity.imageUrl = (String) map.get("image");
                        OpenWebActivity.wxUrl = (String) map.get("wxurl");
                        shareAction = new ShareAction(activity);
                        shareAction.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                                .setShareboardclickCallback(this.boardListener)
                                .withText(OpenWebActivity.text)
                                .withTitle(OpenWebActivity.title)
                                .withTargetUrl(OpenWebActivity.shareUrl)
                                .open();
                    }
                    break;
                // Reached from open(url, "1"); only the "url" entry of the map is read.
                case 101://打开url连接
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse((String) ((Map<String, Object>) msg.obj).get("url"));
                    intent.setData(content_url);
                    activity.startActivity(intent);
                    break;
            }
        }
    }

    ;
    /**
     * Created with the no-argument constructor while the activity is being built, so it binds to
     * the main looper. downloadApk therefore starts from the main thread for what 102.
     */
    private Handler openHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    @SuppressWarnings("unchecked")
                    String fileUrl = (String) ((Map<String, Object>) msg.obj).get("url");
                    downloadApk(fileUrl);
                    break;
            }
        }
    };


    /**
     * 国内分享,打开功能框选择内容框
     */

    private ShareBoardlistener shareBoardListener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA shareMedia) {
            // WEIXIN sends title + shareUrl as plain text to ShareImgUI in com.tencent.mm with
            // request code 10001. WEIXIN_CIRCLE downloads imageUrl and posts it to the timeline
            // (mode 1). Both first check that com.tencent.mm is installed. Any other platform (QQ
            // or QZONE) is shared through Umeng with the stored text, title, image and url.
            if (shareMedia == SHARE_MEDIA.WEIXIN) {
                //分享文本消息到微信好友
                boolean isZh = AppUtils.isAppInstalled("com.tencent.mm");
                if (isZh) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");//分享普通文本类型
                    intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, title + shareUrl);
                    startActivityForResult(intent, 10001);
                    return;
                } else {
                    AppUtils.showToast(MyApplication.getAppContext(), "请先安装微信客户端");
                    return;
                }
            } else if (shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE) {
                //分享到微信朋友圈
                boolean isZh = AppUtils.isAppInstalled("com.tencent.mm");
                if (isZh) {
                    //下载图片后分享到微信朋友圈
                    shareImageToWeChat(imageUrl, 1);
                } else {
                    AppUtils.showToast(MyApplication.getAppContext(), "请先安装微信客户端");
                }
            } else {
                //qq  qq空间
                final UMImage umImage = new UMImage(OpenWebActivity.this, imageUrl);
                shareAction = new ShareAction(OpenWebActivity.this);
                shareAction.setPlatform(shareMedia)
                        .withText(text)
                        .withTitle(title)
                        .setCallback(umShareListener)
                        .withMedia(umImage)
                        .withTargetUrl(shareUrl)
                        .share();

            }

        }
    };

    private ShareBoardlistener defaultBoardListener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA shareMedia) {
            // Compared with shareBoardListener, the WEIXIN target here sends the downloaded image
            // (mode 2) rather than plain text; other platforms share through Umeng.
            if (shareMedia == SHARE_MEDIA.WEIXIN) {
                //分享图片到微信好友
                shareImageToWeChat(imageUrl, 2);
            } else if (shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE) {
                //分享图片到微信朋友圈

                shareImageToWeChat(imageUrl, 1);
            } else {
                //qq  qq空间
                final UMImage umImage = new UMImage(OpenWebActivity.this, imageUrl);
                new ShareAction(OpenWebActivity.this).setPlatform(shareMedia)
                        .withText(text)
                        .withTitle(title)
                        .setCallback(umShareListener)
                        .withMedia(umImage)
                        .withTargetUrl(shareUrl)
                        .share();
            }
        }
    };

    private Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what 1 is handled, showing a "please wait" toast; bridge methods post it before
            // slower work begins.
            switch (msg.what) {
                case 1:
                    Toast.makeText(OpenWebActivity.this, "数据获取中，请稍后...", Toast.LENGTH_SHORT).show();
                    break;

            }
            ;
        }
    };

    private Handler shareBoardHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    /**分享到任意平台方法一*/
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) msg.obj;
                    // Stores the payload in the static fields before opening the board, since
                    // defaultBoardListener reads them only after the user taps a platform.
                    shareUrl = (String) map.get("url");
                    title = (String) map.get("title");
                    text = (String) map.get("text");
                    imageUrl = (String) map.get("image");
                    wxUrl = (String) map.get("wxurl");
                    shareAction = new ShareAction(OpenWebActivity.this);
                    shareAction.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                            .setShareboardclickCallback(defaultBoardListener)
                            .withText(text)
                            .withTitle(title)
                            .withTargetUrl(shareUrl)
                            .open();
                    break;

            }
            ;
        }
    };

    private Handler imageShareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) msg.obj;
                    shareUrl = (String) map.get("url");
                    title = (String) map.get("title");
                    text = (String) map.get("text");
                    imageUrl = (String) map.get("image");
                    wxUrl = (String) map.get("wxurl");
                    // "WX" sends the image to a chat (mode 2) and "CIRCLE" to the timeline (mode
                    // 1); other values store the payload but send nothing.
                    String type = (String) map.get("shareTarget");

                    if (type.equals("WX")) {
                        //分享到微信
                        shareImageToWeChat(imageUrl, 2);
                    } else if (type.equals("CIRCLE")) {
                        //分享到朋友圈
                        shareImageToWeChat(imageUrl, 1);
                    }
                    break;
            }
        }
    };

    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            LogUtils.i("plat", "platform" + platform);

            Toast.makeText(MyApplication.getAppContext(), "分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(MyApplication.getAppContext(), "分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(MyApplication.getAppContext(), "分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    private Handler fileShareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The map must hold a "filepath" entry, which is turned into a Uri before the switch
            // so every case can use it.
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) msg.obj;
            String filepath = map.get("filepath").toString();
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//适配安卓7.0
                imageUri = FileProvider.getUriForFile(MyApplication.getAppContext(), "com.renterix.bz.fileprovider", new File(filepath));
            } else {
                imageUri = Uri.fromFile(new File(filepath));//由文件得到uri
            }
            switch (msg.what) {
                // Sends the file to the timeline screen, with title + shareUrl from the static
                // fields as text and request code 1000.
                case 1://分享到朋友圈
                    boolean isZh = AppUtils.isAppInstalled("com.tencent.mm");
                    if (isZh) {
                        Intent shareIntent = new Intent();
                        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                        shareIntent.setComponent(comp);
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        //要分享的文本内容
                        shareIntent.putExtra("Kdescription", title + shareUrl);
                        ArrayList<String> imagePathList = new ArrayList<>();
                        imagePathList.add(imageUri.getPath());
                        // 分享的图片
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        startActivityForResult(shareIntent, 1000);
                    } else {
                        AppUtils.showToast(MyApplication.getAppContext(), "请先安装微信客户端");
                    }
                    break;
                case 2://微信分享Web
                    // Sends only title + shareUrl as plain text with request code 10001; the file
                    // Uri built above is not attached in this case.
                    boolean isZh2 = AppUtils.isAppInstalled("com.tencent.mm");
                    if (isZh2) {
                        //分享文本消息到微信好友
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");//分享普通文本类型
                        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, title + shareUrl);
                        startActivityForResult(intent, 10001);
                    } else {
                        AppUtils.showToast(MyApplication.getAppContext(), "请先安装微信客户端");
                    }
                    break;
                case 3://微信分享图片
                    // Sends the file image alone to ShareImgUI in com.tencent.mm.
                    boolean isZh3 = AppUtils.isAppInstalled("com.tencent.mm");
                    if (isZh3) {
                        final Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        OpenWebActivity.this.startActivity(intent);
                    } else {
                        AppUtils.showToast(MyApplication.getAppContext(), "请先安装微信客户端");
                    }
                    break;

            }


        }
    };

    @Override
    public void onClick(View view) {
        // The toolbar menu icon mirrors the back key: it steps back in WebView history while there
        // is any, otherwise finishes the activity.
        switch (view.getId()) {
            case R.id.image_tool_bar_menu1:
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key first walks the WebView history, so the activity closes only from the first
        // page loaded.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The static shareAction is cleared because it outlives this instance.
        super.onDestroy();
        if (shareAction != null) {
            shareAction = null;
        }
        if (notificationBuilder != null) {
            //关闭通知栏更新
            notificationBuilder = null;
            // Removes notification id 1 so a progress bar does not stay behind. Setting the
            // builder and manager to null makes any late download callback skip its notification
            // update.
            notificationManager.cancel(1);
            notificationManager = null;
        }
        if (downloadTask != null) {
            LogUtils.d(TAG, "onDestroy -- " + downloadTask.isCancelled());
            // Stops any transfer still running so its callbacks do not reach this destroyed
            // activity; the handle is then dropped.
            downloadTask.cancel();
            downloadTask = null;
        }


    }
}
