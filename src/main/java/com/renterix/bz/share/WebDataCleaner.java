/*
 * Wipes WebView state: it removes all cookies and persists the removal, deletes all Web Storage
 * data, then empties the given directory recursively while keeping the directory itself. A null
 * path skips the directory step.
 */
package com.renterix.bz.share;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;

import java.io.File;

/**
 * 退出登录时清除WebView的数据：Cookie、Web Storage 和数据库目录中的文件
 */
public class WebDataCleaner {

    public static void clear(Context context, String databasePath) {
        CookieManager cookieManager = CookieManager.getInstance();
        // From Lollipop on, removeAllCookies and flush are used; older versions need
        // CookieSyncManager created before the removal and synced after it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(context);
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
        WebStorage.getInstance().deleteAllData();
        if (databasePath != null) {
            deleteChildren(new File(databasePath));
        }
    }

    /** 删除目录中的所有文件，保留目录本身 */
    private static void deleteChildren(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read, which also ends
        // the recursion at plain files.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Subdirectories are emptied first because delete removes a directory only when it
                // is empty.
                deleteChildren(file);
            }
            file.delete();
        }
    }
}
