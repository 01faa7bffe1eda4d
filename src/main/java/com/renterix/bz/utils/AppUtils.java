/*
 * Gathers app-level helpers that mostly reach the Application context through
 * MyApplication.getAppContext: toasts from any thread, starting the APK installer, package and
 * version queries, and dp and sp to pixel conversion.
 */
package com.renterix.bz.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.renterix.bz.base.MyApplication;
import com.renterix.bz.share.PackageChecker;

import java.io.File;

/**
 * 应用相关的工具方法
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    /**
     * 显示Toast，可在任意线程调用（非主线程时投递到主线程）
     */
    public static void showToast(final Context context, final String msg) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        };
        // On the main thread the toast shows at once; from any other thread it is posted to a
        // main-looper Handler, since a Toast must be created on a thread with a Looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /**
     * 安装apk，7.0及以上通过FileProvider提供文件
     *
     * @param newTask 是否以新任务启动安装界面
     */
    public static void installApk(Context context, String path, boolean newTask) {
        File apk = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match the FileProvider declared in the manifest and the file must
            // lie under one of its configured paths, or getUriForFile throws
            // IllegalArgumentException, which the try below does not catch.
            uri = FileProvider.getUriForFile(context, "com.renterix.bz.fileprovider", apk);
            // Lets the installer read the content URI through this intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        if (newTask) {
            // Required when context is not an Activity, such as the Application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtils.d(TAG, "installApk failed: " + e.getMessage());
            // The toast uses the Application context, so it does not depend on the context passed
            // in.
            showToast(MyApplication.getAppContext(), "安装失败");
        }
    }

    /**
     * 指定包名的应用是否已安装
     */
    public static boolean isAppInstalled(String pkg) {
        return PackageChecker.isInstalled(MyApplication.getAppContext(), pkg);
    }

    /**
     * 当前应用的版本名称，取不到时返回""
     */
    public static String getVersionName() {
        Context context = MyApplication.getAppContext();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none; that case also returns "".
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10dp at
        // density 2.75 gives 27.5 + 0.5, which is 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float sp2px(float sp) {
        // scaledDensity includes the user's font scale, and the result is returned unrounded.
        return sp * MyApplication.getAppContext().getResources().getDisplayMetrics().scaledDensity;
    }
}
