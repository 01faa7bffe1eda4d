/*
 * Shows a web page named by the launching intent in a WebView with pull-to-refresh, a progress bar
 * and an error panel, and exposes a JavaScript object called "mobile" to that page. Every bridge
 * method first checks that the current page URL passes AppUrl.isAppPage. Bridge calls arrive on a
 * WebView background thread, so each one packs its arguments into a String map and posts it to a
 * Handler; on the main thread the Handler picks a share route, opens another activity, starts an
 * APK download or shows a toast. Share title, text, URL and image live in static fields written by
 * the handlers and read later by the share-board listeners and image-share callbacks, so a board
 * click uses whatever the last handled message stored. Downloads go through xUtils' x.http() into
 * files under PathConfig.BASE_PATH; APK progress appears in notification 1, which onDestroy
 * cancels along with the running download.
 */
package com.renterix.bz.activity.lunboad;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.liaoinstan.springview.widget.SpringView;
import com.renterix.bz.R;
import com.renterix.bz.activity.web.OpenWebActivity;
import com.renterix.bz.base.BaseActivity;
import com.renterix.bz.base.MyApplication;
import com.renterix.bz.net.AppUrl;
import com.renterix.bz.utils.CommonUtils;
import com.renterix.bz.utils.AppUtils;
import com.renterix.bz.utils.LogUtils;
import com.renterix.bz.utils.PathConfig;
import com.renterix.bz.share.ShareActivity;
import com.renterix.bz.share.PackageChecker;
import com.renterix.bz.share.ShareImageTask;
import com.renterix.bz.widget.ActionPopupWindow;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Activity whose layout comes from getLayoutView and which is also the click listener for the
 * toolbar menu icon; tapping that icon finishes the activity.
 */
public class LunBoAdActivity extends BaseActivity implements OnClickListener {
    private final String TAG = "LunBoAdActivity";
    private MyApplication application = null;
    private NotificationManager notificationManager;
    /**
     * One builder is reused for every APK download update. initView creates it and onDestroy sets
     * it to null, so download callbacks check for null because they can still fire after the
     * activity is gone.
     */
    private NotificationCompat.Builder notificationBuilder;
    private WebView webView;
    /**
     * Overwritten on every long press with the hit-test extra, even when the press was not on an
     * image. The save menu reads it only when its item is tapped, so it saves whatever the latest
     * long press stored.
     */
    private String longClickImageUrl = "";                  //长按图片保存地址
    /**
     * Holds only the most recent APK download; starting another replaces the reference, so
     * onDestroy can cancel only that latest task.
     */
    private Callback.Cancelable downloadTask = null;   //下载任务
    private ProgressBar progressBar;
    private SpringView springView;
    private LinearLayout errorLayout;
    //当前页面地址，只有本站页面可以调用js接口
    private volatile String pageUrl;

    //==========================================分享=============================================
    static String shareUrl;
    /**
     * These statics hold the last share data. The handlers write them on the main thread and the
     * board listeners and shareImageToWeChat read them later. Because they are static, every
     * instance of this activity sees the same values.
     */
    static String title;
    static String text;
    static String imageUrl;
    static String shareWxUrl;
    static String defaultText = "";
    /**
     * Built in initData with this activity's listeners. JsBridge posts share requests to it as
     * what 1 and "open in app" requests as what 101.
     */
    ShareHandler shareHandler;
    /**
     * Handles requests from shareImageWXOrWEIXIN_CIRCLE. It stores the share fields in the statics
     * first, then downloads the image and sends it. "WX" sends it as a chat image (type 2) and
     * "CIRCLE" sends it to the timeline (type 1); any other target only stores the fields.
     * Example: the page passes "circle", the bridge upper-cases it to "CIRCLE", and this calls
     * shareImageToWeChat(image, 1).
     */
    private Handler shareTargetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Map<String, String> shareModel = (Map<String, String>) msg.obj;
                    shareUrl = shareModel.get("url");
                    title = shareModel.get("title");
                    text = shareModel.get("text");
                    imageUrl = shareModel.get("image");
                    shareWxUrl = shareModel.get("wxurl");
                    String shareTarget = shareModel.get("shareTarget");
                    if (shareTarget.equals("WX")) {
                        shareImageToWeChat(imageUrl, 2);
                    } else if (shareTarget.equals("CIRCLE")) {
                        shareImageToWeChat(imageUrl, 1);
                    }

