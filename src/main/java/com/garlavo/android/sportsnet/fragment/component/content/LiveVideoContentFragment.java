/*
 * Shows a live video channel with its description, a sign-in prompt and an optional ad. When the
 * fragment resumes or the user signs in, it checks the user and auth through the video holder,
 * then runs a background task that fetches the channel data. That task is built from the
 * configured channel id and hands the channel's trimmed path to the holder for live playback.
 * Pausing releases the player. A failed fetch shows a message and releases the player with a
 * no-live notice.
 */
package com.garlavo.android.sportsnet.fragment.component.content;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.garlavo.android.sportsnet.K;
import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.bean.ChannelPPT;
import com.garlavo.android.sportsnet.component.AdHolder;
import com.garlavo.android.sportsnet.component.VideoHolder;
import com.garlavo.android.sportsnet.fragment.component.BaseVideoContentFragment;
import com.garlavo.android.sportsnet.util.DialogUtil;
import com.garlavo.common.application.extra.Extras;
import com.garlavo.common.component.task.TaskError;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.framework.fragment.BaseFragment;

public class LiveVideoContentFragment extends BaseVideoContentFragment {

    private VideoHolder mVideoHolder;
    /**
     * Holds the last non-empty trimmed path; a later empty path leaves the earlier value in place.
     */
    private String mLivePath;
    /**
     * Built once and reused across openVideo calls; nulled only in onDestroy.
     */
    private LivePPTTask mLivePPTTask;
    private TextView mLiveDesView;
    private TextView mSignIn;
    private TextView mMessageText;
    private AdView mAdView;

    @Override
    protected int getLayout() {
        return R.layout.comp_content_video_live;
    }

    @Override
    protected void onFinishCreateView(View view, Bundle savedInstanceState) {
        mLiveDesView = (TextView) view.findViewById(R.id.comp_live_des);
        mVideoHolder = new VideoHolder(getActivity(), this.getTaskContext(), view);
        mSignIn = (TextView) view.findViewById(R.id.bt_sign_in);
        mMessageText = (TextView) view.findViewById(R.id.m_message_text);
        // The message text stays hidden until a channel fetch fails.
        mMessageText.setVisibility(View.GONE);
        LinearLayout adContainer = (LinearLayout) view.findViewById(R.id.comp_live_ad_container);
        // The ad container may be absent from the layout; it becomes visible only when an ad
        // actually loads.
        if(adContainer != null) {
            mAdView = AdHolder.loadAd(getActivity());
            if (mAdView != null) {
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(mAdView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback starts only when both the user check and the auth check pass.
        if (mVideoHolder.checkUser(true)) {
            if (mVideoHolder.checkAuth()) {
                openVideo();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume opens the video again
        mVideoHolder.releaseVideo(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mLivePPTTask != null) {
            // The task is destroyed and nulled so nothing runs against a destroyed fragment; the
            // ad view is released too.
            mLivePPTTask.destroy();
            mLivePPTTask = null;
        }
        if(mAdView != null) mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean isFullScreen() {
        // Before the view is created the holder is null, so the base class answers.
        return mVideoHolder != null ? mVideoHolder.isFullScreen() : super.isFullScreen();
    }

    @Override
    public void exitFullScreen() {
        if (mVideoHolder != null) mVideoHolder.setFullScreen(false);
    }

    @Override
    protected void onAccountStateChanged(boolean isLogin, boolean isKickOut) {
        // A kick-out shows the notice and the sign-in button before the login flag is handled.
        if (isKickOut) {
            DialogUtil.showMessage(getActivity(), R.string.ACCOUNT_CODE_KICK_OUT);
            mSignIn.setVisibility(View.VISIBLE);
        }
        if (!isLogin) {
            // Signed out: the holder shows its login button and playback is not restarted.
            mVideoHolder.showLoginBtn(true);
        } else {
            // After sign-in, the sign-in button is hidden and playback restarts, but only if auth
            // passes.
            if (mVideoHolder.checkAuth()) {
                mSignIn.setVisibility(View.GONE);
                openVideo();
            }
        }
    }

    @Override
    public void requestUpdateContent(Bundle arguments) {
        // The arguments bundle must be non-null; a missing key sets null text.
        mLiveDesView.setText(arguments.getString(Extras.key(K.SPORT.LIVEDESCRIPTION)));
    }

    private void openVideo() {
        // A task already built is destroyed and then executed again rather than replaced. A new
        // task, with the channel id read from config at that moment, is created only the first
        // time.
        if (mLivePPTTask != null) mLivePPTTask.destroy();
        if (mLivePPTTask == null) {
            mLivePPTTask = new LivePPTTask(ConfigManager.getValue("channelId"));
        }
        mLivePPTTask.execute();
    }

    private class LivePPTTask extends BaseFragment.BaseTask<ChannelPPT> {
        String channelId;

        public LivePPTTask(String channelId) {
            this.channelId = channelId;
        }

        @Override
        protected boolean onPreExecute(boolean showTransition) {
            // Returns true without doing anything else, whatever showTransition is.
            return true;
        }

        @Override
        protected ChannelPPT doInBackground() throws NotFoundException, ConnectionException, ParserException {

            // The URL is read from config under "pptUrl", with null as the second argument and the
            // channel id passed as a named pair.
            String pptUrl = ConfigManager.getValue("pptUrl", null, new String[][]{
                    {"channelId", channelId}
            });

            return CommonParser.parse(pptUrl, new ChannelPPT());
        }

        @Override
        protected void onError(TaskError error, boolean showTransition) {
            // The player is released with the no-live message rather than left on a stale stream.
            String message = getString(R.string.VIDEO_NO_AVALIABLE_LIVE);
            mMessageText.setVisibility(View.VISIBLE);
            if (mVideoHolder != null) {
                mVideoHolder.releaseVideo(message);
            }
        }

        @Override
        protected boolean validate(ChannelPPT data) {
            // TextUtils.isEmpty is true for null or a zero-length path, so such data is rejected.
            // A path of only spaces passes.
            return !TextUtils.isEmpty(data.getPath());
        }

        @Override
        protected void onPostExecute(ChannelPPT data, boolean fromCache) {
            String temp = data.getPath();
            if (!TextUtils.isEmpty(temp)) {
                // Trimming turns a path of " a " into "a" before it reaches the holder.
                mLivePath = temp.trim();
            }
            if (mVideoHolder != null) {
                // If the fetched path is empty, the previously stored path, possibly null, is
                // opened.
                mVideoHolder.openLive(mLivePath);
            }
        }
    }


}
