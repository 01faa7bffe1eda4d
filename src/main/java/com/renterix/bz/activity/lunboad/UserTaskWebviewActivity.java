/*
 * Shows a web page, given by the "adUrl" intent extra, in a WebView with pull-to-refresh, a
 * progress bar, a page-driven title and an error view that retries on tap. The loaded page talks
 * back through a JavaScript bridge named "mobile": each bridge call runs only when the current
 * page passes AppUrl.isAppPage, then posts a message to a main-thread Handler that opens share
 * boards, starts share intents, opens links or downloads an APK. APK downloads report progress
 * through one reused notification with id 1, and a long press on an image offers to save it. The
 * share flows pass the page's values through static fields (shareUrl, title, text, imageUrl,
 * shareWxUrl): a handler writes them just before it opens a board, and the board listeners and
 * shareImageToWeChat read them later. initView must run before initData, which sets up the share
 * handler before initWebView loads the first page.
 */
package com.renterix.bz.activity.lunboad;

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
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.renterix.bz.share.PackageChecker;
import com.renterix.bz.share.ShareActivity;
import com.renterix.bz.share.ShareImageTask;
import com.renterix.bz.utils.AppUtils;
import com.renterix.bz.utils.ArtLinkOpener;
import com.renterix.bz.utils.CommonUtils;
import com.renterix.bz.utils.LogUtils;
import com.renterix.bz.utils.PathConfig;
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

/**
 * Follows the BaseActivity contract: getLayoutView supplies the layout, initView binds views and
 * listeners, and initData configures and loads the WebView.
 */
public class UserTaskWebviewActivity extends BaseActivity {

    private final String TAG = "UserTaskWebviewActivity";

    /**
     * Null when the intent has no "adUrl" extra; then no page loads at start or on
     * pull-to-refresh.
     */
    private String adUrl = null;
    private WebView webView;
    private SpringView springView;
    private LinearLayout errorLayout;
    private ProgressBar progressBar;
    private ImageView menuButton;
    private TextView titleView;

    private GestureDetector gestureDetector;

    /* 长按时检测的 坐标位置 */
    private int longPressX, longPressY;

    /**
     * Read in initView; supplies the share configuration used by ShareHandler and the background
     * runner used by shareImageWx.
     */
    private MyApplication application = null;

    /**
     * A single builder is reused for every download state; each update is reposted under id 1, so
     * it replaces the same notification rather than adding new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private String saveImagePath = ""; //保存Web中的Image时  需要保存的url
    /**
     * Holds only the most recently started APK download; starting another replaces the reference,
     * and onDestroy cancels whichever one it holds.
     */
    private org.xutils.common.Callback.Cancelable downloadTask = null;
    //当前页面地址，只有本站页面可以调用js接口
    private volatile String pageUrl;

    @Override
    protected int getLayoutView() {
        return R.layout.activity_user_task;
    }

