/*
 * Drives one video player view between a sign-in prompt, a text message, a loading state and
 * playback. openLive checks the stream URL, login and live access before opening a live stream.
 * openVideo(Game) checks the game, its status, login and league access, then starts a
 * VideoStreamTask that fetches the stream URL in the background and passes it to openVideo(String,
 * Game). Both playback paths register tracking parameters with NLTracking, release the current
 * media, attach the tracker's analytics and open the request. Every failure ends in releaseVideo,
 * which destroys any pending lookup, releases the media and shows a message.
 */
package com.garlavo.android.sportsnet.component;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.android.account.common.bean.PublishPoint;
import com.garlavo.android.account.common.exception.GarlavoAccountException;
import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.activity.component.LoginActivity;
import com.garlavo.android.sportsnet.bean.game.Game;
import com.garlavo.android.sportsnet.util.DeviceUtil;
import com.garlavo.android.tracking.core.NLTracking;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaChannelParams;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaGameParams;
import com.garlavo.android.tracking.core.param.media.NLTrackingMediaParams;
import com.garlavo.common.component.task.Task;
import com.garlavo.common.component.task.TaskContext;
import com.garlavo.common.component.task.TaskError;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.media.control.MediaRequest;
import com.garlavo.media.control.impl.CommonControlBar;
import com.garlavo.media.control.impl.CommonVideoController;

import java.net.SocketException;

/**
 * 视频控件持有者。
 */
public class VideoHolder {

    /**
     * Channel name reported to tracking for the live stream that openLive opens.
     */
    private static final String LIVE_VIDEO_DESCRIPTION = "24x7 Live";

    /**
     * Used only for string lookups; when it is null, getString returns null and releaseVideo then
     * skips showing a message.
     */
    private Context mContext;
    private final TextView mMessageText;
    private final ImageView mLogo;
    private TextView mSignBtn;
    /**
     * Pending stream-URL lookup for openVideo(Game); null until one is started and again after
     * releaseVideo destroys it.
     */
    private VideoStreamTask mStreamTask;
    private CommonVideoController mVideoController;
    private TaskContext mTaskContext;
    private SportsNetAccountService mAccount;


    /**
     * The view must contain the player, message, logo and sign-in button ids. The player's top bar
     * is marked unsupported, the sign-in button starts hidden, and fullscreen controls stay off
     * until a playback path turns them on.
     */
    public VideoHolder(final Context context, TaskContext taskContext, View view) {
        mContext = context;
        mTaskContext = taskContext;
        mAccount = SportsNetAccountService.getInstance();
        mVideoController = (CommonVideoController) view.findViewById(R.id.d_video_controller);
        mMessageText = (TextView) view.findViewById(R.id.m_message_text);
        mLogo = (ImageView) view.findViewById(R.id.m_logo);
        CommonControlBar controlBar = (CommonControlBar) mVideoController.findViewById(R.id.m_top_bar_panel);
        controlBar.setSupported(false);
        mSignBtn = (TextView) view.findViewById(R.id.bt_sign_in);
        mSignBtn.setVisibility(View.GONE);
        setSupportFullscreenControl(false);
        mSignBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LoginActivity.class);
                // With CLEAR_TOP, a LoginActivity already in the task is brought forward and the
                // activities above it are finished, so a second login screen is not stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Shared exit for every failed check; a null message, for example when mContext is null,
     * releases the player without calling showMessage.
     */
    public void releaseVideo(String message) {
        if (mStreamTask != null) {
            mStreamTask.destroy();
            mStreamTask = null;
        }
        mVideoController.releaseMedia();
        if (message != null) {
            mVideoController.showMessage(message);
        }
    }

    public void setSupportFullscreenControl(boolean support) {
        mVideoController.setSupportFullScreenControls(support);
    }

    public void setFullScreen(boolean value) {
        mVideoController.setFullScreen(value);
    }

    public boolean isFullScreen() {
        return mVideoController.isFullScreen();
    }

