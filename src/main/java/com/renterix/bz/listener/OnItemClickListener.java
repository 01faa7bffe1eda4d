package com.renterix.bz.listener;

import android.view.View;

/**
 * 列表条目点击回调
 */
public interface OnItemClickListener {

    /**
     * @param view     被点击的条目
     * @param position 条目在列表数据中的位置
     */
    void onItemClick(View view, int position);
}
