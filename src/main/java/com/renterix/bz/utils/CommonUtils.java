/*
 * Small static helpers: file size formatting, blank-string checks and reading the saved openid
 * through PrefUtils.
 */
package com.renterix.bz.utils;

import android.content.Context;

import java.util.Locale;

/**
 * 通用工具方法
 */
public class CommonUtils {

    /**
     * 字节数转为可读文本，如 "512B"、"1.50MB"
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            // Negative sizes print as "0B".
            return Math.max(size, 0) + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        // Divides until the value is below 1024 or GB is reached: 1572864 gives 1536 KB, then
        // 1.50, so "1.50MB"; sizes beyond 1024 GB stay in GB, e.g. "2048.00GB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps a dot as the decimal mark whatever the device locale.
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    /**
     * 登录用户的openid（保存在 "username" 中），未登录时返回null
     */
    public static String[] getOpenIds(Context context) {
        String openid = PrefUtils.getString(context, "username", "");
        // A whitespace-only stored value counts as logged out.
        return isEmpty(openid) ? null : new String[]{openid};
    }

    public static boolean isEmpty(String str) {
        // Whitespace-only strings count as empty.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
