// Stand-in for the BottomBar library (not served by any registry): one tab of the bar, with icon, title and a count badge.
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBarTab extends FrameLayout {

    private static final int SELECTED_COLOR = 0xFF1565C0;
    private static final int IDLE_COLOR = 0xFF757575;

    private final ImageView icon;
    private final TextView title;
    private final TextView badge;

    BottomBarTab(Context context, int id, CharSequence titleText, int iconRes) {
        super(context);
        setId(id);
        setClickable(true);
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        icon = new ImageView(context);
        if (iconRes != 0) icon.setImageResource(iconRes);
        column.addView(icon, new LinearLayout.LayoutParams((int) (24 * dp), (int) (24 * dp)));
        title = new TextView(context);
        title.setText(titleText);
        title.setTextSize(12);
        title.setSingleLine(true);
        column.addView(title);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth((int) (18 * dp));
        badge.setPadding((int) (4 * dp), 0, (int) (4 * dp), 0);
        GradientDrawable round = new GradientDrawable();
        round.setColor(0xFFD32F2F);
        round.setCornerRadius(9 * dp);
        badge.setBackgroundDrawable(round);
        badge.setVisibility(GONE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (18 * dp), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.leftMargin = (int) (16 * dp);
        lp.topMargin = (int) (2 * dp);
        addView(badge, lp);
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selecting a tab here leaves its badge showing, unlike the library, which by default
        // hides the badge of the active tab.
        title.setTextColor(selected ? SELECTED_COLOR : IDLE_COLOR);
        icon.setAlpha(selected ? 1f : 0.5f);
    }

    /** Shows count on the badge; a count of 0 or less hides it. */
    public void setBadgeCount(int count) {
        if (count <= 0) {
            removeBadge();
            return;
        }
        badge.setText(String.valueOf(count));
        badge.setVisibility(VISIBLE);
    }

    public void removeBadge() {
        badge.setText(null);
        badge.setVisibility(GONE);
    }
}