    /**
     * 检查用户状态，并显示sign in按钮。
     *
     * @return true 账号登陆状态
     */
    public boolean checkUser(boolean isGameVideo) {
        boolean result = false;
        if (!mAccount.isAccountLogin()) {
            showLoginBtn(isGameVideo);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 检查用户是否有权限观看直播，若无，则显示提示。
     *
     * @return true 表示有直播权限
     */
    public boolean checkAuth() {
        boolean result = false;
        if (!mAccount.hasLiveAccess()) {
            releaseVideo(getString(R.string.LIVE_NO_ACCESS));
        } else {
            result = true;
        }
        return result;
    }

    /**
     * After the login message replaces playback, the logo and sign-in button are revealed;
     * openLive and openVideo(Game) hide them again.
     */
    public void showLoginBtn(Boolean isGameVideo) {
        setSupportFullscreenControl(false);
        mMessageText.setVisibility(View.VISIBLE);
        if (isGameVideo) {
            releaseVideo(getString(R.string.VIDEO_NEED_LOGIN_LIVE));
        } else {
            releaseVideo(getString(R.string.VIDEO_NEED_LOGIN_VIDEO));
        }
        mLogo.setVisibility(View.VISIBLE);
        mSignBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Loading is shown first and each failed check replaces it with a message. The order decides
     * which message appears: an empty URL reports no available stream even to a logged-out user,
     * and login is asked for before live access.
     */
    public void openLive(String streamUrl) {
        setSupportFullscreenControl(true);
        mMessageText.setVisibility(View.VISIBLE);
        mVideoController.showLoading();
        mLogo.setVisibility(View.GONE);
        mSignBtn.setVisibility(View.GONE);

        if (TextUtils.isEmpty(streamUrl)) {
            releaseVideo(getString(R.string.VIDEO_NO_AVALIABLE_LIVE));
        } else if (!mAccount.isAccountLogin()) {
            showLoginBtn(true);
        } else if (!mAccount.hasLiveAccess()) {
            releaseVideo(getString(R.string.LIVE_NO_ACCESS));
        } else {
            // 2: live stream
            MediaRequest request = new MediaRequest(streamUrl, 2);

            NLTrackingMediaChannelParams channelParams = new NLTrackingMediaChannelParams();
            channelParams.setId("1");
            channelParams.setName(LIVE_VIDEO_DESCRIPTION);

            // Tracking is set up on the request, what plays is released, then the analytics object
            // is handed to the controller and the media is opened.
            NLTracking.getInstance().initMediaRequest(request, channelParams);
            // the old tracker goes first: destroying it drops the tracker's current analytics
            mVideoController.releaseMedia();
            mVideoController.setMediaAnalytics(NLTracking.getInstance().getMediaAnalytics());
            mVideoController.openMedia(request);
        }
    }

    /**
     * Fullscreen controls are turned on only for non-phone devices; on phones the previous setting
     * stays. Checks run in order: missing game or id, upcoming game, login, then access to the
     * game's league. Each failure turns the message text back on before releasing the player.
     */
    public void openVideo(Game game) {
        if (!DeviceUtil.isPhone(mContext)) {
            setSupportFullscreenControl(true);
        }
        mVideoController.showLoading();

        mLogo.setVisibility(View.GONE);
        mSignBtn.setVisibility(View.GONE);
        mMessageText.setVisibility(View.GONE);

        if (game == null || TextUtils.isEmpty(game.getId())) {
            mMessageText.setVisibility(View.VISIBLE);
            releaseVideo(getString(R.string.VIDEO_NO_AVALIABLE_VIDEO));
        } else if (game.getGs() == Game.GAME_IS_UPCOMING) {
            mMessageText.setVisibility(View.VISIBLE);
            releaseVideo(getString(R.string.VIDEO_UPCOMING_GAME));
        } else if (!mAccount.isAccountLogin()) {
            showLoginBtn(false);
        } else if (!mAccount.hasGameAccess(game.getLeagueId())) {
            mMessageText.setVisibility(View.VISIBLE);
            releaseVideo(getString(R.string.VIDEO_NEED_ACCESS));
        } else {
            // The earlier lookup is destroyed before a new one starts, so mStreamTask always
            // refers to the newest game's lookup.
            if (mStreamTask != null) {
                mStreamTask.destroy();
            }
            mStreamTask = new VideoStreamTask(game);
            mStreamTask.execute();
        }
    }

    /**
     * Reached from VideoStreamTask.onPostExecute with a non-empty URL once openVideo(Game) has
     * passed its checks; no checks run here. The game must be non-null because its fields set the
     * request type and the tracking data.
     */
    public void openVideo(String streamUrl, Game game) {
        // 2: live stream, 1: on demand
        MediaRequest request = new MediaRequest(streamUrl, game.isLive() ? 2 : 1);

        NLTrackingMediaGameParams gameParams = new NLTrackingMediaGameParams();
        gameParams.setId(game.getId());
        gameParams.setIsGame(true);
        gameParams.setAwayTeamName(game.getAwayTeamName());
        gameParams.setHomeTeamName(game.getHomeTeamName());
        gameParams.setGameStartDate(game.getDate());
        gameParams.setGameStatus(getGameState(game.getGs()));

        NLTracking.getInstance().initMediaRequest(request, gameParams);
        mVideoController.releaseMedia();
        mVideoController.setMediaAnalytics(NLTracking.getInstance().getMediaAnalytics());
        mVideoController.openMedia(request);
    }

    /**
     * Maps codes 0 to 4 to UPCOMING, LIVE, DVR, FINAL and _FINAL. Any other code, such as 7 or -1,
     * also falls back to DVR.
     */
    private NLTrackingMediaParams.STATUS getGameState(int gs) {
        return gs == 0 ? NLTrackingMediaParams.STATUS.UPCOMING : gs == 1 ? NLTrackingMediaParams.STATUS.LIVE : gs == 2 ? NLTrackingMediaParams.STATUS.DVR :
                gs == 3 ? NLTrackingMediaParams.STATUS.FINAL : gs == 4 ? NLTrackingMediaParams.STATUS._FINAL : NLTrackingMediaParams.STATUS.DVR;
    }

    private String getString(int resId) {
        return mContext != null ? mContext.getString(resId) : null;
    }

    /**
     * Fetches the stream URL for one game in the background, then either opens playback or
     * releases the player with a message.
     */
    private class VideoStreamTask extends Task<String> {
        private final Game game;

        public VideoStreamTask(Game game) {
            super(mTaskContext);
            this.game = game;
        }

        @Override
        protected boolean onPreExecute(boolean checkNetwork) {
            mVideoController.showLoading();
            return true;
        }

        @Override
        protected String doInBackground() throws NotFoundException, ConnectionException, ParserException {
            String streamUrl = null;
            try {
                PublishPoint publishPoint = new PublishPoint();
                publishPoint.setId(game.getId());
                publishPoint.setType("game");
                publishPoint.setGt(game.getGtType());
                streamUrl = mAccount.fetchStreamsUrl(publishPoint);
            } catch (GarlavoAccountException ne) {
                Throwable throwable = ne.getCause();
                if (throwable instanceof SocketException || throwable instanceof ConnectionException) {
                    // no network
                    throw new ConnectionException();
                }
            }

            return streamUrl;
        }

        @Override
        protected void onError(TaskError error, boolean checkNetwork) {
            if (error == TaskError.CONNECTION_ERROR) {
                mMessageText.setVisibility(View.VISIBLE);
                releaseVideo(getString(R.string.VIDEO_ERR_NETWORK));
            } else {
                mMessageText.setVisibility(View.VISIBLE);
                releaseVideo(getString(R.string.VIDEO_NO_AVALIABLE_VIDEO));
            }
        }

        @Override
        protected void onPostExecute(String streamUrl, boolean checkNetwork) {
            if (!TextUtils.isEmpty(streamUrl)) {
                openVideo(streamUrl, game);
            } else {
                mMessageText.setVisibility(View.VISIBLE);
                releaseVideo(getString(R.string.VIDEO_NO_AVALIABLE_VIDEO));
            }
        }
    }
}
