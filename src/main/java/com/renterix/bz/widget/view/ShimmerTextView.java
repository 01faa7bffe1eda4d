/*
 * A plain TextView subclass with the three usual constructors; it is the type LoadingAnimator
 * accepts and adds no behaviour of its own.
 */
package com.renterix.bz.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 加载提示文字，由 LoadingAnimator 驱动闪烁动画
 */
public class ShimmerTextView extends TextView {

    public ShimmerTextView(Context context) {
        super(context);
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShimmerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
