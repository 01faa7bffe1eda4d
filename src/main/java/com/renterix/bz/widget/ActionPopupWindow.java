/*
 * Builds the popup from layout_action_popup, gives its save-image item a white rounded background
 * and makes the window focusable and closable by an outside tap; getItemView exposes items by id.
 */
package com.renterix.bz.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.renterix.bz.R;

/**
 * 长按网页图片时从底部弹出的操作菜单，只有一项"保存图片"（R.id.item_longclicked_saveImage）。
 * 弹窗宽度为屏幕宽度减去左右两侧的边距，菜单项为圆角白底。
 */
public class ActionPopupWindow extends PopupWindow {

    /**
     * @param cornerRadiusDp 菜单项的圆角半径（dp）
     * @param screenWidth    屏幕宽度（px）
     * @param margin         左右两侧各留的边距（px）
     */
    public ActionPopupWindow(Context context, int cornerRadiusDp, int screenWidth, int margin) {
        // Screen width 1080 with margin 40 gives a 1000px popup; results below -2 are raised to
        // WRAP_CONTENT.
        super(LayoutInflater.from(context).inflate(R.layout.layout_action_popup, null),
                Math.max(screenWidth - 2 * margin, ViewGroup.LayoutParams.WRAP_CONTENT),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        GradientDrawable itemBg = new GradientDrawable();
        itemBg.setColor(Color.WHITE);
        // Converts dp to px by density: 8dp at density 3 gives a 24px radius.
        itemBg.setCornerRadius(cornerRadiusDp * context.getResources().getDisplayMetrics().density);
        getItemView(R.id.item_longclicked_saveImage).setBackgroundDrawable(itemBg);
        //点击弹窗外部关闭
        setFocusable(true);
        setOutsideTouchable(true);
        // A non-null background is what lets outside touches dismiss a PopupWindow on older
        // platform versions.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setAnimationStyle(android.R.style.Animation_InputMethod);
    }

    /**
     * 取得菜单中指定id的条目
     */
    public View getItemView(int id) {
        return getContentView().findViewById(id);
    }
}
