/*
 * Hosts a WebView page inside MainActivity. It loads the URL passed as the "wd_url" argument with
 * an identifying cookie, and exposes a JavaScript object named "mobile" that app pages use for
 * logout, sharing, in-app or external link opening and APK downloads. Bridge calls arrive on a
 * WebView thread, so each one packs its arguments into a Map and posts it to a Handler, which acts
 * on the thread the Handlers were built on. Share values sit in static fields that the handlers
 * write and that the share-board listeners and the image download callback read later. initView
 * must run before initData, and onDestroyView cancels the download notification and the last
 * download.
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
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.liaoinstan.springview.widget.SpringView;
import com.renterix.bz.R;
import com.renterix.bz.activity.login.LoginActivity;
import com.renterix.bz.activity.main.MainActivity;
import com.renterix.bz.activity.web.OpenWebActivity;
import com.renterix.bz.base.BaseFragment;
import com.renterix.bz.base.MyApplication;
import com.renterix.bz.net.AppUrl;
import com.renterix.bz.share.PackageChecker;
import com.renterix.bz.share.ShareActivity;
import com.renterix.bz.share.ShareImageTask;
import com.renterix.bz.share.WebDataCleaner;
import com.renterix.bz.utils.AppUtils;
import com.renterix.bz.utils.ArtLinkOpener;
import com.renterix.bz.utils.CommonUtils;
import com.renterix.bz.utils.LogUtils;
import com.renterix.bz.utils.PathConfig;
import com.renterix.bz.utils.PrefUtils;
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

public class WDFragment extends BaseFragment {

    //webview
    public WebView webView;

    //springview
    private SpringView springView;
    //系统加载异常显示界面
    private LinearLayout errorLayout;
    /**
     * Page to load, read from the "wd_url" argument in onCreate. When it stays null, initData
     * shows a failure toast and pull-to-refresh does nothing.
     */
    private String wdUrl = null;
    /**
     * Host context saved in onAttach. initView uses it for the notification service and builder,
     * and downloadApk passes it to the APK installer.
     */
    private Context mContext;
    //加载标题
    private TextView titleView;
    /**
     * Its listener only records the last long-press coordinates into longPressX and longPressY.
     * The image menu itself is driven by the WebView's own long-click listener set in initView.
     */
    private GestureDetector gestureDetector;
    //长按事件的坐标
    private int longPressX;
    private int longPressY;
    //主页面
    private MainActivity mainActivity;
    //判断加载进度
    private int loadState = 0;
    //全局application
    private MyApplication application = null;
    //分享的标题,链接,图片,内容
    static String title;
    /**
     * Like title above, text, imageUrl, shareUrl and wxUrl are static, so every instance of this
     * fragment and the static ShareHandler see the same values. Whichever handler wrote last
     * decides what the board listeners and shareImageToWeChat send.
     */
    static String text;
    static String imageUrl;
    static String shareUrl;
    static String wxUrl;
    static String emptyText = "";
    //下载通知
    private NotificationManager notificationManager;
    /**
     * One builder is reused for every update of notification id 1 during a download. onDestroyView
     * nulls it and the manager, and the download callbacks check for null before each update.
     */
    private NotificationCompat.Builder notificationBuilder;
    //保存图片时指定的图片URL
    private String longPressExtra = "";
    //当前页面地址，只有本站页面可以调用js接口
    private volatile String pageUrl;

    //处理分享和打开链接事件
    ShareHandler shareHandler;

    //------------------------------------------------------

    private final String TAG = "WDFragment";

    /**
     * Handle of the download started by downloadApk. A second download overwrites it, so
     * onDestroyView can cancel only the most recent one.
     */
    private org.xutils.common.Callback.Cancelable downloadTask = null;

    //分享到指定目标
    private Handler shareTargetHandler = new Handler() {
        // Handles what 1 from shareImageWXOrWEIXIN_CIRCLE. It stores the share fields, then
        // downloads imageUrl and sends it to the circle (target 1) for "CIRCLE" or to a friend
        // chat (target 2) for "WX". The bridge upper-cases the target, so "wx" from the page also
        // matches. Any other target only updates the stored fields.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Map<String, Object> map = (Map<String, Object>) msg.obj;
                    shareUrl = (String) map.get("url");
                    title = (String) map.get("title");
                    text = (String) map.get("text");
                    imageUrl = (String) map.get("image");
                    wxUrl = (String) map.get("wxurl");
                    String shareTarget = (String) map.get("shareTarget");

                    //分享到微信好友
                    if (shareTarget.equals("WX")) {
                        shareImageToWeChat(imageUrl, 2);//分享到微信
                    } else if (shareTarget.equals("CIRCLE")) {
                        //分享到微信朋友圈
                        shareImageToWeChat(imageUrl, 1);
                    }

                    break;
            }

        }
    };

    //退出登录回调
    private Handler logoutHandler = new Handler() {
        // Runs the logout posted by JsBridge.cancel. It blanks the page, wipes the saved
        // credentials, token and bottom-menu cache, and clears WebView data. It then opens
        // LoginActivity and finishes the host, so back does not return here.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //清空webview页面
                    webView.loadUrl("about:blank");
                    //删除用户信息
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    PrefUtils.putString(MyApplication.getAppContext(), "username", "");
                    PrefUtils.putString(MyApplication.getAppContext(), "password", "");
                    PrefUtils.putString(MyApplication.getAppContext(), "phone_token", "");
                    PrefUtils.putString(MyApplication.getAppContext(), "bottomMenuData", "");
                    PrefUtils.putString(MyApplication.getAppContext(), "bottomVersion", "");
                    // The path is read from the WebView's context before finish is called below.
                    // It is the same private "database" directory that initData gives to
                    // setDatabasePath.
                    String cachePath = webView.getContext().getDir("database", Context.MODE_PRIVATE).getAbsolutePath();
                    //清除缓存
                    WebDataCleaner.clear(getContext(), cachePath);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                    break;
            }

        }
    };

    //下载指定url
    private Handler openUrlHandler = new Handler() {
        // Handles what 102, posted by JsBridge.open with openType "2", by passing the map's url to
        // downloadApk.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    Map<String, Object> map = (Map<String, Object>) msg.obj;
                    String url = (String) map.get("url");
                    downloadApk(url);
                    break;
            }

        }
    };

    //数据获取中提示
    private Handler loadingHandler = new Handler() {
        // Shows a short wait toast. shareImage and shareImageWx post it before their slower work
        // starts.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(getActivity(), "数据获取中，请稍后...", Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    //打开分享面板
    private Handler shareActionHandler = new Handler() {
        // Handles what 1 from shareImage by storing the share fields and opening a board limited
        // to four platforms. Taps go to simpleBoardListener, which reads the stored fields, so
        // they are set before open is called.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Map<String, Object> map = (Map<String, Object>) msg.obj;
                    shareUrl = (String) map.get("url");
                    title = (String) map.get("title");
                    text = (String) map.get("text");
                    imageUrl = (String) map.get("image");
                    wxUrl = (String) map.get("wxurl");
                    ShareAction shareAction = new ShareAction(getActivity()).setDisplayList(
                            SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                            .setShareboardclickCallback(simpleBoardListener)
                            .withText(text).withTitle(title).withTargetUrl(shareUrl);
                    shareAction.open();
                    break;
            }

        }
    };

    /**
     * Board listener handed to ShareHandler. A WeChat friend tap sends title + shareUrl as plain
     * text straight to the WeChat share activity, with no image. A circle tap downloads imageUrl
     * first, and other platforms go through the Umeng ShareAction with the image and
     * umShareListener. All values come from the static share fields, which ShareHandler fills
     * before opening this board.
     */
    private ShareBoardlistener boardListener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform share, SHARE_MEDIA share_media) {
            if (share_media == SHARE_MEDIA.WEIXIN) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); // 纯文本
                intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                intent.setAction(Intent.ACTION_SEND);
                // The two values are joined with no separator, so title "Hi" and shareUrl "X" give
                // the text "HiX".
                intent.putExtra(Intent.EXTRA_TEXT, title + shareUrl);
                startActivityForResult(intent, 10001);
            } else if (share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
                //下载图片后分享到微信朋友圈
                shareImageToWeChat(imageUrl, 1);
            } else {
                UMImage image = new UMImage(getActivity(), imageUrl);
                new ShareAction(getActivity()).setPlatform(share_media)
                        .withText(text).withTitle(title).setCallback(umShareListener).withMedia(image).withTargetUrl(shareUrl)//shareUrl
                        .share();
            }
        }
    };

    private Handler shareFileHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Map<String, Object> map = (Map<String, Object>) msg.obj;
            String filePath = map.get("filepath").toString();
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(MyApplication.getAppContext(), "com.renterix.bz.fileprovider", new File(filePath));

            } else {
                uri = Uri.fromFile(new File(filePath));
            }

            switch (msg.what) {
                case 1://微信朋友圈

                    // The circle share attaches the image as EXTRA_STREAM and puts title +
                    // shareUrl in the "Kdescription" extra. It grants read permission on the
                    // content URI so the receiving app can open the file.
                    Intent intent = new Intent();
                    ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("Kdescription", title + shareUrl);

                    ArrayList<String> imageUris = new ArrayList<String>();
                    imageUris.add(uri.getPath());

                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    startActivityForResult(intent, 1000);
                    break;
                case 2://分享给微信好友
                    // Case 2 ignores the file and sends only title + shareUrl as text, the same as
                    // boardListener's friend branch.
                    Intent intent2 = new Intent(Intent.ACTION_SEND);
                    intent2.setType("text/plain"); // 纯文本
                    intent2.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                    intent2.setAction(Intent.ACTION_SEND);
                    intent2.putExtra(Intent.EXTRA_TEXT, title + shareUrl);
                    startActivityForResult(intent2, 10001);
                    break;
                case 3://只分享图片
                    // Case 3 matches the 3 that shareImageWx passes to ShareImageTask. It sends
                    // only the image, with no text.
                    Intent intent3 = new Intent();
                    intent3.setType("image/*");
                    intent3.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                    intent3.setAction(Intent.ACTION_SEND);
                    intent3.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(intent3);
                    break;
            }
        }
    };


    //分享面板回调
    ShareBoardlistener simpleBoardListener = new ShareBoardlistener() {
        // Board listener used by shareActionHandler. Unlike boardListener, a WeChat friend tap
        // downloads imageUrl and sends the picture (target 2) rather than text. The circle and
        // other branches behave the same as there.
        @Override
        public void onclick(SnsPlatform share, SHARE_MEDIA share_media) {
            //分享面板参数
            if (share_media == SHARE_MEDIA.WEIXIN) {//wx好友
                shareImageToWeChat(imageUrl, 2);//分享到微信
            } else if (share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {//wx朋友圈

                shareImageToWeChat(imageUrl, 1);


            } else {
                UMImage image = new UMImage(getActivity(), imageUrl);
                new ShareAction(getActivity()).setPlatform(share_media).withText(text).withTitle(title)
                        .setCallback(umShareListener).withMedia(image).withTargetUrl(shareUrl)//shareUrl
                        .share();
            }
        }
    };

    //分享回调
    private UMShareListener umShareListener = new UMShareListener() {
        // Reports the Umeng share result with a toast. It is attached only in the non-WeChat
        // branches of the two board listeners and on ShareHandler's QQ/QZone board.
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

    /**
     * 供网页调用的JS接口
     */
    private final class JsBridge {

        /**
         * Every bridge method first returns unless AppUrl.isAppPage accepts pageUrl, the URL
         * recorded in onPageStarted. pageUrl is volatile because it is written on the UI thread
         * and read on the bridge thread. This method opens the "tx" target through ArtLinkOpener.
         */
        @JavascriptInterface
        public void toTXFragment() {
            if (!AppUrl.isAppPage(pageUrl)) return;
            ArtLinkOpener.getInstance().open(getActivity(), "tx", 0);
        }

        /**
         * js调用 点击退出登录
         */
        @JavascriptInterface
        public void cancel() {
            if (!AppUrl.isAppPage(pageUrl)) return;
            LogUtils.d(TAG, "退出------------------------");
            // The map is empty; logoutHandler only looks at msg.what.
            Map<String, Object> tempMap = new HashMap<>();
            logoutHandler.sendMessage(logoutHandler.obtainMessage(1, tempMap));
        }

        /**
         * 分享
         *
         * @param title
         * @param text
         * @param imgUrl
         * @param url    点击之后的链接
         */
        @JavascriptInterface
        public void share(String title, String text, String imgUrl, String url) {
            // The three share overloads differ only in which keys they put, and JavaScript picks
            // one by argument count. With four arguments, "articlemodel" and "wxurl" are absent,
            // so ShareHandler reads them as null, which never matches "2" in its article-mode
            // check.
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, Object> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", imgUrl);
            map.put("url", url);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        @JavascriptInterface
        public void share(String title, String text, String imgUrl, String url, String articlemodel) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, Object> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", imgUrl);
            map.put("url", url);
            map.put("articlemodel", articlemodel);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        @JavascriptInterface
        public void share(String title, String text, String imgUrl, String url, String wxUrl, String articlemodel) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, Object> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", imgUrl);
            map.put("url", url);
            map.put("articlemodel", articlemodel);
            map.put("wxurl", wxUrl);
            shareHandler.sendMessage(shareHandler.obtainMessage(1, map));
        }

        @JavascriptInterface
        public void shareImage(String title, String text, String imgUrl, String url, String wxUrl, String articlemodel) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, Object> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", imgUrl);
            map.put("url", url);
            map.put("articlemodel", articlemodel);
            map.put("wxurl", wxUrl);
            // Shows the wait toast, then opens the four-platform board through shareActionHandler
            // rather than ShareHandler, so the configured share type is not consulted here.
            loadingHandler.sendMessage(loadingHandler.obtainMessage(1, new HashMap<String, Object>()));
            shareActionHandler.sendMessage(shareActionHandler.obtainMessage(1, map));
        }

        /**
         * 只分享图片到微信
         *
         * @param url
         */
        @JavascriptInterface
        public void shareImageWx(String url) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            loadingHandler.sendMessage(loadingHandler.obtainMessage(1, new HashMap<String, Object>()));
            // Downloads the image on another thread through ShareImageTask with target 3. The task
            // is given shareFileHandler to report back to.
            application.runOnOtherThread(new ShareImageTask(shareFileHandler, application, url, 3));
        }

        /**
         * 用浏览器打开链接
         *
         * @param url
         */
        @JavascriptInterface
        public void toOpenBrowser(String url) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            // Hands the URL to whatever app handles ACTION_VIEW for it. startActivity throws
            // ActivityNotFoundException if no app does.
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }

        /**
         * 打开指定链接
         *
         * @param url
         * @param openType 1:内部浏览器
         *                 2:下载
         */
        @JavascriptInterface
        public void open(String url, String openType) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, Object> tempMap = new HashMap<>();
            tempMap.put("url", url);
            tempMap.put("openType", openType);

            // openType must be non-null. "1" goes to ShareHandler what 101 (OpenWebActivity) and
            // "2" goes to openUrlHandler what 102 (download); any other value does nothing.
            if (openType.equals("1")) {//启动内部浏览器
                shareHandler.sendMessage(shareHandler.obtainMessage(101, tempMap));
            } else if (openType.equals("2")) {//下载
                openUrlHandler.sendMessage(openUrlHandler.obtainMessage(102, tempMap));
            }
        }

        /**
         * 分享图片到微信或微信朋友圈
         */
        @JavascriptInterface
        public void shareImageWXOrWEIXIN_CIRCLE(String title, String text, String imgUrl, String url, String wxUrl, String articlemodel, String shareTarget) {
            if (!AppUrl.isAppPage(pageUrl)) return;
            Map<String, Object> map = new HashMap<>();
            map.put("title", title);
            map.put("text", text);
            map.put("image", imgUrl);
            map.put("url", url);
            map.put("articlemodel", articlemodel);
            map.put("wxurl", wxUrl);
            // Upper-casing lets the page pass "wx" or "circle". shareTarget must be non-null
            // because toUpperCase is called on it.
            map.put("shareTarget", shareTarget.toUpperCase());
            shareTargetHandler.sendMessage(shareTargetHandler.obtainMessage(1, map));
        }

    }

    //---------------------- ----------------------------------


    static class ShareHandler extends Handler {

        /**
         * ShareHandler is static and keeps the references passed to its constructor instead of
         * reaching into the fragment. It still writes the fragment's static share fields in its
         * default branch.
         */
        private com.renterix.bz.base.MyApplication application;

        private Activity activity;

        private UMShareListener umShareListener;

        private ShareBoardlistener boardListener;

        /**
         * initData builds it with boardListener, not simpleBoardListener, so WeChat friend taps
         * from its board send text rather than an image.
         */
        public ShareHandler(com.renterix.bz.base.MyApplication application, Activity activity, UMShareListener umShareListener, ShareBoardlistener boardListener) {
            this.application = application;
            this.activity = activity;
            this.umShareListener = umShareListener;
            this.boardListener = boardListener;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    Map<String, Object> map = (Map<String, Object>) msg.obj;
                    // url is required here, because toString is called on it before any branch is
                    // chosen.
                    String url = map.get("url").toString();

                    //全局分享方式
                    String shareType = application.getConfig().getShareType();
                    String articlemodel = (String) map.get("articlemodel");
                    if ("2".equals(application.getConfig().getArticleShareMode())) {
                        if ("2".equals(articlemodel)) {
                            shareType = "3";
                        }
                    }

                    if (CommonUtils.isEmpty(application.getShareConfig().getShareDomain())) {
                        shareType = "";
                    }

                    //分享助手分享和内置分享
                    if ("3".equals(shareType)) {//分享助手
                        // Type "3" hands the share values to ShareActivity as string extras.
                        Intent intent = new Intent(activity, ShareActivity.class);
                        intent.putExtra("url", (String) map.get("url"));
                        intent.putExtra("image", (String) map.get("image"));
                        intent.putExtra("text", (String) map.get("text"));
                        intent.putExtra("title", (String) map.get("title"));
                        intent.putExtra("wxurl", (String) map.get("wxurl"));
                        intent.putExtra("sharewechat", (String) map.get("sharewechat"));

                        // If the helper cannot start, each ";"-separated name from
                        // getShareHelperPackages is checked, e.g. "p1;p2" gives two checks. Every
                        // installed package gets a toast and an uninstall (ACTION_DELETE) prompt,
                        // and an exception on one package is printed without stopping the loop.
                        // With no names configured, the user is told to install the helper.
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            //分享助手无法启动时,提示卸载配置中已安装的分享助手
                            String pkgNames = application.getConfig().getShareHelperPackages();
                            if (CommonUtils.isNotEmpty(pkgNames)) {
                                String[] split = pkgNames.split(";");
                                int i = 0;
                                for (String pkgName : split) {
                                    try {
                                        if (PackageChecker.isInstalled(application.getApplicationContext(), pkgName)) {
                                            Intent mIntent = new Intent();
                                            Uri packageURI = Uri.parse("package:" + pkgName);
                                            mIntent.setAction(Intent.ACTION_DELETE);
                                            mIntent.setData(packageURI);
                                            Toast.makeText(activity, "分享助手失效，请卸载分享助手重新安装", Toast.LENGTH_SHORT).show();
                                            activity.startActivity(mIntent);
                                        }

                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }

                                    i++;
                                    if (i == pkgNames.split(";").length) {
                                    }

                                }
                            } else {
                                Toast.makeText(activity, "分享失败，请安装分享助手", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if ("1".equals(shareType)) {//外部浏览器

                        // Type "1" opens the share URL in an external viewer instead of sharing
                        // it.
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(url));
                        activity.startActivity(intent);
                    } else {
                        // image, text and title must be non-null in this branch, because toString
                        // is called on each of them.
                        UMImage image = new UMImage(activity, map.get("image").toString());

                        if ("2".equals(shareType)) {//QQ分享
                            // Type "2" shows only QQ and QZone and reports results through
                            // umShareListener.
                            ShareAction shareAction = new ShareAction(activity).setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                                    .withText(map.get("text").toString())
                                    .withTitle(map.get("title").toString())
                                    .withMedia(image).setCallback(umShareListener)
                                    .withTargetUrl(url);//shareUrl
                            shareAction.open();

                        } else {//QQ,QZone,微信,微信朋友圈
                            // Any other type, including "" from an empty share domain, stores the
                            // fields first, because boardListener reads them when a platform is
                            // tapped.
                            shareUrl = (String) map.get("url");
                            title = (String) map.get("title");
                            text = (String) map.get("text");
                            imageUrl = (String) map.get("image");
                            wxUrl = (String) map.get("wxurl");
                            ShareAction shareAction = new ShareAction(activity).setDisplayList(
                                    SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                                    .setShareboardclickCallback(boardListener)
                                    .withText(text).withTitle(title).withTargetUrl(shareUrl);
                            shareAction.open();
                        }
                    }
                    break;

                case 4:
                    LogUtils.d("WDFragment", "444444444444444444444444444444444");
                    break;
                case 101:
                    // what 101 comes from JsBridge.open with openType "1" and opens the URL in
                    // OpenWebActivity.
                    Map<String, Object> tempMap = (Map<String, Object>) msg.obj;
                    //-----------------------------------
                    Intent intent = new Intent(activity, OpenWebActivity.class);
                    intent.putExtra("url", (String) tempMap.get("url"));
                    activity.startActivity(intent);
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The host must be a MainActivity; any other host makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments or no "wd_url" entry, wdUrl stays null.
        Bundle arguments = getArguments();
        if (arguments != null) {
            wdUrl = arguments.getString("wd_url");
            LogUtils.d("WDFragment", "wd_url = " + wdUrl);
        }
    }

    @Override
    protected int getLayoutView() {
        return R.layout.fragment_wd_layout;
    }

    @Override
    protected void initView(View contentView) {
        // application must be set here, because initData passes it to the ShareHandler
        // constructor.
        application = MyApplication.getSingleton();

        //初始化下载通知栏
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Title, icon and auto-cancel are set once here; the download callbacks change only the
        // text and progress.
        notificationBuilder = new NotificationCompat.Builder(mContext);
        notificationBuilder.setContentTitle("正在下载...");
        notificationBuilder.setSmallIcon(R.mipmap.app_logo);
        notificationBuilder.setAutoCancel(true);

        errorLayout = (LinearLayout) contentView.findViewById(R.id.ll_load_error_layout);

        webView = (WebView) contentView.findViewById(R.id.webview_wd_layout);
        titleView = (TextView) contentView.findViewById(R.id.tv_tool_bar_title);
        springView = (SpringView) contentView.findViewById(R.id.wd_springview);
        //点击重新加载
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the error view swaps back to the refresh container and calls callFresh,
                // which runs onRefresh below and reloads wdUrl.
                springView.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                if (springView != null) {
                    springView.callFresh();
                }
            }
        });

        //刷新控件
        springView.setType(SpringView.Type.FOLLOW);
        // Pull-down works from the top only, and onLoadmore is left empty, so pulling up does
        // nothing.
        springView.setGive(SpringView.Give.TOP);
        springView.setHeader(new com.liaoinstan.springview.container.DefaultHeader(getContext()));
        springView.setListener(new SpringView.OnFreshListener() {

            @Override
            public void onRefresh() {

                if (wdUrl != null) {
                    loadState = 1;
                    //刷新
                    webView.loadUrl(wdUrl);

                    // Reloading wdUrl, rather than the current page, always returns to the start
                    // page. Clearing history about a second later, once the new load has begun,
                    // drops earlier entries so back does not lead to pages from before the
                    // refresh.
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

        //记录长按坐标
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                longPressX = (int) e.getX();
                longPressY = (int) e.getY();
            }

        });

        //图片区域长按监听
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // For IMAGE_TYPE, the hit-test extra is the image URL, kept in longPressExtra for
                // the save button. Other types show nothing, but returning true still consumes
                // every long press, so the WebView's default long-press handling does not run.
                WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                int type = result.getType();
                longPressExtra = result.getExtra();
                switch (type) {
                    case WebView.HitTestResult.IMAGE_TYPE:
                        //触发图片
                        showImageMenu(v);
                        break;
                }
                return true;
            }

        });
    }


    /**
     * 展示保存图片Menu
     *
     * @param v
     */
    private void showImageMenu(View v) {

        // The popup is as wide as the screen and 40dp tall, converted to pixels. It is shown at
        // the bottom of the window rather than at the press point.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        final ActionPopupWindow actionPopup = new ActionPopupWindow(getContext(), 5,
                screenWidth, AppUtils.dip2px(MyApplication.getAppContext(), 40.0F));
        int[] location = new int[2];
        v.getLocationInWindow(location);
        actionPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);

        View btnSave = actionPopup.getItemView(R.id.item_longclicked_saveImage);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionPopup.dismiss();
                // Dismisses the popup first, then saves the URL captured on the long press.
                saveImage(longPressExtra);
            }

        });

    }


    /**
     * 保存图片
     *
     * @param extra
     */
    private void saveImage(String extra) {
        // Each save goes to ShareImage/task/<current millis>.jpg under PathConfig.BASE_PATH, so
        // separate saves get separate files. A toast reports the saved path or the error message.
        RequestParams downloadRequest = new RequestParams(extra);
        downloadRequest.setSaveFilePath(PathConfig.BASE_PATH + "ShareImage/task/" + System.currentTimeMillis() + ".jpg");
        x.http().get(downloadRequest, new org.xutils.common.Callback.CommonCallback<File>() {
            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(File file) {
                handleFile(file);
            }

            public void handleFile(File file) {
                AppUtils.showToast(MyApplication.getAppContext(), "图片保存成功!\n保存路径:" + file.getAbsolutePath());


            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                AppUtils.showToast(MyApplication.getAppContext(), "图片保存失败!\n原因: " + throwable.getMessage());
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {
            }
        });
    }

    @Override
    protected void initData() {

        // ShareHandler is created before the bridge is registered further down, so no page can
        // call share or open while shareHandler is still null.
        shareHandler = new ShareHandler(application, getActivity(), umShareListener, boardListener);

        // Every download the page starts, whatever its type, goes through downloadApk.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                downloadApk(url);
            }
        });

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
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records the URL that every bridge method checks with AppUrl.isAppPage.
                pageUrl = url;
                LogUtils.d("WDFragment", "开始加载-- " + System.currentTimeMillis());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // http and https requests keep normal handling. Other schemes containing ".qq.com"
                // are also opened in an external app. Returning null tells the WebView to load the
                // resource itself in either case.
                if (url.startsWith("http") || url.startsWith("https")) {
                    return super.shouldInterceptRequest(view, url);
                }

                if (url.indexOf(".qq.com") > -1) {
                    //调用系统默认的浏览器或者QQ浏览器
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return null;
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures swap in the error layout; failed subresources such as
                // images leave the page shown. This overload is called on API 23 and later.
                if (!request.isForMainFrame()) return;
                springView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtils.d("WDFragment", "加载完成-- " + System.currentTimeMillis());
                if (springView != null) {
                    // Ends the pull-to-refresh animation after both first loads and refreshes.
                    springView.onFinishFreshAndLoad();
                }
                LogUtils.d("WDFragment", "onPageFinished");
            }

        });

        WebSettings webSettings = webView.getSettings();
        // JavaScript must stay enabled for the "mobile" bridge added below. DOM storage and the
        // private database path serve the page's own storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSavePassword(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true); //开启DOM存储
        webSettings.setAllowFileAccess(true);
        webSettings.setGeolocationEnabled(true);
        String databasePath = webView.getContext().getDir("database", Context.MODE_PRIVATE).getAbsolutePath();
        //H5sql缓存
        webSettings.setDatabasePath(databasePath);

        // Pages reach JsBridge as window.mobile, e.g. mobile.share(title, text, image, url).
        webView.addJavascriptInterface(new JsBridge(), "mobile");

        String[] openids = CommonUtils.getOpenIds(MyApplication.getAppContext());
        // The first stored open id goes into the cookie, or "" when there is none.
        String openid = "";
        if (openids != null && openids.length > 0) {
            LogUtils.d("WDFragment", "获取openid = " + openids[0]);
            openid = openids[0];
        }


        CookieSyncManager.createInstance(MyApplication.getAppContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // Example: open id "abc" and version name "v" give "xz_bz_appkey=abc!android!v; domain="
        // followed by AppUrl.DOMAN. The cookie is set and synced before loadUrl, so the first
        // request carries it.
        String value = "xz_bz_appkey=" + openid + "!android!" + AppUtils.getVersionName() + "; domain=" + AppUrl.DOMAN;
        cookieManager.setCookie(AppUrl.DOMAN, value);
        CookieSyncManager.getInstance().sync();


        if (wdUrl != null) {
            // loadState is 1 once a load has been requested and 0 when there was no URL.
            loadState = 1;
            webView.loadUrl(wdUrl);

        } else {
            loadState = 0;
            AppUtils.showToast(MyApplication.getAppContext(), "获取url失败");
        }
        Log.e("TAG", "我的初始化完成");
    }


    //下载APK文件
    protected void downloadApk(String url) {
        RequestParams downloadRequest = new RequestParams(url);
        // The connect timeout is 10 seconds. The file is saved as
        // TGApk/tuigung<yyyyMMddHHmmss>.apk under PathConfig.BASE_PATH, so downloads started in
        // different seconds do not overwrite each other.
        downloadRequest.setConnectTimeout(10000);

        SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmss");
        String fName = PathConfig.BASE_PATH + "TGApk/tuigung" + formater.format(new Date()) + ".apk";

        downloadRequest.setSaveFilePath(fName);
        // Progress and result are mirrored to notification id 1. Each update checks the builder
        // and manager first, because onDestroyView nulls them.
        downloadTask = x.http().get(downloadRequest, new org.xutils.common.Callback.ProgressCallback<File>() {
            @Override
            public void onFinished() {
            }

            @Override
            public void onWaiting() {
            }

            @Override
            public void onSuccess(File file) {
                handleFile(file);
            }

            public void handleFile(File file) {
                AppUtils.showToast(MyApplication.getAppContext(), "下载成功");
                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setContentText("下载成功!");
                    // setProgress(0, 0, false) removes the progress bar from the finished
                    // notification.
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }

                // Installation starts only when the saved file name ends in ".apk".
                if (file.getName().endsWith(".apk")) {
                    AppUtils.showToast(MyApplication.getAppContext(), "开始安装apk...请稍等");
                    AppUtils.installApk(mContext, file.getAbsolutePath(), false);
                }


            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                AppUtils.showToast(MyApplication.getAppContext(), "下载失败 " + throwable.getMessage());
                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setContentText("下载失败!");
                    notificationBuilder.setProgress(0, 0, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }
            }

            @Override
            public void onStarted() {
                AppUtils.showToast(MyApplication.getAppContext(), "开始后台下载...");
                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setProgress(100, 0, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }
            }

            @Override
            public void onLoading(long count, long current, boolean done) {
                // The percentage is computed in long math as current*100/count; e.g. 500000 of
                // 2000000 bytes gives 25. A zero or unknown length gives 0 instead of dividing by
                // zero.
                int pProgress = count > 0 ? (int) ((current * 100) / count) : 0;

                if (notificationBuilder != null && notificationManager != null) {
                    notificationBuilder.setProgress(100, pProgress, false);
                    notificationBuilder.setContentText(CommonUtils.formatFileSize(current) + "/" + CommonUtils.formatFileSize(count));
                    notificationManager.notify(1, notificationBuilder.build());
                }

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {
                LogUtils.d(TAG, "主动取消.." + e.getMessage());
            }
        });

    }


    //分享图片
    private void shareImageToWeChat(String url, final int shareTarget) {
        // Every call saves to ShareImage/abcd.jpg, so each share overwrites the previous image.
        // shareTarget 1 sends to the circle with a caption; any other value sends the image alone
        // to a friend chat.
        RequestParams downloadRequest = new RequestParams(url);
        downloadRequest.setConnectTimeout(10000);
        downloadRequest.setSaveFilePath(PathConfig.BASE_PATH + "ShareImage/abcd.jpg");
        x.http().get(downloadRequest, new org.xutils.common.Callback.CommonCallback<File>() {
            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(File file) {
                handleFile(file);
            }

            public void handleFile(File file) {
                LogUtils.d(TAG, "下载分享图片成功," + file.getAbsolutePath());
                Uri uri = null;
                // Same URI choice as shareFileHandler: a FileProvider content URI from Android 7.0
                // on, a file URI before it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0写法
                    uri = FileProvider.getUriForFile(MyApplication.getAppContext(), "com.renterix.bz.fileprovider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                //1,微信朋友圈
                if (shareTarget == 1) {
                    Intent intent = new Intent();
                    ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The caption is read from the static share fields at the moment the download
                    // completes.
                    intent.putExtra("Kdescription", title + shareUrl);

                    ArrayList<String> imageUris = new ArrayList<String>();
                    imageUris.add(uri.getPath());

                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    startActivityForResult(intent, 1000);
                } else {//2,微信好友
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(intent);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                LogUtils.d(TAG, "下载分享图片失败," + throwable.getMessage());
                // Every download failure shows the same storage-permission prompt, along with the
                // logged error message.
                AppUtils.showToast(MyApplication.getAppContext(), "分享图片获取失败!请在设置中打开读写SD卡权限");
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {
            }
        });
    }


    //-------------------------------------------------


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // removeSessionCookie drops cookies that have no expiry. That includes the app-key cookie
        // set in initData, since its value carries no expires attribute.
        CookieManager.getInstance().removeSessionCookie();
        //取消通知
        if (notificationBuilder != null) {
            notificationBuilder = null;
            notificationManager.cancel(1);
            notificationManager = null;
        }

        // Stops the most recent download so it does not keep running after the view is gone.
        if (downloadTask != null) {
            LogUtils.d(TAG, "onDestroy -- " + downloadTask.isCancelled());
            downloadTask.cancel();
            downloadTask = null;
        }
    }

}