    /**
     * Wires views and listeners and prepares the download notification, but loads nothing; the
     * first load happens in initWebView, called from initData.
     */
    @Override
    protected void initView() {
        application = MyApplication.getSingleton();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        // The title stays the same for all download states; only the content text and the progress
        // change later.
        notificationBuilder.setContentTitle("正在下载...").setSmallIcon(com.renterix.bz.R.mipmap.app_logo);
        // Auto-cancel removes the notification when the user taps it.
        notificationBuilder.setAutoCancel(true);
        // 接收广告链接
        adUrl = getIntent().getStringExtra("adUrl");

        springView = (com.liaoinstan.springview.widget.SpringView) findViewById(R.id.sv_user_task);
        errorLayout = (LinearLayout) findViewById(R.id.ll_load_error_layout);
        webView = (android.webkit.WebView) findViewById(R.id.web_user_task);
        progressBar = (ProgressBar) findViewById(R.id.pb_user_task_progress);

        titleView = (TextView) findViewById(R.id.tv_tool_bar_title);
        menuButton = (ImageView) findViewById(R.id.image_tool_bar_menu1);
        // The toolbar menu icon acts as a back button and follows the same rule as onKeyDown: step
        // back in WebView history if possible, otherwise finish.
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        // Allows pulling from the top only; the header follows the finger.
        springView.setType(com.liaoinstan.springview.widget.SpringView.Type.FOLLOW);
        springView.setGive(com.liaoinstan.springview.widget.SpringView.Give.TOP);
        springView.setHeader(new com.liaoinstan.springview.container.DefaultHeader(this));
        springView.setListener(new com.liaoinstan.springview.widget.SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                // 加载数据
                if (adUrl != null) {
                    // Refresh loads adUrl again from the start rather than reloading whatever page
                    // the user has navigated to.
                    webView.loadUrl(adUrl);
                    // Clears the back/forward list one second after the reload starts, so that
                    // once the reloaded page is in history, back finishes the activity instead of
                    // returning to earlier pages.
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

        // Tapping the error view retries adUrl and swaps visibility back, which undoes what
        // onReceivedError did.
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl(adUrl);
                springView.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
            }
        });
        // On a long press, stores the touch point in longPressX and longPressY, with fractional
        // pixels truncated by the int cast.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                longPressX = (int) e.getX();
                longPressY = (int) e.getY();
            }
        });
        //处理WebView中Image的长按 返回true
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The hit test describes the element under the last touch; for an image its extra
                // is the image URL.
                final WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult(); //判断 长按时  是否是Image
                int type = hitTestResult.getType();
                // Overwritten on every long press, even when no image is under the finger; only
                // the image case opens the menu.
                saveImagePath = hitTestResult.getExtra();
                LogUtils.d(TAG, "saveWebImagePath = " + saveImagePath);
                if (type == WebView.HitTestResult.IMAGE_TYPE) {
                    showLongClickMenu(v);
                }
                // Returns true for every long press, so the WebView's own long-press handling
                // never runs, even on non-image content.
                return true;
            }
        });
    }

    /**
     * 弹出长按菜单: 保存图片
     */
    private void showLongClickMenu(View view) {
        // The popup spans the full screen width and is 40 dp tall, converted to pixels for this
        // device.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        final ActionPopupWindow actionPopupWindow = new ActionPopupWindow(this, 5, width, AppUtils.dip2px(com.renterix.bz.base.MyApplication.getAppContext(), 40f));
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Anchored to the bottom of the window with no offset, wherever the press happened.
        actionPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        // saveImagePath is read at click time, not when the menu opens, so a second long press
        // before the click changes which URL is saved.
        View iv = actionPopupWindow.getItemView(R.id.item_longclicked_saveImage);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionPopupWindow.dismiss();
                //保存图片 实现
                saveWebImage(saveImagePath);
            }
        });
    }

    /**
     * Downloads the URL to ShareImage/task/ under PathConfig.BASE_PATH, using the current epoch
     * milliseconds as the name, for example .../ShareImage/task/1234567890123.jpg. Success and
     * failure are reported only by toast, and cancellation is ignored.
     */
    private void saveWebImage(String saveWebImagePath) {
        String imgePath = PathConfig.BASE_PATH + "ShareImage/task/" + System.currentTimeMillis() + ".jpg";
        org.xutils.http.RequestParams downloadRequest = new org.xutils.http.RequestParams(saveWebImagePath);
        File file = new File(imgePath);
        // Removes any file already at the target name before the download writes it.
        if (file.exists())
            file.delete();
        downloadRequest.setSaveFilePath(imgePath);
        org.xutils.x.http().get(downloadRequest, new org.xutils.common.Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File file) {
                onDownloaded(file);
            }

            // A plain helper on the callback, called from onSuccess, that shows the absolute path
            // of the saved file.
            public void onDownloaded(File file) {
                AppUtils.showToast(MyApplication.getAppContext(), "图片保存成功!\n保存路径:" + file.getAbsolutePath());
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cancelException) {

            }

            @Override
            public void onError(Throwable error, boolean isNetError) {
                LogUtils.d(TAG, "下载图片失败: error = " + error.getMessage());
                AppUtils.showToast(com.renterix.bz.base.MyApplication.getAppContext(), "图片保存失败!\n原因: " + error.getMessage());
            }
        });
    }

    /**
     * Order matters: clients and settings are installed, the bridge is attached and the cookie is
     * written before adUrl is loaded, so the first request already carries the cookie and the
     * first page can already call the bridge.
     */
    private void initWebView() {
        // Every download the page starts is handed to downloadApk whatever its MIME type, so it is
        // saved under an .apk name and, on success, passed to the installer.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                downloadApk(url);
            }
        });
        //webchromeclient
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The toolbar title follows the title of each loaded page.
                titleView.setText(title);
            }

            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Below 100 the bar shows the value on its 0–100 scale, and at 100 it is hidden.
                // Only initData makes it visible, so after the first load finishes, later loads
                // update a hidden bar.
                if (newProgress != 100) {
                    progressBar.setProgress(newProgress);

                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                // Leaves alert handling to the default WebChromeClient.
                return super.onJsAlert(view, url, message, result);
            }

        });
        //webviewclient
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records the URL of each navigation as it starts. Bridge methods run on the
                // WebView's JavaScript thread and read this value there to decide whether to act.
                pageUrl = url;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the main document switches to the error view; failed images,
                // scripts or frames leave the page showing.
                if (!request.isForMainFrame()) return;
                springView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtils.d(TAG, "onPageFinished");
                // Ends the refresh animation after every page finish, whether or not a pull
                // started the load.
                if (springView != null) {
                    // 完成刷新
                    springView.onFinishFreshAndLoad();
                }
            }
        });

        WebSettings setting = webView.getSettings();
        // JavaScript must be on for the bridge and the pages' scripts; window.open is allowed both
        // here and again below.
        setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);//允许window.open
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        setting.setDefaultTextEncodingName("utf-8");//设置字符编码
        setting.setUseWideViewPort(true); //支持viewport
        setting.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        //允许js执行window.open()
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        // Stops the WebView from offering to store passwords typed into pages.
        setting.setSavePassword(false);
        // LOAD_DEFAULT uses cached content when the cache headers allow it and the network
        // otherwise.
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Pages that use localStorage or sessionStorage need DOM storage enabled.
        setting.setDomStorageEnabled(true);

        //绑定js
        webView.addJavascriptInterface(new JsShareInterface(), "mobile");
        // Only the first openId is used; with a null or empty array the cookie carries an empty
        // value before "!android!".
        String[] openId = CommonUtils.getOpenIds(com.renterix.bz.base.MyApplication.getAppContext());
        String firstOpenId = "";
        if (openId != null && openId.length > 0) {
            LogUtils.d(TAG, "获取openid = " + openId[0]);
            firstOpenId = openId[0];
        }
        // createInstance must precede getInstance below; sync then asks the manager to persist the
        // cookie.
        CookieSyncManager.createInstance(com.renterix.bz.base.MyApplication.getAppContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // Builds "xz_bz_appkey=<openId>!android!<versionName>; domain=<AppUrl.DOMAN>"; for openId
        // "abc" and version "1.2" the value part is "xz_bz_appkey=abc!android!1.2".
        String cookie = "xz_bz_appkey=" + firstOpenId + "!android!" + AppUtils.getVersionName() + "; domain=" + AppUrl.DOMAN;
        cookieManager.setCookie(AppUrl.DOMAN, cookie);
        CookieSyncManager.getInstance().sync();
        if (adUrl != null) {
            webView.loadUrl(adUrl);
        }
    }

    @Override
    protected void initData() {
        // Created before initWebView so that bridge calls from the first page already have a
        // handler to post to. It is given the share listeners because, being static, it cannot
        // reach the activity's fields itself.
        shareHandler = new ShareHandler(application, this, umShareListener, shareBoardListener);
        // Matches onProgressChanged, which reports progress from 0 to 100.
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);
        initWebView();
    }

    /**
     * 下载apk包 并安装
     */
    protected void downloadApk(String url) {
        // Saves to TGApk/tuigung followed by a 14-digit yyyyMMddHHmmss stamp and ".apk", so two
        // downloads started in the same second share one path. The connection must open within 10
        // seconds.
        org.xutils.http.RequestParams downloadRequest = new org.xutils.http.RequestParams(url);
        downloadRequest.setConnectTimeout(10000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileSavePath = PathConfig.BASE_PATH + "TGApk/tuigung" + sdf.format(new Date()) + ".apk";
        downloadRequest.setSaveFilePath(fileSavePath);
        // Stored so that onDestroy can cancel the download if the activity closes while it is
        // still running.
        downloadTask = org.xutils.x.http().get(downloadRequest, new org.xutils.common.Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File file) {
                onDownloaded(file);
            }

            public void onDownloaded(File file) {
                AppUtils.showToast(com.renterix.bz.base.MyApplication.getAppContext(), "下载成功");
                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setContentText("下载成功!");
                    // A zero max with progress 0 removes the progress bar from the notification
                    // and leaves only the text.
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }
                // Paths built in downloadApk always end in ".apk", so this check passes for every
                // file downloaded here.
                if (file.getName().endsWith(".apk")) {
                    AppUtils.showToast(com.renterix.bz.base.MyApplication.getAppContext(), "开始安装apk...请稍等");
                    AppUtils.installApk(UserTaskWebviewActivity.this, file.getAbsolutePath(), false);
                }
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cancelException) {
                // Reached when onDestroy calls cancel on the running task.
                LogUtils.d(TAG, "主动取消.." + cancelException.getMessage());
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {
                // Posts the notification at 0 of 100 before any bytes arrive.
                AppUtils.showToast(com.renterix.bz.base.MyApplication.getAppContext(), "开始后台下载...");
                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setProgress(100, 0, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }
            }

            @Override
            public void onLoading(long totalBytes, long downloadBytes, boolean isDownloading) {
                // The multiplication is done in long before the cast, so large files cannot
                // overflow; for 5,242,880 of 10,485,760 bytes the result is 50. An unknown total
                // (0 or less) shows 0.
                int percent = totalBytes > 0 ? (int) (downloadBytes * 100 / totalBytes) : 0;
                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setProgress(100, percent, false);
                    // Shows the downloaded and total sizes, formatted by CommonUtils, as
                    // "done/total".
                    notificationBuilder.setContentText(CommonUtils.formatFileSize(downloadBytes) + "/" + CommonUtils.formatFileSize(totalBytes));
                    notificationManager.notify(1, notificationBuilder.build());
                }

            }

            @Override
            public void onError(Throwable error, boolean isNetError) {
                AppUtils.showToast(com.renterix.bz.base.MyApplication.getAppContext(), "下载失败 " + error.getMessage());
                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setContentText("下载失败!");
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }
            }
        });
    }

    //分享  需要的数据
    static String shareUrl, shareWxUrl, imageUrl, text, title;

    //分享图片时下载images
    private void shareImageToWeChat(String imgPath, final int flg) {
        // Downloads imgPath to the fixed path ShareImage/abcd.jpg, so each share overwrites the
        // last image, and then sends the file to an external app. flg 1 targets the timeline
        // screen, flg 2 targets the share-image screen, and any other value downloads the image
        // without sending it.
        LogUtils.d(TAG, "imageUrl = " + imgPath);
        org.xutils.http.RequestParams downloadRequest = new org.xutils.http.RequestParams(imgPath);
        downloadRequest.setConnectTimeout(10000);
        String fileSavePath = PathConfig.BASE_PATH + "ShareImage/abcd.jpg";
        downloadRequest.setSaveFilePath(fileSavePath);
        org.xutils.x.http().get(downloadRequest, new org.xutils.common.Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File file) {
                onDownloaded(file);
            }

            public void onDownloaded(File file) {
                LogUtils.d(TAG, "下载分享图片成功," + file.getAbsolutePath());
                Uri imageUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(com.renterix.bz.base.MyApplication.getAppContext(), "com.renterix.bz.fileprovider", file);
                } else {
                    imageUri = Uri.fromFile(file);
                }
                if (flg == 1) {//分享到朋友圈
                    android.content.Intent intent = new android.content.Intent();
                    ComponentName comp = new android.content.ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    intent.setComponent(comp);
                    intent.setAction(android.content.Intent.ACTION_SEND);
                    intent.setType("image/*");
                    // NEW_TASK starts the external screen in its own task, and the read grant lets
                    // it open the content URI.
                    intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("Kdescription", title + shareUrl);
                    ArrayList<String> images = new ArrayList<>();
                    String image_path = imageUri.getPath();
                    images.add(image_path);
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
                    startActivityForResult(intent, 1000);
                } else if (flg == 2) {
                    android.content.Intent intent = new android.content.Intent();
                    intent.setType("image/*");
                    ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                    intent.setComponent(comp);
                    intent.setAction(android.content.Intent.ACTION_SEND);
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
                    startActivity(intent);
                }
            }


            @Override
            public void onFinished() {

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cancelException) {

            }

            @Override
            public void onError(Throwable error, boolean isNetError) {
                LogUtils.d(TAG, "下载分享图片失败," + error.getMessage());
                // Every download failure shows this message about storage permission, whatever the
                // real cause was.
                AppUtils.showToast(com.renterix.bz.base.MyApplication.getAppContext(), "分享图片获取失败!请在设置中打开读写SD卡权限");
            }
        });
    }

    @Override
    public boolean isSupportSwipeBack() {
        // Lets the user close this screen with the swipe-back gesture from BaseActivity.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and finishes only when none is left; the event
        // is consumed in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // shareAction is static and would outlive this instance, so it is cleared here. The
        // notification with id 1 is removed whatever download state it showed, and any running
        // download is cancelled.
        super.onDestroy();

        //释放 友盟Share
        if (shareAction != null) {
            shareAction = null;
        }

        //移除Notification
        if (notificationBuilder != null) {
            notificationBuilder = null;
            notificationManager.cancel(1);
            notificationManager = null;
        }

        //终止下载
        if (downloadTask != null) {
            LogUtils.d(TAG, "onDestroy -- " + downloadTask.isCancelled());
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    /**
     * 分享URL 或 带URL的图片      处理Handler
     */
    static class ShareHandler extends Handler {

        /**
         * ShareHandler is a static nested class, so it keeps explicit references to the activity
         * and listeners. It also writes the outer class's static share fields, which the
         * activity's board listeners read later.
         */
        private MyApplication application;
        private UserTaskWebviewActivity activity;
        private com.umeng.socialize.UMShareListener umShareListener;
        private ShareBoardlistener shareBoardListener;

        public ShareHandler(MyApplication application, UserTaskWebviewActivity activity, UMShareListener umShareListener, ShareBoardlistener shareBoardListener) {
            this.application = application;
            this.activity = activity;
            this.umShareListener = umShareListener;
            this.shareBoardListener = shareBoardListener;
        }

        @Override
        public void handleMessage(Message msg) {
            // Counts the helper packages already tried in the recovery loop below.
            int pos = 0;
            switch (msg.what) {
                // what 101 comes from open(url, "1") and opens the URL inside OpenWebActivity.
                case 101:
                    Map<String, String> map = (Map<String, String>) msg.obj;
                    Intent intent = new Intent(activity, OpenWebActivity.class);
                    intent.putExtra("url", map.get("url"));
                    activity.startActivity(intent);
                    break;
                // what 1 comes from the share bridge methods; the map always has keys title, text,
                // image and url, and sometimes articlemodel and wxurl.
                case 1:
                    Map<String, String> params = (Map<String, String>) msg.obj;
                    String url = params.get("url").toString();

                    //获取分享方式
                    String mode = application.getConfig().getShareType();
                    String articlemode = params.get("articlemodel");
                    if ("2".equals(application.getConfig().getArticleShareMode()) && "2".equals(articlemode)) {
                        mode = "3";
                    }
                    if (CommonUtils.isEmpty(application.getShareConfig().getShareDomain())) {
                        mode = "";
                    }
                    // Mode "3" hands all fields to ShareActivity. Keys the page did not send, such
                    // as wxurl from the four-argument share, arrive as null extras.
                    if ("3".equals(mode)) {
                        Intent shareIntent = new Intent(activity, ShareActivity.class);
                        shareIntent.putExtra("url", params.get("url"));
                        shareIntent.putExtra("image", params.get("image"));
                        shareIntent.putExtra("text", params.get("text"));
                        shareIntent.putExtra("title", params.get("title"));
                        shareIntent.putExtra("wxurl", params.get("wxurl"));
                        shareIntent.putExtra("sharewechat", params.get("sharewechat"));
                        //检验分享助手是否可用
                        try {
                            activity.startActivity(shareIntent);
                        } catch (Exception e) {
                            //分享助手启动失败 已安装则引导卸载重装
                            String pakagename = application.getConfig().getShareHelperPackages();
                            if (CommonUtils.isNotEmpty(pakagename)) {
                                for (String pkgName : pakagename.split(";")) {
                                    try {
                                        boolean installed = PackageChecker.isInstalled(application.getApplicationContext(), pkgName);
                                        if (installed) {
                                            Intent changePkg = new Intent();
                                            Uri uri = Uri.parse("package:" + pkgName);
                                            changePkg.setAction(Intent.ACTION_DELETE);
                                            changePkg.setData(uri);
                                            Toast.makeText(activity, "分享助手失效，请卸载分享助手重新安装", Toast.LENGTH_SHORT).show();
                                            activity.startActivity(changePkg);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    pos++;
                                    // Returns after the last package; for "a;b", pos reaches 2 on
                                    // the second pass. This exits handleMessage and skips the
                                    // break below, which has the same effect.
                                    if (pos == pakagename.split(";").length) {
                                        return;
                                    }
                                }
                            } else
                                Toast.makeText(activity, "分享失败，请安装分享助手", Toast.LENGTH_SHORT).show();
                        }
                    } else if ("1".equals(mode)) {
                        // Mode "1" opens the share URL itself in whatever app handles ACTION_VIEW
                        // for it.
                        Intent viewIntent = new Intent();
                        viewIntent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(url);
                        viewIntent.setData(content_url);
                        activity.startActivity(viewIntent);
                    } else {
                        UMImage image = new UMImage(activity, params.get("image").toString());
                        // Mode "2" opens a board limited to QQ and QZONE that shares text, title,
                        // image and URL, and reports the outcome to umShareListener.
                        if ("2".equals(mode)) {
                            shareAction = new ShareAction(activity);
                            shareAction.setDisplayList(com.umeng.socialize.bean.SHARE_MEDIA.QQ, com.umeng.socialize.bean.SHARE_MEDIA.QZONE)
                                    .withText(params.get("text").toString())
                                    .withTitle(params.get("title").toString())
                                    .withMedia(image)
                                    .setCallback(umShareListener)
                                    .withTargetUrl(url)
                                    .open();
                        } else {
                            // Any other mode stores the fields in the outer static slots before
                            // opening the board, because shareBoardListener reads them when an
                            // entry is clicked.
                            shareUrl = params.get("url");
                            title = params.get("title");
                            text = params.get("text");
                            imageUrl = params.get("image");
                            shareWxUrl = params.get("wxurl");
                            shareAction = new ShareAction(activity);
                            shareAction.setDisplayList(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN, com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN_CIRCLE, com.umeng.socialize.bean.SHARE_MEDIA.QQ, com.umeng.socialize.bean.SHARE_MEDIA.QZONE)
                                    .setShareboardclickCallback(shareBoardListener)
                                    .withText(text)
                                    .withTitle(title)
                                    .withTargetUrl(shareUrl)
                                    .open();
                        }
                    }
                    break;
            }
        }
    }

    //WebView中调用JS传递的分享文本信息
    private final class JsShareInterface {
        /**
         * Non-URL text is copied to the clipboard and the target app is launched by package name.
         * A string starting with "http" opens the app's detail screen with that URL, and if that
         * fails or the app is missing, it falls back to open(url, "1"), which shows the page in
         * OpenWebActivity. Null or empty input does nothing.
         */
        @JavascriptInterface
        public void toOpenTaoBaoApp(String taokouling) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            if (taokouling != null && !"".equals(taokouling) && !taokouling.startsWith("http")) {
                // 复制口令到剪切板
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("text", taokouling);
                cmb.setPrimaryClip(clipData);
                // 判断安装
                if (AppUtils.isAppInstalled("com.taobao.taobao")) {
                    AppUtils.showToast(MyApplication.getAppContext(), "淘口令 已复制到剪切板 ->自动打开 淘宝app");
                    try {
                        // Any exception from fetching the launch intent or starting it is caught
                        // and turned into the "open failed" toast.
                        Intent intent = UserTaskWebviewActivity.this.getPackageManager().getLaunchIntentForPackage("com.taobao.taobao");
                        startActivity(intent);
                    } catch (Exception e) {
                        AppUtils.showToast(MyApplication.getAppContext(), "打开失败! 理由:没有安装淘宝app...");
                    }

                } else {
                    AppUtils.showToast(MyApplication.getAppContext(), "没有安装淘宝app...");
                }
            } else if (taokouling != null && !"".equals(taokouling) && taokouling.startsWith("http")) {
                if (AppUtils.isAppInstalled("com.taobao.taobao")) {
                    try {
                        AppUtils.showToast(MyApplication.getAppContext(), "正在打开淘宝...请稍等");
                        Intent taobaoIntent = new Intent();
                        taobaoIntent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(taokouling);
                        taobaoIntent.setData(content_url);
                        taobaoIntent.setClassName("com.taobao.taobao", "com.taobao.tao.detail.activity.DetailActivity");
                        startActivity(taobaoIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The fallback goes through open, which checks the page again and then
                        // posts what 101 to shareHandler.
                        open(taokouling, "1");
                    }
                } else {
                    open(taokouling, "1");
                }
            }
        }

        @JavascriptInterface
        public void startZQShareArtical() {
            if (!AppUrl.isAppPage(pageUrl)) return;
            ArtLinkOpener.getInstance().open(UserTaskWebviewActivity.this, "zq", 1);
        }

        /**
         * Sends no articlemodel, so ShareHandler never applies its article override to this
         * variant.
         */
        @JavascriptInterface
        public void share(String title, String content, String icon, String url) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", title);
            map.put("text", content);
            map.put("image", icon);
            map.put("url", url);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        /**
         * The page's type is stored as articlemodel, the key ShareHandler compares with "2".
         */
        @JavascriptInterface
        public void share(String title, String content, String image, String url, String type) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", title);
            map.put("text", content);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", type);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        @JavascriptInterface
        public void share(String title, String content, String image, String url, String wxurl, String articlemodel) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", title);
            map.put("text", content);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", articlemodel);
            map.put("wxurl", wxurl);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        /**
         * Goes to shareDirectHandler, which always opens the four-platform board and ignores the
         * configured share mode.
         */
        @JavascriptInterface
        public void shareImage(String title, String content, String icon, String url, String wxurl, String articlemodel) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", title);
            map.put("text", content);
            map.put("image", icon);
            map.put("url", url);
            map.put("articlemodel", articlemodel);
            map.put("wxurl", wxurl);
            shareDirectHandler.sendMessage(shareDirectHandler.obtainMessage(1, map));
        }

        //分享图片到朋友圈或者微信好友
        @JavascriptInterface
        public void shareImageWXOrWEIXIN_CIRCLE(String title, String content, String icon, String url, String wxurl, String articlemodel, String target) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            //下载图片获取路径 分享到朋友圈 或者 微信
            LogUtils.d(TAG, "shareImageWXOrWEIXIN_CIRCLE-------- " + icon);
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", title);
            map.put("text", content);
            map.put("image", icon);
            map.put("url", url);
            map.put("articlemodel", articlemodel);
            map.put("wxurl", wxurl);
            map.put("shareTarget", target.toUpperCase());
            shareImageHandler.sendMessage(shareImageHandler.obtainMessage(1, map));

        }

        @JavascriptInterface
        public void shareImageWx(String image) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            loadingHandler.sendMessage(loadingHandler.obtainMessage(1, new HashMap<String, String>()));
            application.runOnOtherThread(new ShareImageTask(imageShareHandler, application, image, 3));
        }

        @JavascriptInterface
        public void toOpenBrowser(String url) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        @JavascriptInterface
        public void open(String url, String type) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<String, String>();
            map.put("url", url);
            map.put("openType", type);

            if (type.equals("1") || type.equals("2")) {
                switch (type) {
                    case "1":
                        shareHandler.sendMessage(shareHandler.obtainMessage(101, map));
                        break;
                    case "2":
                        openUrlHandler.sendMessage(openUrlHandler.obtainMessage(102, map));
                        break;
                }
            }
        }
    }

    private static ShareAction shareAction = null;
    static String blankValue = "";

    /**
     * Assigned in initData; bridge calls that post to it need initData to have run first.
     */
    ShareHandler shareHandler;

    // 弹出分享面板
    private Handler shareDirectHandler = new Handler() {
        // Stores the page's values in the static share fields and opens the four-platform board;
        // clicks go to shareBoardClickListener, which reads those fields.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Map<String, String> params = (Map<String, String>) msg.obj;
                    shareUrl = params.get("url");
                    title = params.get("title");
                    text = params.get("text");
                    imageUrl = params.get("image");
                    shareWxUrl = params.get("wxurl");
                    shareAction = new ShareAction(UserTaskWebviewActivity.this);
                    shareAction.setDisplayList(com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN, com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN_CIRCLE, com.umeng.socialize.bean.SHARE_MEDIA.QQ, com.umeng.socialize.bean.SHARE_MEDIA.QZONE)
                            .setShareboardclickCallback(shareBoardClickListener)
                            .withText(text)
                            .withTitle(title)
                            .withTargetUrl(shareUrl)
                            .open();
                    break;
            }
        }
    };

    //下载图片后分享到微信好友或朋友圈
    private Handler shareImageHandler = new Handler() {
        // Routes WX to shareImageToWeChat with flg 2 and CIRCLE to flg 1; any other target stores
        // the fields and does nothing more.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Map<String, String> params = (Map<String, String>) msg.obj;
                    shareUrl = params.get("url");
                    title = params.get("title");
                    text = params.get("text");
                    imageUrl = params.get("image");
                    shareWxUrl = params.get("wxurl");
                    String target = params.get("shareTarget");
                    if (target.equals("WX")) {
                        shareImageToWeChat(imageUrl, 2);//微信
                    } else if (target.equals("CIRCLE")) {
                        shareImageToWeChat(imageUrl, 1);//朋友圈
                    }
                    break;
            }
        }
    };

    //分享图片处理结果
    private Handler imageShareHandler = new Handler() {
        // Every message must carry a "filepath" entry, because the URI is built before the switch
        // even for case 2, which does not use it. Case 1 sends the image to the timeline screen,
        // case 2 sends only the text title + shareUrl, and case 3 sends the image to the
        // share-image screen.
        @Override
        public void handleMessage(Message msg) {
            Map<String, String> map = (Map<String, String>) msg.obj;
            String path = map.get("filepath").toString();
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(com.renterix.bz.base.MyApplication.getAppContext(), "com.renterix.bz.fileprovider", new File(path));
            } else {
                imageUri = Uri.fromFile(new File(path));
            }
            Intent intent;
            switch (msg.what) {
                case 1:
                    intent = new Intent();
                    ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("Kdescription", title + shareUrl);
                    ArrayList<String> images = new ArrayList<>();
                    String image_path = imageUri.getPath();
                    images.add(image_path);
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    startActivityForResult(intent, 1000);
                    break;
                case 2:
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    ComponentName comp1 = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                    intent.setComponent(comp1);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, title + shareUrl);
                    startActivityForResult(intent, 10001);
                    break;
                case 3:
                    intent = new Intent();
                    intent.setType("image/*");
                    ComponentName comp2 = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                    intent.setComponent(comp2);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    startActivity(intent);
                    break;
            }
        }
    };

    //停留Loading
    private Handler loadingHandler = new Handler() {
        // Only what 1 is handled; it shows a short "please wait" toast while ShareImageTask runs.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(MyApplication.getAppContext(), "数据获取中，请稍后...", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    //打开链接: 下载apk包
    private Handler openUrlHandler = new Handler() {
        // what 102 starts an APK download of the map's URL, with progress in the notification;
        // other codes are ignored.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Map<String, String> map = null;
            String url = "";
            switch (msg.what) {
                //开始下载apk包  并在通知栏显示进度
                case 102:
                    map = (Map<String, String>) msg.obj;
                    url = map.get("url");
                    downloadApk(url);
                    break;
                default:
                    break;
            }
        }
    };

    //默认分享面板 点击监听回调
    private ShareBoardlistener shareBoardListener = new ShareBoardlistener() {
        // Handles clicks on the board opened by ShareHandler's default mode, using the static
        // fields it just stored. WEIXIN sends text only (title + shareUrl), WEIXIN_CIRCLE
        // downloads imageUrl and posts it to the timeline, and other platforms share through the
        // library with umShareListener.
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
            if (share_media == com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN) {
                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                intent.setComponent(comp);
                intent.setAction(android.content.Intent.ACTION_SEND);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title + shareUrl);
                startActivityForResult(intent, 10001);

            } else if (share_media == com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN_CIRCLE) {
                //下载图片后分享到微信朋友圈
                shareImageToWeChat(imageUrl, 1);
            } else {
                UMImage image = new UMImage(UserTaskWebviewActivity.this, imageUrl);
                shareAction = new ShareAction(UserTaskWebviewActivity.this);
                // Stored in the static shareAction, so onDestroy can clear it.
                shareAction.setPlatform(share_media)
                        .withText(text)
                        .withTitle(title)
                        .setCallback(umShareListener)
                        .withMedia(image)
                        .withTargetUrl(shareUrl)
                        .share();
            }
        }
    };

    //微信分享点击 监听回调
    private ShareBoardlistener wxShareBoardListener = new ShareBoardlistener() {
        // WEIXIN maps to an image share with flg 2 and WEIXIN_CIRCLE to flg 1; other platforms are
        // ignored.
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
            if (share_media == com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN) {//分享到微信好友
                shareImageToWeChat(imageUrl, 2);
            } else if (share_media == com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN_CIRCLE) { //分享到微信朋友圈
                shareImageToWeChat(imageUrl, 1);
            }
        }
    };

    //友盟分享 点击监听回调
    private ShareBoardlistener shareBoardClickListener = new ShareBoardlistener() {
        // Used by shareDirectHandler. Unlike shareBoardListener, WEIXIN here downloads and sends
        // the image instead of sending text, and the ShareAction for other platforms is not kept
        // in shareAction.
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {

            if (share_media == com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN) {//分享到微信好友
                shareImageToWeChat(imageUrl, 2);
            } else if (share_media == com.umeng.socialize.bean.SHARE_MEDIA.WEIXIN_CIRCLE) { //分享到微信朋友圈
                shareImageToWeChat(imageUrl, 1);
            } else {
                UMImage image = new UMImage(UserTaskWebviewActivity.this, imageUrl);
                new ShareAction(UserTaskWebviewActivity.this).setPlatform(share_media)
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
     * Reports the library's share outcome with a toast for success, failure or cancel; it is
     * passed to ShareHandler and to the direct library shares above.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {

            Log.d("plat", "platform" + platform);

            Toast.makeText(UserTaskWebviewActivity.this, "分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(UserTaskWebviewActivity.this, "分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(UserTaskWebviewActivity.this, "分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

}
