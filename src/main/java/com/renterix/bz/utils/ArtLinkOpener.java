/*
 * A single shared instance offers two overloads of open. One starts WebActivity with the article
 * address in "artUrl". The other posts a jump back to MainActivity, carrying the tab and category
 * index extras, to the main thread.
 */
package com.renterix.bz.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.renterix.bz.activity.main.MainActivity;
import com.renterix.bz.activity.web.WebActivity;

/**
 * 打开文章详情页，或跳转到首页的某个标签
 */
public class ArtLinkOpener {

    private static final ArtLinkOpener instance = new ArtLinkOpener();

    private ArtLinkOpener() {
    }

    public static ArtLinkOpener getInstance() {
        return instance;
    }

    /**
     * 打开文章详情页
     */
    public void open(Context context, String artUrl) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("artUrl", artUrl);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 回到首页并切换到标签 tab（"zq"、"st"、"fx"、"wd"，"tx" 为"我的"），index 为赚钱页的分类位置。
     * 可在JS线程中调用，跳转在主线程执行。
     */
    public void open(final Activity activity, final String tab, final int index) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra(MainActivity.EXTRA_TAB, tab);
                intent.putExtra(MainActivity.EXTRA_INDEX, index);
                // When a MainActivity is already in the task, CLEAR_TOP removes the screens above
                // it and SINGLE_TOP reuses it, so the extras arrive through onNewIntent instead of
                // creating a second instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            }
        });
    }
}
