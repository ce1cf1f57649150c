/*
 * Shows one game's video and, where the layout has a header, the game's league, matchup, date and
 * live or replay state. requestUpdateContent reads the game from a bundle, stores it in mGame and
 * opens its video through VideoHolder. On phones that call happens at view creation with the
 * fragment arguments and skips the header. The stored game is shared by the lifecycle and account
 * callbacks: onPause releases the video, onResume reopens it, and a login reopens it too.
 * Full-screen toggles from the video controller set the window flag and resize the video's
 * container through FullscreenHelper, keeping a token so the change can be undone.
 */
package com.garlavo.android.sportsnet.fragment.component.content;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.garlavo.android.sportsnet.K;
import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.bean.CustomData;
import com.garlavo.android.sportsnet.bean.game.Game;
import com.garlavo.android.sportsnet.bean.sport.League;
import com.garlavo.android.sportsnet.bean.sport.Sport;
import com.garlavo.android.sportsnet.component.AdHolder;
import com.garlavo.android.sportsnet.component.VideoHolder;
import com.garlavo.android.sportsnet.fragment.component.BaseVideoContentFragment;
import com.garlavo.android.sportsnet.util.DateUtil;
import com.garlavo.android.sportsnet.util.DeviceUtil;
import com.garlavo.android.sportsnet.util.DialogUtil;
import com.garlavo.android.sportsnet.util.FullscreenHelper;
import com.garlavo.common.application.extra.Extras;
import com.garlavo.common.util.StringUtil;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.media.control.MediaControl;
import com.garlavo.media.control.impl.CommonVideoController;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Locale;

public class GameVideoContentFragment extends BaseVideoContentFragment implements MediaControl.OnFullScreenChangedListener {
    private TextView mMessage;

    private ImageView mLeagueView;
    private TextView mLeagueName, mVsTeam, mDateView, mSignIn;
    private View mGameDiv;
    private ImageView mGameTypeIconView;

    /**
     * Decides whether requestUpdateContent opens the video directly or fills the header first.
     */
    private boolean mIsPhone;
    private DateFormat mDateFormater, mDateParser;
    private Game mGame;
    private VideoHolder mVideoHolder;
    private AdView mAdView;
    /**
     * Set when entering full screen and handed back to FullscreenHelper.rollback when leaving it;
     * it stays null until the first switch to full screen.
     */
    private FullscreenHelper.FullscreenToken mFullscreenToken;

    @Override
    protected int getLayout() {
        return R.layout.comp_content_video_game;
    }

