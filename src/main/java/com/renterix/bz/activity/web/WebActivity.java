/*
 * Hosts a web page whose address arrives in the "artUrl" intent extra, and lets that page drive
 * native sharing, app launching and APK downloads through a JavaScript bridge named "mobile".
 * Every bridge method first checks the volatile pageUrl, which onPageStarted keeps current,
 * against AppUrl.isAppPage. It then packs its arguments into a String map and posts it to one of
 * several Handlers, which run the work on the main thread. Share flows store the current payload
 * in static fields (shareUrl, title, text, imageUrl, shareWxUrl) before a share board opens, and
 * the board listeners read those fields when the user taps a platform. initData depends on
 * initView having already set application and webView.
 */
package com.renterix.bz.activity.web;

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
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renterix.bz.R;
import com.renterix.bz.base.BaseActivity;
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

import org.xutils.common.Callback.Cancelable;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.common.Callback.ProgressCallback;
import org.xutils.x;
import org.xutils.http.RequestParams;

/**
 * Downloads report progress through a single notification with id 1, and onDestroy cancels that
 * notification together with any running download.
 */
public class WebActivity extends BaseActivity{

    private final String TAG = "WebActivity";
    private ProgressBar progressBar; //页面进度条
    private WebView webView ; //web展示主体
    private NotificationManager notificationManager; //文件下载通知消息
    private NotificationCompat.Builder notificationBuilder ; // 文件下载通知消息

    private TextView titleView ;
    private ImageView menuButton ;

    ShareHandler shareHandler;
    /**
     * Read once in initView; when null, initData shows a toast and the WebView never loads a page.
     */
    private String articleUrl = null; //链接地址
    private MyApplication  application = null;//app实例
    /**
     * Holds only the most recent download started by downloadApk; a later download replaces the
     * reference, and onDestroy cancels whatever it points to.
     */
    private Cancelable downloadTask = null;
    //当前页面地址，只有本站页面可以调用js接口
    private volatile String pageUrl;
    static String blankText = "";
    /**
     * Static, so the share payload outlives any single instance; ShareHandler, sdkShareHandler and
     * shareTargetHandler write it, and the board listeners and downloadAndShareImage read it
     * later.
     */
    static String shareUrl ; //分享链接


    //分享组件
    private static ShareAction shareAction = null;
    static String imageUrl ; //分享图片的链接
    static String  title; //分享的标题
    static String  text; //分享的文本描述
    static String shareWxUrl; //微信分享链接



    @Override
    protected int getLayoutView() {
        return R.layout.activity_web;
    }


