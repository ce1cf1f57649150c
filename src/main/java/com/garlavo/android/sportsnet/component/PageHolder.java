/*
 * Manages the fragments of one page inside an activity. inflatePage swaps in a sport fragment,
 * plus a video fragment when the layout has a video container, with both classes looked up in
 * config by page id. The sport fragment's update requests go to the video fragment when there is
 * one, or else to this holder, which opens SingleFragmentActivity. back() leaves full screen, and
 * a registered receiver forwards account-state broadcasts to both fragments and the activity.
 * initComponent must run before inflatePage, or no video fragment is ever created.
 */
package com.garlavo.android.sportsnet.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.activity.SportsNetBaseActivity;
import com.garlavo.android.sportsnet.activity.component.SingleFragmentActivity;
import com.garlavo.android.sportsnet.fragment.component.BaseSportContentFragment;
import com.garlavo.android.sportsnet.fragment.component.BaseVideoContentFragment;
import com.garlavo.common.application.extra.Extras;
import com.garlavo.common.util.ReflectHelper;
import com.garlavo.framework.K;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.framework.application.config.Page;

public class PageHolder implements BaseSportContentFragment.OnUpdateContentListener {

    public static final String KEY_SPORT_FRAGMENT = "sportFragment";
    public static final String KEY_VIDEO_FRAGMENT = "videoFragment";

    /**
     * Request code passed with the details activity started by requestUpdateContent.
     */
    public static final int REQUEST_CODE_DETAILS = 1;

    private BaseSportContentFragment mSportContentFragment;
    private BaseVideoContentFragment mVideoContentFragment;
    private View mVideoContainer;
    private Page mCurrentPage;
    private SportsNetBaseActivity mActivity;

    private BroadcastReceiver mAccountChangeReceiver;

    public PageHolder(SportsNetBaseActivity activity) {
        mActivity = activity;
    }

    public void initComponent() {
        mVideoContainer = mActivity.findViewById(R.id.page_video_content_container);
    }

    public void inflatePage(Page page) {
        mCurrentPage = page;

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Old fragments are removed in the same transaction that adds the new ones, so the swap
        // takes effect at once.
        if (null != mSportContentFragment) {
            transaction.remove(mSportContentFragment);
            mSportContentFragment = null;
        }

        Bundle arguments = new Bundle();
        arguments.putParcelable(Extras.key(K.PARAMS.PAGE), page);

        String pageId = page.getId();
        // The fragment class for this page comes from the "sportFragment" config key for the page
        // id, and ReflectHelper creates it with the page in its arguments.
        String sportTag = ConfigManager.getValue(KEY_SPORT_FRAGMENT, pageId);
        mSportContentFragment = (BaseSportContentFragment) ReflectHelper.createFragment(sportTag, arguments);

        transaction.replace(R.id.page_sport_content_container, mSportContentFragment);

        if (null != mVideoContentFragment) {
            transaction.remove(mVideoContentFragment);
            mVideoContentFragment = null;
        }

        // A page with no video fragment config, or one whose fragment fails to build, leaves
        // mVideoContentFragment null, so the sport fragment falls back to this holder.
        if (mVideoContainer != null) {
            try {
                String videoTag = ConfigManager.getValue(KEY_VIDEO_FRAGMENT, pageId);
                mVideoContentFragment = (BaseVideoContentFragment) ReflectHelper.createFragment(videoTag, arguments);
                transaction.replace(R.id.page_video_content_container, mVideoContentFragment);
            } catch (Exception e) {
            }
        }

        // commit only schedules the transaction, but the listener below is set on the fragment
        // objects and does not need the fragments to be attached.
        transaction.commit();

        if (mVideoContainer != null && mVideoContentFragment != null) {
            mSportContentFragment.setUpdateContentListener(mVideoContentFragment);
        } else {
            mSportContentFragment.setUpdateContentListener(this);
        }
    }

    /**
     * Returns true when it consumed back by leaving full screen, checking the video fragment
     * first; false lets the activity handle back.
     */
    public boolean back() {
        if (mVideoContentFragment != null && mVideoContentFragment.isFullScreen()) {
            mVideoContentFragment.exitFullScreen();
            return true;
        } else if (mSportContentFragment != null && mSportContentFragment.isFullScreen()) {
            mSportContentFragment.exitFullScreen();
            return true;
        }

        return false;
    }

    @Override
    public void requestUpdateContent(Bundle contentArguments) {
        Intent intent = new Intent(mActivity, SingleFragmentActivity.class);
        // CLEAR_TOP brings an existing SingleFragmentActivity to the top instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Extras.key(com.garlavo.android.sportsnet.K.SINGLE_FRAGMENT.PAGE), mCurrentPage);
        intent.putExtra(Extras.key(com.garlavo.android.sportsnet.K.SINGLE_FRAGMENT.ARGUMENTS), contentArguments);
        mActivity.startActivityForResult(intent, REQUEST_CODE_DETAILS);
    }

    public void registerAccountReceiver() {
        mAccountChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();

                if (null != mVideoContentFragment) {
                    mVideoContentFragment.onAccountStateChanged(bundle);
                }

                if (null != mSportContentFragment) {
                    mSportContentFragment.onAccountStateChanged(bundle);
                }

                if (null != mActivity) {
                    mActivity.onAccountStateChanged(bundle);
                }

            }
        };

        // Receives the broadcasts CheckGamesService sends on a forced logout, among others; each
        // call to this method registers a new receiver.
        mActivity.registerReceiver(mAccountChangeReceiver, new IntentFilter(Extras.key(com.garlavo.android.sportsnet.K.BROADCAST.ACTION_ACCOUNT_STATE_CHANGED)));
    }

    public void unregisterAccountReceiver() {
        // The null check lets this be called more than once, or before registering, without error.
        if (null != mAccountChangeReceiver) {
            mActivity.unregisterReceiver(mAccountChangeReceiver);
            mAccountChangeReceiver = null;
        }
    }
}
