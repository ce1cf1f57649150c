package com.garlavo.android.sportsnet.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ListPopupWindow;
import android.widget.ListView;

/**
 * A ListPopupWindow whose list divider, divider height and padding can be set before the list
 * exists. They are applied to the list each time the popup is shown.
 */
public class IcsListPopupWindow extends ListPopupWindow {

    private Drawable mListDivider;
    private int mListDividerHeight = -1;
    private int[] mListPadding;

    public IcsListPopupWindow(Context context) {
        super(context);
    }

    public void setListViewDivider(Drawable divider) {
        mListDivider = divider;
    }

    public void setListViewDividerHeight(int height) {
        mListDividerHeight = height;
    }

    public void setListViewPadding(int left, int top, int right, int bottom) {
        mListPadding = new int[] { left, top, right, bottom };
    }

    /**
     * The list is built by the first show(). A second show() then sizes the popup again with the
     * divider and padding in place.
     */
    @Override
    public void show() {
        super.show();
        ListView list = getListView();
        if (mListDivider != null) {
            list.setDivider(mListDivider);
        }
        if (mListDividerHeight >= 0) {
            list.setDividerHeight(mListDividerHeight);
        }
        if (mListPadding != null) {
            list.setPadding(mListPadding[0], mListPadding[1], mListPadding[2], mListPadding[3]);
        }
        super.show();
    }
}
