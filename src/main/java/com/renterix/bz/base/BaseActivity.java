/*
 * Base class for screens. onCreate runs layout, view lookup and data loading in a fixed order, so
 * subclasses can use their views in initData. Every touch passes through dispatchTouchEvent. When
 * a subclass enables swipe back, that method tracks a drag that starts at the left edge and
 * finishes the activity on a long enough rightward release.
 */
package com.renterix.bz.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import com.renterix.bz.utils.AppUtils;

/**
 * 页面基类：onCreate 中依次 setContentView(getLayoutView())、initView()、initData()。
 * isSupportSwipeBack() 返回 true 的页面，从屏幕左边缘向右滑动可以关闭页面。
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** 按下时的坐标，swipeDownX < 0 表示不是从左边缘开始的滑动 */
    private float swipeDownX = -1;
    /**
     * The press's Y is kept only to check on release that the drag was mainly horizontal.
     */
    private float swipeDownY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutView());
        initView();
        initData();
    }

    /** 页面布局 */
    protected abstract int getLayoutView();

    /** 查找控件，设置监听 */
    protected abstract void initView();

    /** 加载数据 */
    protected abstract void initData();

    /**
     * 是否支持从左边缘右滑关闭页面，默认不支持
     */
    public boolean isSupportSwipeBack() {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isSupportSwipeBack()) {
            int width = getResources().getDisplayMetrics().widthPixels;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    //左边缘：屏幕宽度的10%，至少30dp
                    float edge = Math.max(width / 10f, AppUtils.dip2px(this, 30));
                    // A press beyond the edge stores -1, so the release check fails. Example: on a
                    // 1080px-wide screen at density 3, edge is max(108, 90), which is 108px.
                    swipeDownX = ev.getRawX() <= edge ? ev.getRawX() : -1;
                    swipeDownY = ev.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    float dx = ev.getRawX() - swipeDownX;
                    //向右滑过屏幕宽度的1/3，且以水平方向为主
                    if (swipeDownX >= 0 && dx > width / 3f && dx > Math.abs(ev.getRawY() - swipeDownY)) {
                        finish();
                    }
                    // The reset after every release makes each gesture start over.
                    swipeDownX = -1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    swipeDownX = -1;
                    break;
            }
        }
        // The event is always passed on, even on a finishing swipe, so the views underneath still
        // receive it.
        return super.dispatchTouchEvent(ev);
    }
}
