/*
 * Stand-in for the default footer of the SpringView pull-to-refresh library (com.liaoinstan.springview), an outside
 * library that no registry serves. Written from what the app's callers use; it is not the original's code.
 */
package com.liaoinstan.springview.a;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.liaoinstan.springview.widget.SpringView;

/**
 * SpringView 的尾部：一行提示文字，上拉时显示“上拉加载”，拉过阈值显示“释放立即加载”，加载中显示“正在加载…”。
 */
public class c extends TextView implements SpringView.Indicator {

    public c(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTextColor(Color.GRAY);
        onStateChanged(SpringView.State.PULL);
    }

    @Override
    public void onStateChanged(SpringView.State state) {
        switch (state) {
            case RELEASE:
                setText("释放立即加载");
                break;
            case BUSY:
                setText("正在加载…");
                break;
            default:
                setText("上拉加载");
                break;
        }
    }
}