    /**
     * Prepares the notification builder and finds views; initData relies on the application,
     * webView and progressBar fields set here.
     */
    @Override
    protected void initView() {
        application = MyApplication.getSingleton();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Each download callback reuses this one builder, changing only its text and progress
        // before re-posting id 1.
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle("正在下载...").setSmallIcon(R.mipmap.app_logo);
        notificationBuilder.setAutoCancel(true);

        articleUrl = getIntent().getStringExtra("artUrl");
        progressBar = (ProgressBar)findViewById(R.id.pb_web_progress);
        webView = (WebView)findViewById(R.id.web_layout);
        //标题栏信息
        menuButton = (ImageView) findViewById(R.id.image_tool_bar_menu1);
        titleView = (TextView) findViewById(R.id.tv_tool_bar_title);
        titleView.setText("分享赚钱");
        menuButton.setVisibility(View.VISIBLE);

        // The visible toolbar menu button closes the activity rather than opening a menu.
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if(articleUrl != null){
            LogUtils.d(TAG, "artUrl = "+articleUrl);
        }
        // Only this call makes the bar visible, so after onProgressChanged hides it at 100, later
        // navigations show no progress bar.
        progressBar.setVisibility(View.VISIBLE);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    protected void initData() {
        // umShareListener and shareBoardListener are instance field initializers, so they already
        // hold their listeners when this constructor receives them.
        shareHandler = new ShareHandler(application, this,umShareListener, shareBoardListener);

        // Every download the page starts goes to downloadApk whatever its mimetype, and the file
        // is saved under an .apk name.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                //下载apk
                downloadApk(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){

            //网页title
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            //web加载进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Values below 100 move the bar; reaching 100 hides it without resetting its
                // progress.
                if(newProgress!=100){
                    progressBar.setProgress(newProgress);
                }else{
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                return super.onJsAlert(view, url, message, result);
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recorded on every page start so the bridge methods, which run on the WebView's
                // bridge thread, can check the current page; the field is volatile for that
                // cross-thread read.
                pageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtils.d(TAG ,"onPageFinished");
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //密码的自动填充
        webSettings.setSavePassword(false);
        // LOAD_DEFAULT lets the WebView use its cache under normal HTTP caching rules; DOM storage
        // is enabled so the page can use localStorage.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);

        //web js交互
        webView.addJavascriptInterface(new JsBridge(),"mobile");
        //cookie设置
        String[] ids = CommonUtils.getOpenIds(MyApplication.getAppContext());
        // Stays empty when getOpenIds returns null or an empty array, so the cookie value then
        // starts with an empty id.
        String sCookie = "";
        if ( ids != null && ids.length > 0 ){
            LogUtils.d(TAG, "获取openid = "+ids[0]);
            sCookie = ids[0];
        }
        // The sync manager must exist before getInstance and sync are called; the cookie is set
        // and synced before loadUrl so the first page request carries it.
        CookieSyncManager.createInstance(MyApplication.getAppContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // Three fields joined by "!", for example id "abc" and version name "1.2" give
        // "xz_bz_appkey=abc!android!1.2; domain=" followed by AppUrl.DOMAN.
        sCookie = "xz_bz_appkey=" + sCookie + "!" + "android" + "!" + AppUtils.getVersionName() + "; domain=" + AppUrl.DOMAN;
        cookieManager.setCookie(AppUrl.DOMAN, sCookie);
        CookieSyncManager.getInstance().sync();

        if(articleUrl!=null){
            webView.loadUrl(articleUrl);
        }else{
            AppUtils.showToast(MyApplication.getAppContext(), "获取url失败");
        }
         Log.e("TAG", "收徒初始化完成");
    }



    //********************************************
    //
    // WEB 下载实现
    //=======================
    protected void downloadApk(String url){

        // Any failure, including the 10-second connect timeout, reaches onError, which shows the
        // error message and marks the notification as failed.
        RequestParams request = new RequestParams(url);
        request.setConnectTimeout(10000);
        // The 14-digit timestamp gives each download a new file name, but two downloads started in
        // the same second share one path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        request.setSaveFilePath(PathConfig.BASE_PATH+"TGApk/tuigung"+sdf.format(new Date())+".apk");
        // The returned Cancelable is kept so onDestroy can stop a download still in flight.
        downloadTask = x.http().get(request, new ProgressCallback<File>() {
            @Override
            public void onStarted() {
                AppUtils.showToast(MyApplication.getAppContext(), "开始后台下载...");
                // The null checks matter because onDestroy clears both fields, so callbacks that
                // arrive afterwards skip the notification.
                if(notificationBuilder != null && notificationManager != null){
                    notificationBuilder.setProgress(100, 0, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }
            }

            @Override
            public void onSuccess(File target) {
                onFileReady(target);
            }

            // Called only from onSuccess; install starts only when the saved file name ends in
            // ".apk".
            public void onFileReady(File file){

                AppUtils.showToast(MyApplication.getAppContext(), "下载成功");
                if(notificationBuilder != null && notificationManager != null){
                    notificationBuilder.setContentText("下载成功!");
                    // A max and progress of zero removes the progress bar from the notification
                    // and leaves only the text.
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }

                if(file.getName().endsWith(".apk")){
                    AppUtils.showToast(MyApplication.getAppContext(), "开始安装apk...请稍等");
                    AppUtils.installApk(WebActivity.this, file.getAbsolutePath(), false);
                }
            }

            @Override
            public void onLoading(long fileSize, long downloadedSize , boolean supportRanges) {
                // The multiplication happens in long before dividing, so large sizes neither
                // overflow nor truncate to zero early; for example, 500000 of 2000000 bytes gives
                // 500000*100/2000000 = 25. An unknown or zero size shows 0.
                int percent = fileSize > 0 ? (int)(downloadedSize*100/fileSize) : 0;

                if(notificationBuilder != null && notificationManager != null){
                    notificationBuilder.setProgress(100, percent, false);
                    notificationBuilder.setContentText(CommonUtils.formatFileSize(downloadedSize)+"/"+CommonUtils.formatFileSize(fileSize));
                    notificationManager.notify(1, notificationBuilder.build());
                }
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onError(Throwable e, boolean isUserCancel) {
                AppUtils.showToast(MyApplication.getAppContext(), "下载失败 "+e.getMessage());
                if(notificationBuilder != null && notificationManager != null){
                    notificationBuilder.setContentText("下载失败!");
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }
            }

            @Override
            public void onCancelled(CancelledException e) {
                LogUtils.d(TAG, "主动取消.."+e.getMessage());
            }

            @Override
            public void onWaiting() {

            }
        });
    }



    /**
     * shareType 1 sends the downloaded image to com.tencent.mm's timeline screen, and any other
     * value sends it to its ShareImgUI screen. The caption comes from the static title and
     * shareUrl, so those must be set before the call. This download is not stored in downloadTask,
     * so onDestroy does not cancel it.
     */
    private void downloadAndShareImage(String url,final int shareType){
        RequestParams request = new RequestParams(url);
        request.setConnectTimeout(10000);
        // The millisecond timestamp gives every image its own file under ShareImage.
        request.setSaveFilePath(PathConfig.BASE_PATH+"ShareImage/"+System.currentTimeMillis()+".jpg");
        x.http().get(request, new CommonCallback<File>() {
            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(File target) {
                onFileReady(target);
            }

            @Override
            public void onError(Throwable e, boolean isUserCancel) {
                LogUtils.d(TAG, "下载分享图片失败,"+e.getMessage());
                AppUtils.showToast(MyApplication.getAppContext(), "分享图片获取失败!请在设置中打开读写SD卡权限");
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            public void onFileReady(File file){

                LogUtils.d(TAG, "下载分享图片成功,"+file.getAbsolutePath());
                Uri uri = null;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    uri = FileProvider.getUriForFile(MyApplication.getAppContext(), "com.renterix.bz.fileprovider", file);
                }else{
                    uri = Uri.fromFile(file);
                }
                if(shareType == 1){ //分享到朋友圈
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the content URI,
                    // and FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("Kdescription", title+shareUrl);
                    ArrayList<String> imageList = new ArrayList<String>();
                    imageList.add(uri.getPath());
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivityForResult(intent, 1000);//1000朋友圈
                }else{ //分享到微信好友
                    // This branch sends only the image stream and sets no caption or permission
                    // flag.
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Tears down state that would otherwise outlive the activity: the static ShareAction,
     * notification id 1 and the pending download.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shareAction is static and was built with this activity, so it is cleared here to stop
        // later code from reaching a destroyed instance through it.
        if(shareAction != null){
            shareAction = null;
        }
        // notificationManager is cleared only inside this check, which works because initView
        // always sets the builder and the manager together.
        if(notificationBuilder != null){
            notificationBuilder = null;
            notificationManager.cancel(1);
            notificationManager = null;
        }
        // Cancelling lets the download callbacks end through onCancelled instead of writing to a
        // notification that is gone.
        if(downloadTask != null){
            LogUtils.d(TAG, "onDestroy -- "+downloadTask.isCancelled());
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    @Override
    public boolean isSupportSwipeBack() {
        return true;
    }


    /**
     * web交互
     */
    private final class JsBridge {

        /**
         * Receives a command string from the page. A non-empty string that does not start with
         * "http" is copied to the clipboard and the com.taobao.taobao app is launched. An http URL
         * opens that app's detail screen, and if that fails or the app is missing it falls back to
         * open(url, "1"), which shows the URL in OpenWebActivity. A null or empty string does
         * nothing.
         */
        @android.webkit.JavascriptInterface
        public void toOpenTaoBaoApp(String url){
            // Each bridge method begins with this check, so pages outside AppUrl.isAppPage get no
            // native behaviour; a page that has not started yet leaves pageUrl null.
            if (!AppUrl.isAppPage(pageUrl)) return;
            if(url != null && !"".equals(url) && !url.startsWith("http")){
                ClipboardManager cmb = (ClipboardManager) WebActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("text", url));
                if(AppUtils.isAppInstalled("com.taobao.taobao")){
                    AppUtils.showToast(MyApplication.getAppContext(), "淘口令 已复制到剪切板 ->自动打开 淘宝app");
                    try{
                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.taobao.taobao");
                        startActivity(intent);
                    }catch (Exception e ){
                        AppUtils.showToast(MyApplication.getAppContext(), "打开失败! 理由:没有安装淘宝app...");
                    }
                }else{
                    AppUtils.showToast(MyApplication.getAppContext(), "没有安装淘宝app...");
                }
            }else if(url != null && !"".equals(url) && url.startsWith("http")){
                if(AppUtils.isAppInstalled("com.taobao.taobao")){
                    try{
                        AppUtils.showToast(MyApplication.getAppContext(), "正在打开淘宝...请稍等");
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.setClassName("com.taobao.taobao", "com.taobao.tao.detail.activity.DetailActivity");
                        startActivity(intent);
                    }catch (Exception e ){
                        e.printStackTrace();
                        // Calls the bridge's own open method, which checks pageUrl again and posts
                        // what=101 to shareHandler.
                        open(url, "1");
                    }
                }else{
                    open(url, "1");
                }
            }
        }

        /**
         * 分享 不带 articleMode
         */
        @android.webkit.JavascriptInterface
        public void share(String title, String text, String image, String url){
            // Every share overload posts what=1 to shareHandler. Here the map has no
            // "articlemodel" key, so ShareHandler's article-mode override never applies, and
            // "wxurl" reaches it as null.
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        /**
         * 分享 带 articleMode
         */
        @android.webkit.JavascriptInterface
        public void share(String title, String text, String image, String url ,String articleModel){
            // Adds articleModel; ShareHandler switches to the ShareActivity route only when this
            // value and the configured article share mode are both "2".
            if (!AppUrl.isAppPage(pageUrl)) return;

            Map<String, String> map = new HashMap<String, String>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", articleModel);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        /**
         * The only share overload that passes wxurl, which ShareHandler forwards to ShareActivity
         * as the "wxurl" extra.
         */
        @android.webkit.JavascriptInterface
        public void share(String title, String text, String image, String url, String wxurl,String articleModel){
            if (!AppUrl.isAppPage(pageUrl)) return;
            LogUtils.d(TAG, "url = "+url+"\nwxurl = "+wxurl);
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", articleModel);
            map.put("wxurl", wxurl);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        // 加载提示 => 分享面板
        @android.webkit.JavascriptInterface
        public void shareImage(String title, String text, String image, String url, String wxurl,String articleModel){
            // Shows the loading toast and then the four-platform board, whose listener downloads
            // the image for both com.tencent.mm targets instead of sending text.
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", articleModel);
            map.put("wxurl", wxurl);

            //加载提示
            loadingHandler.sendMessage(loadingHandler.obtainMessage(1, new HashMap()));
            sdkShareHandler.sendMessage(sdkShareHandler.obtainMessage(1, map));
        }

        /**
         * 分享带文字的图片到微信
         */
        @android.webkit.JavascriptInterface
        public void shareImageWx(String url){
            // Unlike the other share methods, this one builds the image on another thread through
            // ShareImageTask; shareImageHandler is handed to the task, and its case 3 is the
            // branch that sends an image to ShareImgUI.
            if (!AppUrl.isAppPage(pageUrl)) return;
            //加载提示
            loadingHandler.sendMessage(loadingHandler.obtainMessage(1, new HashMap()));
            application.runOnOtherThread(
                    new ShareImageTask(shareImageHandler ,application, url, 3)
            );
        }

        /**
         * Skips the share board and shares the image straight to the target named by shareTarget.
         */
        @android.webkit.JavascriptInterface
        public void shareImageWXOrWEIXIN_CIRCLE(String title, String text, String image, String url, String wxurl,String articleModel,String shareTarget){
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, String> map = new HashMap<String, String>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", image);
            map.put("url", url);
            map.put("articlemodel", articleModel);
            map.put("wxurl", wxurl);
            // Upper-casing makes "wx" and "circle" match the "WX" and "CIRCLE" checks in
            // shareTargetHandler; a null shareTarget throws here before anything is posted.
            map.put("shareTarget", shareTarget.toUpperCase());

            shareTargetHandler.sendMessage(shareTargetHandler.obtainMessage(1, map));
        }



        @android.webkit.JavascriptInterface
        public void toOpenBrowser(String url){
            if (!AppUrl.isAppPage(pageUrl)) return;
            // Opens any URL the page passes with ACTION_VIEW, so the system picks the app that
            // handles it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }



        /**
         * openType "1" posts what=101 to shareHandler to open OpenWebActivity, and "2" posts
         * what=102 to downloadHandler to start downloadApk. Any other value is ignored, and a null
         * openType throws.
         */
        @android.webkit.JavascriptInterface
        public void open(String url, String openType){
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String,String> map = new HashMap<String, String>();
            map.put("url", url);
            map.put("openType", openType);
            if(openType.equals("1")){ //WEB OPEN
                 shareHandler.sendMessage(shareHandler.obtainMessage(101, map));
            }else if(openType.equals("2")){ //后台下载
                downloadHandler.sendMessage(downloadHandler.obtainMessage(102 , map));
            }
        }
    }


    /**
     * Moves downloadApk from the bridge thread onto the main thread; what values other than 102
     * are ignored.
     */
    private Handler downloadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 102: //后台下载
                    Map<String,String> map  = (Map<String,String>)msg.obj;
                    String url = map.get("url");
                    downloadApk(url);

                    break;
            }
        }
    };

    /**
     * Static nested handler that reaches the activity only through the reference given to its
     * constructor, and writes the outer class's static share fields directly.
     */
    static class ShareHandler extends Handler{

        private MyApplication application;
        private  WebActivity activity;
        private UMShareListener umShareListener;
        private ShareBoardlistener boardListener;
        public ShareHandler(MyApplication application, WebActivity activity,
                            UMShareListener umShareListener, ShareBoardlistener boardListener) {
            this.application = application;
            this.activity =activity;
            this.umShareListener = umShareListener;
            this.boardListener =  boardListener;


        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1 : //分享
                    Map<String, String> map  = (Map<String, String>)msg.obj;
                    // The "url" entry must not be null here, because toString on null throws.
                    String linkurl = map.get("url").toString();
                    String sharemodel = application.getConfig().getShareType(); // 分享方式: 1直接打开链接, 2 QQ分享, 3 分享页面
                    String articleModel  = map.get("articlemodel");
                    // Example: config share type "1", article share mode "2" and articlemodel "2"
                    // give "3", the ShareActivity route.
                    if ("2".equals(application.getConfig().getArticleShareMode()) && "2".equals(articleModel) ){
                        sharemodel = "3";
                    }


                    // An empty share domain clears the mode to "", which matches neither "3" nor
                    // "1" and falls through to the four-platform board in the final else.
                    if(CommonUtils.isEmpty(application.getShareConfig().getShareDomain())){//分享域名的配置
                        sharemodel = "";
                    }
                    if("3".equals(sharemodel)){ //分享页面
                        Intent intent = new Intent(activity, ShareActivity.class);
                        intent.putExtra("url", map.get("url"));
                        intent.putExtra("image", map.get("image"));
                        intent.putExtra("text", map.get("text"));
                        intent.putExtra("title", map.get("title"));
                        intent.putExtra("wxurl", map.get("wxurl"));
                        intent.putExtra("sharewechat", map.get("sharewechat"));

                        try{
                            activity.startActivity(intent);
                        }catch(Exception e){
                            // If ShareActivity cannot be started, the semicolon-separated helper
                            // package list is read, and an uninstall screen is opened for each
                            // listed package that is installed; for example, "a;b" checks both "a"
                            // and "b".
                            String delPkg = application.getConfig().getShareHelperPackages();

                            if(CommonUtils.isNotEmpty(delPkg)){
                                String[] pkgs = delPkg.split(";");
                                int i = 0 ;
                                for(String pkg : pkgs){
                                    try{
                                        if(PackageChecker.isInstalled(application.getApplicationContext(), pkg)){
                                            Intent  del = new Intent();
                                            Uri packageURI = Uri.parse("package:"+pkg);
                                            del.setAction(Intent.ACTION_DELETE);
                                            del.setData(packageURI);

                                            Toast.makeText(activity, "分享助手失效，请卸载分享助手重新安装", Toast.LENGTH_SHORT).show();
                                            activity.startActivity(del);
                                        }
                                    }catch(Exception e2){
                                        e2.printStackTrace();
                                    }
                                    // Counts each processed entry and returns from handleMessage
                                    // after the last one, so the break below is skipped on this
                                    // path.
                                    if(++ i == pkgs.length){
                                        return;
                                    }
                                }
                            }else{
                                // Reached when starting ShareActivity fails and no helper packages
                                // are configured.
                                Toast.makeText(activity, "分享失败，请安装分享助手", Toast.LENGTH_SHORT).show();
                            }

                        }
                    }else if("1".equals(sharemodel)){ //1直接打开linkurl
                        // Mode "1" leaves the share to whichever app handles the link URL.
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(linkurl));
                        activity.startActivity(intent);
                    }else{
                        // Built before the mode check because only the two board branches below
                        // use it; a null "image" entry throws here.
                        UMImage image = new UMImage(activity, map.get("image").toString());

                        if("2".equals(sharemodel)){ //三方分享
                            // Mode "2" shows only QQ and QZONE, and the result goes to
                            // umShareListener.
                            shareAction = new ShareAction(activity);
                            shareAction.setDisplayList(SHARE_MEDIA.QQ,
                                    SHARE_MEDIA.QZONE)
                                    .withText(map.get("text").toString())
                                    .withTitle(map.get("title").toString())
                                    .withMedia(image)
                                    .setCallback(umShareListener)
                                    .withTargetUrl(linkurl)
                                    .open();
                        }else{
                            // The payload is copied into the static fields before the board opens
                            // because shareBoardListener reads them only when the user taps a
                            // platform.
                            shareUrl = map.get("url");
                            title = map.get("title");
                            text = map.get("text");
                            imageUrl   = map.get("image");
                            shareWxUrl  = map.get("wxurl");

                            shareAction = new ShareAction(activity);
                            shareAction.setDisplayList(SHARE_MEDIA.WEIXIN,
                                    SHARE_MEDIA.WEIXIN_CIRCLE,
                                    SHARE_MEDIA.QQ,
                                    SHARE_MEDIA.QZONE)
                                    .setShareboardclickCallback(boardListener)
                                    .withText(text)
                                    .withTitle(title)
                                    .withTargetUrl(shareUrl)
                                    .open();
                        }

                    }


                    break;
                // Reuses the map variable declared in case 1, since both cases share one switch
                // scope.
                case 101:  //WEB OPEN
                    map  = (Map<String, String>)msg.obj;
                    Intent intent = new Intent(activity, OpenWebActivity.class);
                    intent.putExtra("url", map.get("url"));
                    activity.startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Board listener for ShareHandler's default branch. WEIXIN sends title+shareUrl as plain text
     * to ShareImgUI, WEIXIN_CIRCLE downloads imageUrl for the timeline, and other platforms share
     * directly through a new ShareAction with umShareListener.
     */
    private  ShareBoardlistener shareBoardListener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media ) {

            if(share_media == SHARE_MEDIA.WEIXIN){ //微信好友
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra( Intent.EXTRA_TEXT,title+shareUrl);
                // Request code 10001 labels the friend share; the timeline share uses 1000.
                startActivityForResult(intent , 10001);//10001朋友

            }else if(share_media == SHARE_MEDIA.WEIXIN_CIRCLE){ //朋友圈
                //下载图片后分享到微信朋友圈
                downloadAndShareImage(imageUrl, 1);
            }else{
                // Reassigns the static shareAction, so onDestroy clears this instance too.
                UMImage image = new UMImage(WebActivity.this, imageUrl);
                shareAction = new ShareAction(WebActivity.this);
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

    /**
     * Reports the result of shares that use this listener as a toast only; nothing else changes.
     */
    private  UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);

            Toast.makeText(WebActivity.this, "分享成功啦", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(WebActivity.this, "分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(WebActivity.this, "分享取消了", Toast.LENGTH_SHORT).show();


        }
    };


    //*********************************************
    //
    // 加载提示
    //*****************************************
    private Handler loadingHandler = new Handler(){

        // The map posted with what 1 is ignored; only the message type picks the toast.
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1 :
                    Toast.makeText(WebActivity.this,"数据获取中，请稍后...", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    //*********************************************
    //
    // 分享面板
    //****************************************
    private Handler sdkShareHandler = new Handler(){
        // Same payload copy and four-platform board as ShareHandler's default branch, but with
        // shareBoardClickListener, which sends images to both com.tencent.mm targets.
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1 :
                    final Map<String, String> map  = (Map<String, String>)msg.obj;

                    shareUrl = map.get("url");
                    title = map.get("title");
                    text = map.get("text");
                    imageUrl   = map.get("image");
                    shareWxUrl  = map.get("wxurl");

                    shareAction = new ShareAction(WebActivity.this);
                    shareAction.setDisplayList(SHARE_MEDIA.WEIXIN,
                            SHARE_MEDIA.WEIXIN_CIRCLE,
                            SHARE_MEDIA.QQ,
                            SHARE_MEDIA.QZONE)
                            .setShareboardclickCallback(shareBoardClickListener)
                            .withText(text)
                            .withTitle(title)
                            .withTargetUrl(shareUrl)
                            .open();
                    break;
            }
        }
    };

    // 按分享目标(微信好友/朋友圈)分享图片
    private Handler shareTargetHandler = new Handler(){
        // Stores the payload in the static fields so downloadAndShareImage can build the caption,
        // then shares the image to the target chosen by shareTarget.
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1 :
                    Map<String, String> map  = (Map<String, String>)msg.obj;

                    shareUrl = map.get("url");
                    title = map.get("title");
                    text = map.get("text");
                    imageUrl   = map.get("image");
                    shareWxUrl  = map.get("wxurl");

                    String shareTarget = map.get("shareTarget");
                    // "WX" shares to chat as type 2 and "CIRCLE" to the timeline as type 1; any
                    // other target stores the payload and shares nothing.
                    if(shareTarget.equals("WX")){
                        downloadAndShareImage(imageUrl, 2);
                        break;
                    }
                    if(shareTarget.equals("CIRCLE")){
                        downloadAndShareImage(imageUrl, 1);
                    }
                    break;
            }
        }
    };

    /**
     * The message object must be a map with a non-null "filepath" entry; msg.what 1 sends to the
     * timeline, 2 sends title+shareUrl as text, and 3 sends the image to chat.
     */
    private Handler shareImageHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            Map<String,String> map  = (Map<String, String>)msg.obj;
            String filepath = map.get("filepath").toString();
            // The URI is built for every case, even case 2, which sends only text; on Android N
            // and later it is a FileProvider URI so the receiving app can read the file.
            Uri imgUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(MyApplication.getAppContext(), "com.renterix.bz.fileprovider", new File(filepath)) : Uri.fromFile(new File(filepath));
            switch(msg.what){
                case 1:
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("Kdescription", title+shareUrl);
                    ArrayList<String> imageList = new ArrayList<String>();
                    imageList.add(imgUri.getPath());
                    intent.putExtra(Intent.EXTRA_STREAM, imgUri);
                    startActivityForResult(intent, 1000);//1000朋友圈

                    break;
                // Uses the static title and shareUrl rather than the file, so those fields must
                // already hold the current payload.
                case 2 : //微信聊天
                    Intent intent2 = new Intent(Intent.ACTION_SEND);
                    intent2.setType("text/plain");
                    intent2.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                    intent2.setAction(Intent.ACTION_SEND);
                    intent2.putExtra( Intent.EXTRA_TEXT,title+shareUrl);
                    startActivityForResult(intent2 , 10001);//10001朋友

                    break;
                case 3: //微信聊天
                    // Carries the image stream with no caption and no read-permission flag.
                    Intent intent3 = new Intent();
                    intent3.setType("image/*");
                    intent3.setComponent(new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI"));
                    intent3.setAction(Intent.ACTION_SEND);
                    intent3.putExtra(Intent.EXTRA_STREAM, imgUri);
                    startActivity(intent3);
                    break;


            }
        }
    };

    /**
     * Unlike shareBoardListener, WEIXIN here downloads and sends the image rather than text, so
     * both com.tencent.mm targets get the picture; other platforms share directly without storing
     * the ShareAction.
     */
    private  ShareBoardlistener shareBoardClickListener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media ) {

            if(share_media == SHARE_MEDIA.WEIXIN){ //微信好友
                downloadAndShareImage(imageUrl , 2);

            }else if(share_media == SHARE_MEDIA.WEIXIN_CIRCLE){ //朋友圈
                downloadAndShareImage(imageUrl, 1);
            }else{
                UMImage image = new UMImage(WebActivity.this, imageUrl);
                new ShareAction(WebActivity.this).setPlatform(share_media).withText(text)
                        .withTitle(title).setCallback(umShareListener)
                        .withMedia(image).withTargetUrl(shareUrl).share();
            }
        }
    };


}
