package com.renterix.bz;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.liaoinstan.springview.widget.SpringView;
import com.renterix.bz.server.BackendServer;

import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test set-up: the backend stand-in, xUtils pointed at this test's Application, and a
 * bounded wait that idles the main looper while real requests run.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend stand-in (once) and points xUtils at the current Application. */
    public static void setUp() throws Exception {
        BackendServer.start();
        Field app = x.Ext.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, RuntimeEnvironment.getApplication());
    }

    /** Idles the main looper until the condition holds or 8 seconds pass; returns the condition. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            SystemClock.sleep(20);
        }
    }

    /**
     * The object a screen registered on its WebView as "mobile", which the page calls, once the WebView's engine
     * has reported that the page it loaded started.
     */
    public static Object bridge(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, webView.getUrl(), null);
        return shadowOf(webView).getJavascriptInterface("mobile");
    }

    /** Calls the bridge method of that name taking as many String arguments as given, as a page does. */
    public static void js(Object bridge, String name, String... args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                method.invoke(bridge, (Object[]) args);
                return;
            }
        }
        throw new NoSuchMethodException(name + "/" + args.length);
    }

    /**
     * The WebView has gone to a page of another site, whose calls of open(link, "1"), toOpenBrowser(link) and
     * open(apk, "2") start no screen and no download of the screen.
     */
    public static void assertOtherSiteCallsNothing(Object screen, WebView webView, String link, String apk) throws Exception {
        webView.loadUrl("http://other.example/page.html");
        Object bridge = bridge(webView);
        js(bridge, "open", link, "1");
        js(bridge, "toOpenBrowser", link);
        js(bridge, "open", apk, "2");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStartedActivity());
        Field task = screen.getClass().getDeclaredField("downloadTask");
        task.setAccessible(true);
        assertNull(task.get(screen));
    }

    /** The WebView's engine reports that a request of the page (mainFrame) or of one of its parts failed. */
    public static void failLoad(WebView webView, boolean mainFrame) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
                new Class[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(webView.getUrl()) : mainFrame);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
    }

    /**
     * Pull-to-refresh, after a move to {@code other}, loads {@code page} again. A failing part of the page keeps
     * it shown; a failed page load shows the error layout in place of the SpringView, and tapping it reloads.
     */
    public static void assertRefreshAndErrorReload(Activity activity, WebView webView, int springId, String page,
                                                   String other) throws Exception {
        View spring = activity.findViewById(springId), error = activity.findViewById(R.id.ll_load_error_layout);
        webView.loadUrl(other);
        ((SpringView) spring).callFresh();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        failLoad(webView, false);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, spring.getVisibility());
        failLoad(webView, true);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, spring.getVisibility());
        webView.loadUrl(other);
        idleUntil(() -> true); // the page finishes loading
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, spring.getVisibility());
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    /** Installs another app (WeChat, QQ, Taobao) in Robolectric's package manager. */
    public static void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The next activity intent the app started, from any of its screens, or null. */
    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
