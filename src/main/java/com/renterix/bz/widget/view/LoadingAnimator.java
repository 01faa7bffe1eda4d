/*
 * Tracks at most one animated view. start cancels any previous animation, then fades the given
 * view's alpha from 1 to 0.3 and back every 800ms without end. target records that view so
 * isAnimating and cancel can act on it.
 */
package com.renterix.bz.widget.view;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 加载动画：让 ShimmerTextView 的文字反复淡入淡出，直到 cancel()
 */
public class LoadingAnimator {

    /** 正在播放动画的控件，为null时没有动画 */
    private ShimmerTextView target;

    public LoadingAnimator() {
    }

    public void start(ShimmerTextView view) {
        cancel();
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.3f);
        animation.setDuration(800);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        target = view;
        view.startAnimation(animation);
    }

    public boolean isAnimating() {
        return target != null;
    }

    public void cancel() {
        if (target != null) {
            target.clearAnimation();
            target = null;
        }
    }
}
