/*
 * Stand-in for ColorTrackTabLayout (me.weyye.library.colortrackview), an outside library that no registry serves:
 * a design TabLayout whose tab titles are TextViews the caller can reach. Written from what the app's callers use;
 * it is not the original's code.
 */
package me.weyye.library.colortrackview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * 每个 Tab 的标题都放在一个自己的 TextView（id 为 android.R.id.text1）里，TabLayout 会把 Tab 的文字填进去；
 * {@link #getTabTextView(int)} 取得这个 TextView，例如用来改选中 Tab 的字号。
 */
public class ColorTrackTabLayout extends TabLayout {

    public ColorTrackTabLayout(Context context) {
        super(context);
    }

    public ColorTrackTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorTrackTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** 所有 addTab 重载（包括 setupWithViewPager 建的 Tab）都走到这里：给没有自定义 View 的 Tab 装上标题 TextView */
    @Override
    public void addTab(Tab tab, int position, boolean setSelected) {
        if (tab.getCustomView() == null) {
            tab.setCustomView(createTitleView());
        }
        super.addTab(tab, position, setSelected);
    }

    /**
     * 取得第 position 个 Tab 显示标题的 TextView
     *
     * @return 标题 TextView；position 不存在时返回 null
     */
    public TextView getTabTextView(int position) {
        Tab tab = getTabAt(position);
        if (tab == null || tab.getCustomView() == null) {
            return null;
        }
        View title = tab.getCustomView().findViewById(android.R.id.text1);
        return title instanceof TextView ? (TextView) title : null;
    }

    private TextView createTitleView() {
        TextView title = new TextView(getContext());
        title.setId(android.R.id.text1);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // 选中状态由 Tab 传给标题，颜色随之在选中/未选中之间切换
        ColorStateList colors = getTabTextColors();
        if (colors != null) {
            title.setTextColor(colors);
        }
        return title;
    }
}
