/*
 * Stand-in for the SpringView pull-to-refresh container (com.liaoinstan.springview), an outside library that no
 * registry serves. Written from what the app's callers use; it is not the original's code.
 */
package com.liaoinstan.springview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * 下拉刷新/上拉加载容器：包住一个可滚动的子 View（WebView、RecyclerView）。
 * <p>
 * 子 View 已滚到顶部（canScrollVertically(-1) 为 false）时向下拉，拉过阈值后松手，显示头部并回调
 * {@link OnFreshListener#onRefresh()}；子 View 已滚到底部（canScrollVertically(1) 为 false）时向上拉，
 * 拉过阈值后松手，显示尾部并回调 {@link OnFreshListener#onLoadmore()}。拉动距离按 1/2 计算，阈值为
 * {@link #THRESHOLD_DP} dp，也是头部和尾部的高度。刷新或加载结束时调用 {@link #onFinishFreshAndLoad()}。
 */
public class SpringView extends FrameLayout {

    /** 头部/尾部的高度，也是松手触发的拉动距离（dp） */
    public static final int THRESHOLD_DP = 50;

    /** 拉动时的阻尼：手指移动的距离乘以它是内容移动的距离 */
    private static final float DRAG_RATE = 0.5F;

    /** FOLLOW：内容跟着手指移动，头部/尾部贴着内容出现；OVERLAP：内容不动，头部/尾部盖在内容上滑出 */
    public enum Type { OVERLAP, FOLLOW }

    /** 允许哪一端拉动：两端、只有顶部（下拉刷新）、只有底部（上拉加载）、都不允许 */
    public enum Give { BOTH, TOP, BOTTOM, NONE }

    /** 刷新与加载的回调 */
    public interface OnFreshListener {
        void onRefresh();

        void onLoadmore();
    }

    /** 头部/尾部所处的状态 */
    public enum State { PULL, RELEASE, BUSY }

    /** setHeader/setFooter 接收任意 View；实现了这个接口的 View 还会收到状态变化，用来切换提示文字 */
    public interface Indicator {
        void onStateChanged(State state);
    }

    private static final int IDLE = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING = 2;

    private Type type = Type.FOLLOW;
    private Give give = Give.BOTH;
    private View header;
    private View footer;
    private OnFreshListener listener;

    private final int touchSlop;
    private final int threshold;
    private float downX;
    private float downY;
    /** 拉动开始时手指的位置 */
    private float dragStartY;
    /** 0 未拉动，1 向下拉（顶部），-1 向上拉（底部） */
    private int dragDirection;
    /** 当前内容的偏移，正数向下，负数向上 */
    private float offset;
    private int busy = IDLE;

    public SpringView(Context context) {
        this(context, null);
    }

    public SpringView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpringView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Only FrameLayout reads attrs here, so XML settings for type, give, header or footer are
        // ignored and the defaults FOLLOW and BOTH hold; the SpringView library reads these
        // attributes from the layout.
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (THRESHOLD_DP * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    public void setType(Type type) {
        this.type = type;
        moveTo(offset);
    }

    public void setGive(Give give) {
        this.give = give;
    }

    public void setListener(OnFreshListener listener) {
        this.listener = listener;
    }

    /** 设置头部，放在内容上方，平时隐藏 */
    public void setHeader(View header) {
        this.header = replace(this.header, header, Gravity.TOP);
        moveTo(offset);
    }

    /** 设置尾部，放在内容下方，平时隐藏 */
    public void setFooter(View footer) {
        this.footer = replace(this.footer, footer, Gravity.BOTTOM);
        moveTo(offset);
    }

    private View replace(View old, View view, int gravity) {
        if (old != null) {
            removeView(old);
        }
        if (view != null) {
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, threshold, gravity));
        }
        return view;
    }

    /** 开始刷新：显示头部并回调 onRefresh（正在刷新或加载时不重复开始） */
    public void callFresh() {
        if (busy == IDLE) {
            dragDirection = 0;
            startBusy(REFRESHING);
        }
    }

    /** 结束刷新或加载：收起头部和尾部 */
    public void onFinishFreshAndLoad() {
        busy = IDLE;
        if (dragDirection == 0) {
            moveTo(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragDirection != 0 || tryStartDrag(ev);
            default:
                return dragDirection != 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 没有子 View 接手时由这里接住，之后的 MOVE 才会交给本 View
                down(ev);
                return give != Give.NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragDirection != 0 || tryStartDrag(ev)) {
                    drag(ev.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragDirection != 0) {
                    drag(ev.getY());
                    release();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragDirection != 0) {
                    dragDirection = 0;
                    moveTo(restingOffset());
                }
                return true;
            default:
                return true;
        }
    }

    private void down(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragDirection = 0;
    }

    /** 手指移动超过 touchSlop 且以竖直方向为主，并且子 View 在该方向已到尽头时开始拉动 */
    private boolean tryStartDrag(MotionEvent ev) {
        if (busy != IDLE) {
            return false;
        }
        float dy = ev.getY() - downY;
        float dx = ev.getX() - downX;
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return false;
        }
        View content = getContent();
        if (dy > 0 && (give == Give.BOTH || give == Give.TOP)
                && (content == null || !content.canScrollVertically(-1))) {
            dragDirection = 1;
        } else if (dy < 0 && (give == Give.BOTH || give == Give.BOTTOM)
                && (content == null || !content.canScrollVertically(1))) {
            dragDirection = -1;
        } else {
            return false;
        }
        dragStartY = downY + dragDirection * touchSlop;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void drag(float y) {
        float distance = (y - dragStartY) * DRAG_RATE;
        // 只在开始拉动的方向上移动，反向拉回时停在 0
        float off = dragDirection > 0 ? Math.max(0, distance) : Math.min(0, distance);
        moveTo(off);
        State state = Math.abs(off) >= threshold ? State.RELEASE : State.PULL;
        notifyState(dragDirection > 0 ? header : footer, state);
    }

    private void release() {
        int direction = dragDirection;
        dragDirection = 0;
        if (direction > 0 && offset >= threshold) {
            startBusy(REFRESHING);
        } else if (direction < 0 && -offset >= threshold) {
            startBusy(LOADING);
        } else {
            moveTo(0);
        }
    }

    private void startBusy(int what) {
        busy = what;
        moveTo(what == REFRESHING ? threshold : -threshold);
        notifyState(what == REFRESHING ? header : footer, State.BUSY);
        if (listener != null) {
            if (what == REFRESHING) {
                listener.onRefresh();
            } else {
                listener.onLoadmore();
            }
        }
    }

    private float restingOffset() {
        return busy == REFRESHING ? threshold : busy == LOADING ? -threshold : 0;
    }

    /** 把内容移到 off，头部/尾部贴着内容的上沿/下沿出现 */
    private void moveTo(float off) {
        // This stub jumps the content and indicators straight to off with no animation, whereas
        // the SpringView library scrolls them there smoothly, also when a refresh starts or
        // finishes.
        offset = off;
        View content = getContent();
        if (content != null) {
            content.setTranslationY(type == Type.FOLLOW ? off : 0);
        }
        if (header != null) {
            header.setVisibility(off > 0 ? VISIBLE : GONE);
            header.setTranslationY(off - threshold);
            if (off <= 0) {
                notifyState(header, State.PULL);
            }
        }
        if (footer != null) {
            footer.setVisibility(off < 0 ? VISIBLE : GONE);
            footer.setTranslationY(off + threshold);
            if (off >= 0) {
                notifyState(footer, State.PULL);
            }
        }
    }

    private static void notifyState(View view, State state) {
        if (view instanceof Indicator) {
            ((Indicator) view).onStateChanged(state);
        }
    }

    /** 内容：第一个不是头部或尾部的子 View */
    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                return child;
            }
        }
        return null;
    }
}