                    break;
            }
        }
    };

    /**
     * Static nested handler that reaches the activity, application and listeners through fields
     * passed in its constructor rather than through an outer-class reference. It turns what 1 into
     * one of four share routes and what 101 into an OpenWebActivity launch.
     */
    static class ShareHandler extends Handler {
        private MyApplication application;
        private LunBoAdActivity activity;
        private UMShareListener umShareListener;
        private ShareBoardlistener boardListener;

        public ShareHandler(MyApplication application,
                            LunBoAdActivity activity,
                            UMShareListener umShareListener,
                            ShareBoardlistener boardListener) {

            this.application = application;
            this.activity = activity;
            this.umShareListener = umShareListener;
            this.boardListener = boardListener;
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Map<String, String> shareModel = (Map<String, String>) msg.obj;
                    // The route starts from the configured share type. An article share mode of
                    // "2" combined with articlemodel "2" forces "3". An empty share domain then
                    // clears the type to "", which overrides both. Example: config "1", mode "2",
                    // articlemodel "2" gives "3"; if the share domain is also empty, the result is
                    // "" and the message falls to the last branch.
                    String shareType = application.getConfig().getShareType();
                    String url = shareModel.get("url").toString();
                    String articlemodel = shareModel.get("articlemodel");

                    if ("2".equals(application.getConfig().getArticleShareMode())
                            && "2".equals(articlemodel)) {
                        shareType = "3";
                    }
                    if (CommonUtils.isEmpty(application.getShareConfig().getShareDomain())) {
                        shareType = "";
                    }

                    // Type "3" hands every field to ShareActivity as intent extras. If starting it
                    // throws, the fallback below runs instead.
                    if ("3".equals(shareType)) {
                        Intent intent = new Intent(activity, ShareActivity.class);
                        intent.putExtra("url", shareModel.get("url"));
                        intent.putExtra("image", shareModel.get("image"));
                        intent.putExtra("text", shareModel.get("text"));
                        intent.putExtra("title", shareModel.get("title"));
                        intent.putExtra("wxurl", shareModel.get("wxurl"));
                        intent.putExtra("sharewechat", shareModel.get("sharewechat"));
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            // The fallback reads helper package names separated by ";". For each
                            // installed package it shows a toast and opens the system uninstall
                            // screen for it. An error on one package is printed and the loop moves
                            // on to the next, and an empty setting only shows the "install the
                            // helper" toast.
                            String shareHelper = application.getConfig().getShareHelperPackages();
                            if (CommonUtils.isNotEmpty(shareHelper)) {
                                int k = 0;
                                for (String s : shareHelper.split(";")) {
                                    try {
                                        boolean isHasInstall = PackageChecker.isInstalled(application
                                                .getApplicationContext(), s);
                                        if (isHasInstall) {
                                            Intent deleteIntent = new Intent();
                                            Uri packageURI = Uri.parse("package:" + s);
                                            deleteIntent.setAction(Intent.ACTION_DELETE);
                                            deleteIntent.setData(packageURI);
                                            Toast.makeText(activity, "分享助手失效，请卸载分享助手重新安装", Toast.LENGTH_SHORT).show();
                                            activity.startActivity(deleteIntent);
                                        }
                                    } catch (Exception el) {
                                        el.printStackTrace();
                                    }
                                    k++;
                                    if (k == shareHelper.split(";").length) {
                                    }
                                }
                            } else {
                                Toast.makeText(activity, "分享失败，请安装分享助手", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if ("1".equals(shareType)) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        activity.startActivity(intent);
                    } else {

                        UMImage image = new UMImage(activity, shareModel.get("image").toString());
                        // Type "2" opens a QQ and QZONE board that shares directly through Umeng,
                        // with umShareListener reporting the result. Any other type, including "",
                        // opens a four-platform board whose clicks go to boardListener.
                        if ("2".equals(shareType)) {
                            ShareAction shareAction = new ShareAction(activity) //传入activity
                                    .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                                    .withText(shareModel.get("text").toString())
                                    .withTitle(shareModel.get("title").toString())
                                    .withMedia(image)
                                    .setCallback(umShareListener)
                                    .withTargetUrl(url);
                            shareAction.open();
                        } else {

                            // Stored in the statics because boardListener reads them after the
                            // user picks a platform; the message map is not available by then.
                            shareUrl = shareModel.get("url");
                            title = shareModel.get("title");
                            text = shareModel.get("text");
                            imageUrl = shareModel.get("image");
                            shareWxUrl = shareModel.get("wxurl");

                            ShareAction shareAction = new ShareAction(activity) //传入activity
                                    .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                                    .setShareboardclickCallback(boardListener)
                                    .withText(text)
                                    .withTitle(title)
                                    .withTargetUrl(shareUrl);
                            shareAction.open();
                        }
                    }
                    break;
                // Comes from JsBridge.open with openType "1": the URL opens inside OpenWebActivity
                // instead of this WebView.
                case 101:
                    Map<String, String> openModel = (Map<String, String>) msg.obj;
                    Intent intent = new Intent(activity, OpenWebActivity.class);
                    intent.putExtra("url", openModel.get("url"));
                    activity.startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Comes from JsBridge.open with openType "2". Posting here moves the download start from the
     * bridge thread to the main thread.
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    Map<String, String> openModel = (Map<String, String>) msg.obj;
                    String url = openModel.get("url");
                    downloadApk(url);
                    break;
            }
        }
    };
    /**
     * Shows a "please wait" toast with the application context. It is posted just before the
     * image-share flows, which have to fetch an image first.
     */
    private Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(MyApplication.getAppContext(), "数据获取中，请稍后...",
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Comes from JsBridge.shareImage. It stores the same fields as ShareHandler's last branch, but
     * board clicks go to simpleShareBoardListener, so choosing WEIXIN sends the downloaded image
     * rather than text.
     */
    private Handler shareBoardHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Map<String, String> shareModel = (Map<String, String>) msg.obj;
                    shareUrl = shareModel.get("url");
                    title = shareModel.get("title");
                    text = shareModel.get("text");
                    imageUrl = shareModel.get("image");
                    shareWxUrl = shareModel.get("wxurl");

                    ShareAction shareAction = new ShareAction(LunBoAdActivity.this) //传入activity
                            .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                            .setShareboardclickCallback(simpleShareBoardListener)
                            .withText(text)
                            .withTitle(title)
                            .withTargetUrl(shareUrl);
                    shareAction.open();

                    break;
            }
        }

        ;
    };


    /**
     * Board listener used by ShareHandler. WEIXIN sends plain text (title followed by shareUrl)
     * straight to the com.tencent.mm ShareImgUI component with request code 10001. WEIXIN_CIRCLE
     * downloads the image first. Every other platform shares through Umeng with image, text, title
     * and target URL.
     */
    private ShareBoardlistener shareBoardListener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA shareMedia) {
            if (shareMedia == SHARE_MEDIA.WEIXIN) {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                intent.setComponent(comp);
                intent.setAction("android.intent.action.SEND");
                intent.putExtra(Intent.EXTRA_TEXT, title + shareUrl);
                startActivityForResult(intent, 10001);
            } else if (shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE) {
                //下载图片后分享到微信朋友圈
                shareImageToWeChat(imageUrl, 1);
            } else {
                UMImage image = new UMImage(LunBoAdActivity.this, imageUrl);
                new ShareAction(LunBoAdActivity.this)
                        .setPlatform(shareMedia)
                        .withText(text)
                        .withTitle(title)
                        .setCallback(umShareListener)
                        .withMedia(image)
                        .withTargetUrl(shareUrl)
                        .share();
            }
        }
    };
    private Handler fileShareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String filePath = ((Map<String, String>) msg.obj).get("filepath").toString();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(MyApplication.getAppContext(),
                        "com.renterix.bz.fileprovider", new File(filePath));
            } else {
                uri = Uri.fromFile(new File(filePath));
            }
            switch (msg.what) {
                case 1: {
                    //分享到朋友圈
                    Intent intent = new Intent();
                    ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    // Read permission lets the receiving app open the content URI; NEW_TASK starts
                    // it in its own task.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // "Kdescription" carries the timeline caption, built from the static title and
                    // shareUrl.
                    intent.putExtra("Kdescription", title + shareUrl);
                    ArrayList<String> al = new ArrayList<String>();
                    al.add(uri.getPath());
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivityForResult(intent, 1000);
                    break;
                }
                case 2: {
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                    intent.setComponent(comp);
                    intent.setAction("android.intent.action.SEND");
                    intent.putExtra(Intent.EXTRA_TEXT, title + shareUrl);
                    startActivityForResult(intent, 10001);
                    break;
                }
                case 3: {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(intent);
                    break;
                }
            }
        }
    };
    /**
     * Board listener used by shareBoardHandler. Both WEIXIN targets download the image first: type
     * 2 sends it to a chat and type 1 posts it to the timeline. Other platforms share through
     * Umeng as in shareBoardListener.
     */
    private ShareBoardlistener simpleShareBoardListener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA shareMedia) {
            if (shareMedia == SHARE_MEDIA.WEIXIN) {
                shareImageToWeChat(imageUrl, 2);
            } else if (shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE) {
                shareImageToWeChat(imageUrl, 1);
            } else {
                UMImage image = new UMImage(LunBoAdActivity.this, imageUrl);
                new ShareAction(LunBoAdActivity.this)
                        .setPlatform(shareMedia)
                        .withText(text)
                        .withTitle(title)
                        .setCallback(umShareListener)
                        .withMedia(image)
                        .withTargetUrl(shareUrl)
                        .share();
            }
        }
    };
    //友盟分享结果监听
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            Toast.makeText(LunBoAdActivity.this, "分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(LunBoAdActivity.this, "分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(LunBoAdActivity.this, "分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    //加载web网页
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebPage(String url) {
        // Any file download the page triggers goes through downloadApk, so it is saved under an
        // .apk file name whatever its mimetype.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                downloadApk(url);
            }
        });
        //设置Web视图
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Values below 100 move the bar and 100 hides it. Pull-to-refresh makes the bar
                // visible again before reloading.
                if (progress != 100) {
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recorded at each page start and checked by every bridge method. Bridge methods
                // read it on another thread, which is why the field is volatile.
                pageUrl = url;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the main document swaps in the error panel; failed images,
                // scripts and other subresources are ignored.
                if (!request.isForMainFrame()) return;
                springView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (springView != null) {
                    // Ends the refresh animation, whether the load came from a pull or from the
                    // error panel's callFresh.
                    springView.onFinishFreshAndLoad();
                }
            }
        });
        //设置WebView属性
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page to reach the "mobile" bridge at all.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        settings.setDefaultTextEncodingName("utf-8");//设置文本编码
        settings.setUseWideViewPort(true);//将图片调整到适合webView的大小
        settings.setLoadWithOverviewMode(true);//自适应屏幕
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSavePassword(false);//不保存密码
        enablePageCache(settings);//开启页面缓存
        // LOAD_NO_CACHE makes every load, refreshes included, fetch from the network instead of
        // the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存

        // Page script calls these methods through the name "mobile", for example
        // mobile.share(...). It is registered before loadUrl so the first page can already see it.
        webView.addJavascriptInterface(new JsBridge(), "mobile");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    //通过反射开启旧版WebView的页面缓存
    protected void enablePageCache(WebSettings settings) {
        try {
            // This class exists only in older WebView builds. Elsewhere the ClassNotFoundException
            // is caught and printed, and the method does nothing. When it is found, the page cache
            // is set to 5 pages.
            Class<?> webSettingsClass = Class.forName("android.webkit.WebSettingsClassic");
            Method method_setPageCacheCapacity;
            method_setPageCacheCapacity = webSettingsClass.getMethod("setPageCacheCapacity", new Class<?>[]{Integer.TYPE});
            method_setPageCacheCapacity.invoke(settings, new Object[]{5});
        } catch (ClassNotFoundException e) {
            System.out.println("No such class: " + e);
        } catch (Exception e) {
            Log.e("ERROR:", e.getMessage());
        }
    }

    //==================================================================================================
    @Override
    protected int getLayoutView() {
        return R.layout.activity_lun_bo_ad;
    }

    @Override
    protected void initView() {
        // Stored here because initData passes this field to ShareHandler, so initData depends on
        // initView having run first.
        application = MyApplication.getSingleton();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle("正在下载...")
                .setSmallIcon(R.mipmap.app_logo);
        // Auto-cancel removes the download notification when the user taps it.
        notificationBuilder.setAutoCancel(true);

        errorLayout = (LinearLayout) findViewById(R.id.ll_load_error_layout);
        progressBar = (ProgressBar) findViewById(R.id.pb_load_progress);
        webView = (WebView) findViewById(R.id.web_lun_bo_ad);
        springView = (SpringView) findViewById(R.id.lunbo_springview);
        ImageView imageView = (ImageView) findViewById(R.id.image_tool_bar_menu1);
        TextView textView = (TextView) findViewById(R.id.tv_tool_bar_title);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(this);

        // Tapping the error panel brings back the refreshable WebView and calls callFresh, which
        // leads to onRefresh reloading loadUrl.
        errorLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                springView.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                if (springView != null) {
                    springView.callFresh();
                }
            }
        });

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        final String loadUrl = intent.getStringExtra("loadUrl");//loadUrl可能为null
        LogUtils.d(TAG, "loadUrl = " + loadUrl);
        // Both extras are required. If either is missing, loadWebPage never runs, so no clients,
        // settings or bridge are installed on the WebView.
        if (title != null && loadUrl != null) {
            textView.setText(title);
            loadWebPage(loadUrl);
        }

        
        springView.setType(SpringView.Type.FOLLOW);
        springView.setGive(SpringView.Give.TOP);
        springView.setHeader(new com.liaoinstan.springview.container.DefaultHeader(this));
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {//下拉刷新
                // A refresh reloads the URL the activity was opened with, not the page currently
                // shown. clearHistory is posted a second later, after the reload has begun, so
                // back navigation no longer returns to pages visited before the refresh.
                if (loadUrl != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    webView.loadUrl(loadUrl);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.clearHistory();
                    }
                },1000);
                }
            }

            @Override
            public void onLoadmore() {

            }
        });

        // The hit test decides what was pressed; for IMAGE_TYPE its extra is the image URL.
        // Returning true consumes every long press, so the WebView's own long-press handling never
        // runs, even off images.
        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                WebView.HitTestResult result = ((WebView) view).getHitTestResult();

                int webViewType = result.getType();

                longClickImageUrl = result.getExtra();//longClickImageUrl保存了图片的绝对地址

                LogUtils.d(TAG, "saveWebImagePath = " + longClickImageUrl);
                if (webViewType == WebView.HitTestResult.IMAGE_TYPE) {
                    showSaveImageMenu(view);
                }

                return true;
            }
        });
    }

    //==========================================长按显示图片保存提示==========================================
    private void showSaveImageMenu(View view) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The popup spans the full screen width and is 40dp tall, converted to pixels, and it is
        // shown pinned to the bottom of the window.
        int screenWidth = dm.widthPixels;
        final ActionPopupWindow popupWindow =
                new ActionPopupWindow(LunBoAdActivity.this, 5, screenWidth,
                        AppUtils.dip2px(MyApplication.getAppContext(), 40.0F));
        int[] location = new int[2];
        view.getLocationInWindow(location);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // Tapping the save item closes the popup first and then saves the URL from the latest long
        // press.
        popupWindow.getItemView(R.id.item_longclicked_saveImage)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                        saveWebImage(longClickImageUrl);
                    }
                });
    }

    private void saveWebImage(String url) {

        RequestParams request = new RequestParams(url);
        // The name comes from the current time in milliseconds, so each save makes a new file such
        // as ShareImage/task/<millis>.jpg. The delete step only matters if a file with that exact
        // name is already there.
        String path = PathConfig.BASE_PATH + "ShareImage/task/" + System.currentTimeMillis() + ".jpg";

        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        request.setSaveFilePath(path);
        // The outcome is shown as a toast: the saved path on success, or the error message on
        // failure.
        x.http().get(request, new Callback.CommonCallback<File>() {
            @Override
            public void onError(Throwable cause, boolean end) {
                LogUtils.d(TAG, "下载图片失败: error = " + cause.getMessage());
                AppUtils.showToast(MyApplication.getAppContext(), "图片保存失败!\n" + "原因: " + cause.getMessage());
            }

            @Override
            public void onSuccess(File file) {
                AppUtils.showToast(MyApplication.getAppContext(), "图片保存成功!\n" + "保存路径:" + file.getAbsolutePath());
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    protected void initData() {
        // Passes shareBoardListener, so the four-platform board opened by ShareHandler sends
        // WEIXIN as text and WEIXIN_CIRCLE as an image.
        shareHandler = new ShareHandler(application, this, umShareListener, shareBoardListener);
    }

    @Override
    public boolean isSupportSwipeBack() {
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.image_tool_bar_menu1) {
            finish();
        }
    }

    //==================================================================================================
    //Web网页事件捕获接口类
    private final class JsBridge {
        /**
         * The WebView bridge chooses among these share overloads by how many arguments the script
         * passes. This four-argument form sets no "articlemodel" or "wxurl", so those lookups
         * return null and the article-mode override cannot apply.
         */
        @JavascriptInterface
        public void share(String title, String text, String image, String url) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        @JavascriptInterface
        public void share(String title, String text, String image, String url, String articleModel) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", articleModel);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        /**
         * The six-argument form fills every key ShareHandler reads except "sharewechat", which
         * reaches ShareActivity as a null extra.
         */
        @JavascriptInterface
        public void share(String title, String text, String image, String url, String wxurl, String articleModel) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", articleModel);
            map.put("wxurl", wxurl);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        /**
         * Shows the wait toast first, then opens the board through shareBoardHandler. Both are
         * posted, so they run in that order on the main thread.
         */
        @JavascriptInterface
        public void shareImage(String title, String text, String image, String url, String wxurl, String articleModel) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", articleModel);
            map.put("wxurl", wxurl);
            toastHandler.sendMessage(toastHandler.obtainMessage(1, new HashMap<String, String>()));
            shareBoardHandler.sendMessage(shareBoardHandler.obtainMessage(1, map));
        }

        @JavascriptInterface
        public void shareImageWx(String imageUrl) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            toastHandler.sendMessage(toastHandler.obtainMessage(1, new HashMap<String, String>()));
            application.runOnOtherThread(new ShareImageTask(fileShareHandler, application, imageUrl, 3));
        }

        @JavascriptInterface
        public void toOpenBrowser(String url) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        @JavascriptInterface
        public void open(String url, String openType) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("url", url);
            map.put("openType", openType);

            if (openType.equals("1")) {
                shareHandler.sendMessage(shareHandler.obtainMessage(101, map));
            } else if (openType.equals("2")) {
                downloadHandler.sendMessage(downloadHandler.obtainMessage(102, map));
            }
        }

        @JavascriptInterface
        public void toOpenTaoBaoApp(String goodsUrl){
            if (!AppUrl.isAppPage(pageUrl)) return;

            if (goodsUrl != null && !"".equals(goodsUrl) && !goodsUrl.startsWith("http")) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("text", goodsUrl);
                clipboard.setPrimaryClip(clipData);
                if (AppUtils.isAppInstalled("com.taobao.taobao")) {
                    AppUtils.showToast(MyApplication.getAppContext(), "淘口令 已复制到剪切板 ->自动打开 淘宝app");
                    try{
                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.taobao.taobao");
                        startActivity(intent);
                    }catch (Exception e){
                        AppUtils.showToast(MyApplication.getAppContext(), "打开失败! 理由:没有安装淘宝app...");
                    }
                } else {
                    AppUtils.showToast(MyApplication.getAppContext(), "没有安装淘宝app...");
                }
            } else if (goodsUrl != null && !"".equals(goodsUrl) && goodsUrl.startsWith("http")) {
                if (AppUtils.isAppInstalled("com.taobao.taobao")) {

                    //如果有淘宝app 用淘宝打开链接
                    try {
                        AppUtils.showToast(MyApplication.getAppContext(), "正在打开淘宝...请稍等");
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri uri = Uri.parse(goodsUrl);
                        intent.setData(uri);
                        intent.setClassName("com.taobao.taobao", "com.taobao.tao.detail.activity.DetailActivity");
                        startActivity(intent);
                    }catch (Exception e){
                        e.printStackTrace();
                        // open runs the page check again; it still passes because the same page is
                        // current.
                        open(goodsUrl,"1");
                    }

                } else {
                    open(goodsUrl,"1");
                }

            }

        }

        @JavascriptInterface
        public void shareImageWXOrWEIXIN_CIRCLE(String title, String text, String image, String url, String wxurl, String articleModel, String shareTarget) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", articleModel);
            map.put("wxurl", wxurl);
            map.put("shareTarget", shareTarget.toUpperCase());
            shareTargetHandler.sendMessage(shareTargetHandler.obtainMessage(1, map));
        }
    }

    //下载APK
    protected void downloadApk(String apkUrl) {
        // Uses a 10-second connect timeout. The file name carries a 14-digit local timestamp, such
        // as TGApk/tuigung<yyyyMMddHHmmss>.apk, so two downloads started within the same second
        // get the same path.
        RequestParams request = new RequestParams(apkUrl);
        request.setConnectTimeout(10000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

        request.setSaveFilePath(PathConfig.BASE_PATH + "TGApk/tuigung" + formatter.format(new Date()) + ".apk");


        // Keeping the cancelable here lets onDestroy stop the download if the activity closes
        // first.
        downloadTask = x.http().get(request,
                new Callback.ProgressCallback<File>() {
                    @Override
                    public void onError(Throwable cause, boolean end) {
                        AppUtils.showToast(MyApplication.getAppContext(), "下载失败 " + cause.getMessage());
                        if (notificationBuilder != null && notificationManager != null) {
                            notificationBuilder.setContentText("下载失败!");
                            notificationBuilder.setProgress(0, 0, false);
                            // Every download update uses notification id 1, so one notification is
                            // updated in place. Progress (0, 0, false) removes the bar and leaves
                            // only the text.
                            notificationManager.notify(1, notificationBuilder.build());
                        }
                    }

                    @Override
                    public void onSuccess(File file) {
                        AppUtils.showToast(MyApplication.getAppContext(), "下载成功");
                        if (notificationBuilder != null && notificationManager != null) {
                            notificationBuilder.setContentText("下载成功!");
                            notificationBuilder.setProgress(0, 0, false);
                            notificationManager.notify(1, notificationBuilder.build());
                        }
                        // The saved name ends in ".apk", so a successful download is handed to
                        // AppUtils.installApk.
                        if (file.getName().endsWith(".apk")) {
                            AppUtils.showToast(MyApplication.getAppContext(), "开始安装apk...请稍等");
                            AppUtils.installApk(LunBoAdActivity.this,
                                    file.getAbsolutePath(), false);
                        }
                    }


                    @Override
                    public void onCancelled(Callback.CancelledException e) {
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
                        AppUtils.showToast(MyApplication.getAppContext(), "开始后台下载...");
                        if (notificationBuilder != null && notificationManager != null) {
                            // Starts a determinate bar with a maximum of 100 at 0, matching the
                            // percentage computed in onLoading.
                            notificationBuilder.setProgress(100, 0, false);
                            notificationManager.notify(1, notificationBuilder.build());
                        }
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isDownloading) {

                        // The percentage is worked out in long arithmetic, so large files do not
                        // overflow. Example: total 2,000,000 and current 500,000 gives 25. An
                        // unknown total (0 or less) shows 0.
                        int progress = total > 0 ? (int) (current * 100 / total) : 0;
                        if (notificationBuilder != null && notificationManager != null) {
                            notificationBuilder.setProgress(100, progress, false);
                            notificationBuilder.setContentText(CommonUtils.formatFileSize(current) + "/" +
                                    CommonUtils.formatFileSize(total));
                            notificationManager.notify(1, notificationBuilder.build());
                        }
                    }
                });
    }


    /**
     * Every call saves to the same ShareImage/abcd.jpg, so each share overwrites the previous
     * image. type 1 posts to the timeline and any other value sends the image to a chat. The
     * caption reads the statics, which every caller sets before calling.
     */
    private void shareImageToWeChat(String imageUrl, final int type) {
        RequestParams request = new RequestParams(imageUrl);
        request.setConnectTimeout(10000);

        request.setSaveFilePath(PathConfig.BASE_PATH + "ShareImage/abcd.jpg");
        x.http().get(request,
                new Callback.CommonCallback<File>() {
                    @Override
                    public void onError(Throwable cause, boolean end) {
                        LogUtils.d(TAG, "下载分享图片失败," + cause.getMessage());
                        // The failure toast points the user at storage permission.
                        AppUtils.showToast(MyApplication.getAppContext(), "分享图片获取失败!请在设置中打开读写SD卡权限");
                    }

                    @Override
                    public void onSuccess(File file) {
                        LogUtils.d(TAG, "下载分享图片成功," + file.getAbsolutePath());
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(MyApplication.getAppContext(),
                                    "com.renterix.bz.fileprovider", file);
                        } else {
                            uri = Uri.fromFile(file);
                        }
                        if (type == 1) {
                            //分享到朋友圈
                            Intent intent = new Intent();
                            ComponentName comp =
                                    new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools" +
                                            ".ShareToTimeLineUI");
                            intent.setComponent(comp);
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("image/*");
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("Kdescription", title + shareUrl);
                            String url = uri.getPath();
                            ArrayList<String> al = new ArrayList<String>();
                            al.add(url);
                            intent.putExtra(Intent.EXTRA_STREAM, (uri));
                            startActivityForResult(intent, 1000);
                        } else {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui" +
                                    ".tools.ShareImgUI");
                            intent.setComponent(comp);
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, (uri));
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException e) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels notification 1 and clears the builder, so download callbacks that arrive later
        // skip their notification updates. It then cancels the most recent download.
        if (notificationBuilder != null) {
            notificationBuilder = null;
            notificationManager.cancel(1);
            notificationManager = null;
        }
        if (downloadTask != null) {
            LogUtils.d(TAG, "onDestroy -- " + downloadTask.isCancelled());
            downloadTask.cancel();
            downloadTask = null;
        }
    }
}
