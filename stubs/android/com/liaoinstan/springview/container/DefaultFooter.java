/*
 * Stand-in for the default footer of the SpringView pull-to-refresh library (com.liaoinstan.springview), an outside
 * library that no registry serves. Written from what the app's callers use; it is not the original's code.
 */
package com.liaoinstan.springview.container;

import android.content.Context;

/**
 * SpringView 的尾部：上拉时显示“上拉加载”，拉过阈值显示“释放立即加载”，加载中显示“正在加载…”。
 */
public class DefaultFooter extends DefaultHeader {

    public DefaultFooter(Context context) {
        super(context, "上拉加载", "释放立即加载", "正在加载…");
    }
}
