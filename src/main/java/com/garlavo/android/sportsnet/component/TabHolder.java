/*
 * Holds the sports drop-down for a tab: initComponent() builds an IcsListPopupWindow whose rows
 * come from SportsAdapter over the current CustomData sports. initComponent() must run first,
 * since setAnchorView() and setOnItemClickListener() do nothing while the popup is null, and
 * getSport() returns null until then. On non-phone devices each row marks the saved selected sport
 * with a colour and a check drawable. On phones each row instead gets a themed logo, fetched
 * asynchronously and attached by mImageFetchingCallback.
 */
package com.garlavo.android.sportsnet.component;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.activity.SportsNetBaseActivity;
import com.garlavo.android.sportsnet.bean.CustomData;
import com.garlavo.android.sportsnet.bean.sport.Sport;
import com.garlavo.android.sportsnet.util.DeviceUtil;
import com.garlavo.android.sportsnet.util.SettingsUtil;
import com.garlavo.android.sportsnet.widget.IcsListPopupWindow;
import com.garlavo.common.connection.image.ImageFetcher;
import com.garlavo.common.connection.image.ImageFetchingCallback;
import com.garlavo.common.connection.image.ImageTask;
import com.garlavo.framework.application.config.ConfigManager;

public class TabHolder {

    private SportsNetBaseActivity mActivity;
    private Resources mResources;
    private SportsAdapter mSportsAdapter;
    private IcsListPopupWindow mArrowPopupWindow;

    public TabHolder(SportsNetBaseActivity activity) {
        mActivity = activity;
        mResources = activity.getResources();
    }

    public void initComponent() {
        mSportsAdapter = new SportsAdapter(CustomData.getCurrentInstance().getSports());
        mArrowPopupWindow = new IcsListPopupWindow(mActivity);
        mArrowPopupWindow.setContentWidth(pixel(R.dimen.comp_tab_content_width));
        mArrowPopupWindow.setHorizontalOffset(pixel(R.dimen.comp_tab_content_xoff));
        mArrowPopupWindow.setBackgroundDrawable(
                mResources.getDrawable(R.drawable.comp_tab_popup_window_bg));
        mArrowPopupWindow.setListViewDivider(
                mResources.getDrawable(R.drawable.comp_tab_popup_window_div));
        mArrowPopupWindow.setListViewDividerHeight(
                pixel(R.dimen.comp_tab_content_divider_height));
        int padding = pixel(R.dimen.comp_tab_content_listview_padding);
        // Phones pad every side and add 5 and 15 pixels to the last two values; other devices pad
        // only the third value.
        if (DeviceUtil.isPhone(mActivity)) {
            mArrowPopupWindow.setListViewPadding(padding, padding, padding + 5, padding + 15);
        } else {
            mArrowPopupWindow.setListViewPadding(0, 0, padding, 0);
        }
        mArrowPopupWindow.setAdapter(mSportsAdapter);
    }

    public void setAnchorView(View view) {
        if (mArrowPopupWindow != null) {
            mArrowPopupWindow.setAnchorView(view);
        }
    }

    /**
     * The index must lie within the adapter's count, because getItem() indexes the array directly.
     */
    public Sport getSport(int index) {
        return mSportsAdapter != null ? (Sport) mSportsAdapter.getItem(index) : null;
    }

    public IcsListPopupWindow getPopupWindow() {
        return mArrowPopupWindow;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        if (mArrowPopupWindow != null) {
            mArrowPopupWindow.setOnItemClickListener(listener);
        }
    }

    /**
     * The device type is fixed once in the constructor, while the selected sport is read from
     * SettingsUtil on every getView(), so each rendered row shows the current saved selection.
     */
    private class SportsAdapter extends BaseAdapter {

        private Sport[] mSports;
        private Drawable mLeftCheck;
        private Drawable mNoLeftCheck;
        private boolean mIsPhone;

        public SportsAdapter(Sport[] sports) {
            mSports = sports;
            mLeftCheck = mActivity.getResources()
                    .getDrawable(R.drawable.comp_main_title_bar_all_item_check);
            int width = mLeftCheck.getIntrinsicWidth();
            int height = mLeftCheck.getIntrinsicHeight();
            mLeftCheck.setBounds(0, 0, width, height);
            // A transparent drawable with the check's bounds keeps unselected labels indented like
            // the selected one.
            mNoLeftCheck = new ColorDrawable(Color.TRANSPARENT);
            mNoLeftCheck.setBounds(0, 0, width, height);
            mIsPhone = DeviceUtil.isPhone(mActivity);
        }

        @Override
        public int getCount() {
            // A null sports array produces an empty list instead of failing.
            return mSports == null ? 0 : mSports.length;
        }

        @Override
        public Object getItem(int position) {
            return mSports == null ? null : mSports[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mActivity.getLayoutInflater()
                        .inflate(R.layout.item_main_title_sports, parent, false);
            }
            TextView view = (TextView) convertView;
            // Element 0 of the saved selection is compared with each row's sport value; a match
            // gets the selected colour and the check, and any other row gets the plain colour and
            // the transparent spacer.
            String[] selected = SettingsUtil.getSelectedSport(mActivity);
            Drawable left = null;
            Sport sport = mSports[position];
            if (!mIsPhone) {
                int color;
                if (sport.getValue().equals(selected[0])) {
                    color = mActivity.getResources().getColor(R.color.item_main_title_sports_sel_text);
                    left = mLeftCheck;
                } else {
                    color = mActivity.getResources().getColor(R.color.item_main_title_sports_state);
                    left = mNoLeftCheck;
                }
                view.setTextColor(color);
            }else {
                fetchThemedImage(sport.getValue(), view);
            }
            view.setText(sport.getUpperCaseLabel());
            if (left != null) {
                view.setCompoundDrawables(left, null, null, null);
            }
            return convertView;
        }
    }

    private void fetchThemedImage(String sportId, TextView view) {
        ImageTask task = new ImageTask();
        // The URL comes from the config key, with the lower-cased sport id supplied under the name
        // "sprotId"; for example "ABC" becomes "abc", and a null id is passed as an empty string.
        task.uri = ConfigManager.getValue("tabSportsSelLogoUrl", null,
                new String[][]{{"sprotId", sportId == null ? "" : sportId.toLowerCase()}});
        task.context = mActivity.getImageTaskContext();
        task.view = view;
        task.callback = mImageFetchingCallback;
        ImageFetcher.getThemedFetcher().execute(task);
    }

    /**
     * One callback shared by all rows; only completion acts, so a failed or cancelled fetch leaves
     * the row without a logo.
     */
    private ImageFetchingCallback mImageFetchingCallback = new ImageFetchingCallback() {

        @Override
        public void onFetchingStarted(ImageTask imageTask) {
        }

        @Override
        public void onFetchingFailed(ImageTask imageTask, int i) {
        }

        @Override
        public void onFetchingCompleted(ImageTask imageTask, Bitmap bitmap) {
            // The bitmap is drawn with fixed bounds of 83 by 61 to the left of the label,
            // replacing any left drawable the view already had.
            BitmapDrawable d = new BitmapDrawable(bitmap);
            d.setBounds(0, 0, 83, 61);
            ((TextView)imageTask.view).setCompoundDrawables(d, null, null, null);
        }

        @Override
        public void onFetchingCanceled(ImageTask imageTask) {
        }
    };

    /**
     * Turns a dimension resource into whole pixels; every popup size and padding above goes
     * through this.
     */
    private int pixel(int id) {
        return mResources.getDimensionPixelSize(id);
    }
}
