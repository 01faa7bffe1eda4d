/*
 * Stand-in for the default header of the SpringView pull-to-refresh library (com.liaoinstan.springview), an outside
 * library that no registry serves. Written from what the app's callers use; it is not the original's code.
 */
package com.liaoinstan.springview.container;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.liaoinstan.springview.widget.SpringView;

/**
 * SpringView 的头部：一行提示文字，下拉时显示“下拉刷新”，拉过阈值显示“释放立即刷新”，刷新中显示“正在刷新…”。
 */
public class DefaultHeader extends TextView implements SpringView.Indicator {

    /** Texts while pulling, once past the threshold, and while busy. */
    private final String[] texts;

    public DefaultHeader(Context context) {
        this(context, "下拉刷新", "释放立即刷新", "正在刷新…");
    }

    protected DefaultHeader(Context context, String... texts) {
        super(context);
        this.texts = texts;
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTextColor(Color.GRAY);
        onStateChanged(SpringView.State.PULL);
    }

    @Override
    public void onStateChanged(SpringView.State state) {
        setText(texts[state.ordinal()]);
    }
}
