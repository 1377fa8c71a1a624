// Stand-in for the BottomBar library (not served by any registry): a row of tabs read from the layout's bb_tabXmlResource, with selection, listeners and badges.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {

    private final List<BottomBarTab> tabs = new ArrayList<>();
    private int current = -1;
    private OnTabSelectListener selectListener;
    private OnTabReselectListener reselectListener;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        if (getBackground() == null) setBackgroundColor(0xFFFFFFFF);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("bb_tabXmlResource".equals(attrs.getAttributeName(i))) {
                    readTabs(ref(attrs.getAttributeResourceValue(i, 0), attrs.getAttributeValue(i)));
                }
            }
        }
        select(0, false, false);
    }

    /** Reads the <tab id title icon/> elements of an xml resource and adds one tab for each. */
    private void readTabs(int xmlRes) {
        if (xmlRes == 0) return;
        XmlResourceParser p = getResources().getXml(xmlRes);
        try {
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG || !"tab".equals(p.getName())) continue;
                int id = ref(p.getAttributeResourceValue(null, "id", 0), p.getAttributeValue(null, "id"));
                int titleRes = ref(p.getAttributeResourceValue(null, "title", 0), p.getAttributeValue(null, "title"));
                CharSequence title = titleRes != 0 ? getResources().getText(titleRes) : p.getAttributeValue(null, "title");
                int icon = ref(p.getAttributeResourceValue(null, "icon", 0), p.getAttributeValue(null, "icon"));
                final BottomBarTab tab = new BottomBarTab(getContext(), id == 0 ? View.NO_ID : id, title, icon);
                tab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select(tabs.indexOf(tab), true, true);
                    }
                });
                tabs.add(tab);
                addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot read the tabs of the bottom bar", ex);
        } finally {
            p.close();
        }
    }

    /** A resolved reference, or one written as "@123" or "@type/name" when the parser left it unresolved. */
    private int ref(int resolved, String raw) {
        if (resolved != 0 || raw == null || !raw.startsWith("@")) return resolved;
        String name = raw.substring(raw.startsWith("@+") ? 2 : 1);
        if (name.matches("\\d+")) return Integer.parseInt(name);
        return getResources().getIdentifier(name, null, getContext().getPackageName());
    }

    private void select(int index, boolean notify, boolean tapped) {
        if (index < 0 || index >= tabs.size()) return;
        if (index == current) {
            if (tapped && reselectListener != null) reselectListener.onTabReSelected(tabs.get(index).getId());
            return;
        }
        if (current >= 0) tabs.get(current).setSelected(false);
        current = index;
        tabs.get(index).setSelected(true);
        if (notify && selectListener != null) selectListener.onTabSelected(tabs.get(index).getId());
    }

    private int indexOf(int tabId) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getId() == tabId) return i;
        }
        return -1;
    }

    /** Selects the tab quietly; the select listener set afterwards is told about it. */
    public void setDefaultTab(int tabResId) {
        select(indexOf(tabResId), false, false);
    }

    public void selectTabAtPosition(int position) {
        // An index outside the tabs falls through the check in select, so a bad position does
        // nothing in this stub, unlike BottomBar, which throws IndexOutOfBoundsException for a
        // position below 0 or past the last tab.
        select(position, true, false);
    }

    /** The listener is told at once about the tab selected now, so the caller can follow it. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        selectListener = listener;
        if (listener != null && current >= 0) listener.onTabSelected(tabs.get(current).getId());
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        reselectListener = listener;
    }

    public BottomBarTab getTabWithId(int tabResId) {
        int i = indexOf(tabResId);
        return i < 0 ? null : tabs.get(i);
    }

    public int getTabCount() {
        return tabs.size();
    }
}