    @Override
    protected void onFinishCreateView(View rootView, Bundle savedInstanceState) {
        mIsPhone = DeviceUtil.isPhone(getActivity());

        mMessage = (TextView) rootView.findViewById(R.id.m_message_text);
        mMessage.setVisibility(View.GONE);

        mLeagueView = (ImageView) rootView.findViewById(R.id.comp_game_info_league_icon);
        mGameTypeIconView = (ImageView) rootView.findViewById(R.id.comp_game_info_game_type_icon);
        mLeagueName = (TextView) rootView.findViewById(R.id.comp_game_info_league_name);
        mVsTeam = (TextView) rootView.findViewById(R.id.comp_game_info_vs_team);
        mDateView = (TextView) rootView.findViewById(R.id.comp_game_info_date);
        mGameDiv = rootView.findViewById(R.id.comp_game_info_div);
        mSignIn = (TextView) rootView.findViewById(R.id.bt_sign_in);

        // findViewById returns null when the inflated layout has no such view, so the header views
        // are optional here and checked again in requestUpdateContent.
        if (mGameDiv != null) {
            mGameDiv.setVisibility(View.GONE);
        }

        // The display pattern comes from a string resource and uses the US locale, while the
        // parser expects the feed's fixed year-month-day 'T' hour:minute:second.millis form.
        mDateFormater = DateUtil.createDateFormater(getResources().getString(R.string.ITEM_GAME_DATE_FORMAT), Locale.US);

        mDateParser = DateUtil.createDateParser("yyyy-MM-dd'T'HH:mm:ss.SSS");

        CommonVideoController videoController = (CommonVideoController) rootView.findViewById(R.id.d_video_controller);
        // Full-screen toggles from this controller arrive in onFullScreenChanged.
        videoController.setOnFullScreenChangedListener(this);

        mVideoHolder = new VideoHolder(getActivity(), getTaskContext(), rootView);

        // On phones the content is taken from the fragment arguments at once.
        if (mIsPhone) {
            requestUpdateContent(getArguments());
        }

        LinearLayout adContainer = (LinearLayout) rootView.findViewById(R.id.comp_game_ad_container);
        // The ad is added only when the layout has a container and AdHolder.loadAd returns a view;
        // otherwise the container's visibility is left as laid out.
        if (adContainer != null) {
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

        // mGame stays null until requestUpdateContent has stored a game, so nothing is opened
        // before then.
        if (mGame != null) {
            mVideoHolder.openVideo(mGame);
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
        // The ad view is destroyed before the base class tears the fragment down.
        if (mAdView != null) {
            mAdView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void requestUpdateContent(Bundle content) {
        // The game may be null. A null game opens nothing.
        mGame = (Game) content.getSerializable(Extras.key(K.SPORT.GAME));

        if (mIsPhone) {
            if (mGame != null) {
                mVideoHolder.openVideo(mGame);
            }
        } else {
            // A game and all header views must exist. If any is missing, neither the header nor the
            // video is updated.
            if (mGame == null || mLeagueName == null || mVsTeam == null || mDateView == null || mGameTypeIconView == null
                    || mGameDiv == null || mLeagueView == null) {
                return;
            }

            // The logo URL is built from the "leaguesLogoUrl" config entry with the game's league
            // id filled in.
            String url = ConfigManager.getValue("leaguesLogoUrl", null, new String[][]{{"leagueId", mGame.getLeagueId()}});
            fetchPersistentImage(url, mLeagueView);
            // getLeagueName returns null when no configured league matches the game's league id.
            mLeagueName.setText(getLeagueName(mGame));
            // The away team is written first, as in "Away VS Home".
            mVsTeam.setText(mGame.getAwayTeamName() + " VS " + mGame.getHomeTeamName());
            try {
                // The feed date is parsed and reformatted for display; a date that does not parse
                // leaves the field blank instead of failing the update.
                mDateView.setText(mDateFormater.format(mDateParser.parse(mGame.getDate())));
            } catch (ParseException e) {
                mDateView.setText("");
            }

            // Upcoming games show no icon; any other state shows the live icon when isLive is true
            // and the replay icon otherwise.
            if (mGame.getGs() != Game.GAME_IS_UPCOMING) {
                mGameTypeIconView.setImageResource(mGame.isLive() ? R.drawable.comp_video_info_live : R.drawable.comp_video_info_replay);
                mGameTypeIconView.setVisibility(View.VISIBLE);
            } else {
                mGameTypeIconView.setVisibility(View.GONE);
            }

            mGameDiv.setVisibility(View.VISIBLE);

            if (mGame != null) {
                mMessage.setVisibility(View.GONE);
                mVideoHolder.openVideo(mGame);
            }
        }
    }

    @Override
    public boolean isFullScreen() {
        // Before the view is created there is no VideoHolder, so the base class answers.
        return mVideoHolder != null ? mVideoHolder.isFullScreen() : super.isFullScreen();
    }

    @Override
    public void exitFullScreen() {
        if (mVideoHolder != null) {
            mVideoHolder.setFullScreen(false);
        }
    }

    @Override
    public void onAccountStateChanged(boolean isLogin, boolean isKickOut) {
        // A kick-out on a phone shows a dialog whose button finishes the activity; on other
        // devices it only changes the login button.
        if (isKickOut && DeviceUtil.isPhone(getActivity())) {
            DialogUtil.showMessage(getActivity(), R.string.ACCOUNT_CODE_KICK_OUT, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
        } else if (isKickOut && !DeviceUtil.isPhone(getActivity())) {
            mVideoHolder.showLoginBtn(false);
        }
        // Runs after the kick-out handling: a logged-in user with a known game gets the sign-in
        // button and message hidden and the video reopened.
        if (mGame != null && isLogin) {
            mSignIn.setVisibility(View.GONE);
            mMessage.setVisibility(View.GONE);
            mVideoHolder.openVideo(mGame);
        } else {
            mVideoHolder.showLoginBtn(false);
        }
    }

    /**
     * Walks every sport and its leagues in order and returns the first league whose id equals the
     * game's league id, skipping leagues with blank ids and sports without leagues.
     */
    private String getLeagueName(Game game) {
        CustomData customData = CustomData.getCurrentInstance();

        Sport[] sports = customData.getSports();
        for (Sport sport : sports) {
            League[] leagues = sport.getLeagues();

            if (leagues != null) {
                for (League league : leagues) {
                    if (StringUtil.isBlankSpace(league.getId())) {
                        continue;
                    }
                    if (league.getId().equals(game.getLeagueId())) {
                        return league.getName();
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void onFullScreenChanged(boolean fullScreen) {
        // The fragment's context is cast to Activity to reach its window.
        Window window = ((Activity) getContext()).getWindow();
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // the video view (16:9 unless full screen) fills the window
            mFullscreenToken = FullscreenHelper.fullscreen(getActivity(), (View) getView().findViewById(R.id.d_video_controller).getParent());
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Undoes the container change recorded in the token taken when full screen was
            // entered.
            FullscreenHelper.rollback(getActivity(), mFullscreenToken);
        }
    }
}
