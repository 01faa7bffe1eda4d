/*
 * Reports whether an app is installed by asking the package manager for its info, treating
 * NameNotFoundException as absent and a null context or null or empty name as false.
 */
package com.renterix.bz.share;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 检查应用是否已安装
 */
public class PackageChecker {

    public static boolean isInstalled(Context context, String pkg) {
        if (context == null || pkg == null || pkg.length() == 0) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
