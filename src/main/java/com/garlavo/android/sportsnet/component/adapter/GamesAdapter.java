/*
 * Backs a list of games with a plain array and binds each row through a view holder. reset
 * replaces or appends the array, while refreshGames swaps in updated copies of games already
 * listed and returns their ids grouped by status. getView formats each game's date, shows scores
 * and the selected-row highlight according to a caller-owned GamesContext, and requests team and
 * game logos from the persistent ImageFetcher. Logos arrive later through one shared callback,
 * which places each bitmap as a compound drawable on the row's text view, using a flag carried in
 * the ImageTask to choose the side.
 */
package com.garlavo.android.sportsnet.component.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.bean.game.Game;
import com.garlavo.android.sportsnet.util.DateUtil;
import com.garlavo.common.connection.image.ImageFetcher;
import com.garlavo.common.connection.image.ImageFetchingCallback;
import com.garlavo.common.connection.image.ImageTask;
import com.garlavo.common.connection.image.ImageTaskContext;
import com.garlavo.common.util.StringUtil;
import com.garlavo.framework.application.config.ConfigManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class GamesAdapter extends BaseAdapter {

    /**
     * Parses incoming timestamps: year-month-day, a literal T, then the time with milliseconds.
     * The output format comes from a string resource and uses the US locale.
     */
    private final DateFormat mDateParser;
    private final DateFormat mDateFormater;
    private final LayoutInflater mInflater;
    private final Resources mResources;
    private final GamesContext mGamesContext;
    private final ImageTaskContext mImageTaskContext;

    /**
     * Null until the first reset; getCount is then 0 and getItem returns null.
     */
    private Game[] mGames;

    public GamesAdapter(Context context, GamesContext gamesContext, ImageTaskContext taskContext) {
        super();
        this.mInflater = LayoutInflater.from(context);
        this.mGamesContext = gamesContext;
        this.mImageTaskContext = taskContext;
        mDateParser = DateUtil.createDateParser("yyyy-MM-dd'T'HH:mm:ss.SSS");
        mDateFormater = DateUtil.createDateFormater(context.getResources().getString(R.string.ITEM_GAME_DATE_FORMAT), Locale
                .US);
        mResources = context.getResources();
    }

    /**
     * With attach set and an existing array, the two are concatenated: 10 listed games plus 5 new
     * ones give 15, with the new ones at positions 10 to 14. Otherwise the caller's array itself
     * is kept, so a null argument empties the list.
     */
    public void reset(Game[] games, boolean attach) {
        if (mGames != null && attach) {
            int originLen = mGames.length;
            int appendLen = games.length;
            Game[] newGames = new Game[originLen + appendLen];
            System.arraycopy(mGames, 0, newGames, 0, originLen);
            System.arraycopy(games, 0, newGames, originLen, appendLen);
            mGames = newGames;
        } else {
            mGames = games;
        }
        notifyDataSetChanged();
    }

    /**
     * Only games already in the list are replaced. A new game with a non-blank id that matches
     * nothing is not added, but its id is still reported. Ids go into three comma-terminated
     * strings ordered live, upcoming, dvr; for example, live games "a" and "b" give "a,b,". Games
     * with any other status, such as final VOD, appear in none of the three.
     */
    public String[] refreshGames(Game[] newGames) {
        String live = "";
        String upcoming = "";
        String dvr = "";
        String[] gameIdGroup = new String[]{live, upcoming, dvr};

        // replace games
        if (mGames == null || newGames == null || newGames.length == 0) {
            // The early return hands back three empty strings and does not notify the list.
            return gameIdGroup;
        } else {
            for (int i = 0; i < newGames.length; i++) {
                if (!StringUtil.isBlankSpace(newGames[i].getId())) {
                    for (int j = 0; j < mGames.length; j++) {
                        // Matching uses Game.equals, and every equal entry is replaced, so
                        // duplicates in the list are all updated.
                        if (!StringUtil.isBlankSpace(mGames[j].getId()) && newGames[i].equals(mGames[j])) {
                            mGames[j] = newGames[i];
                        }
                    }
                    int type = newGames[i].getGs();
                    if (type == Game.GAME_IS_LIVE) {
                        live = live + newGames[i].getId() + ",";
                    } else if (type == Game.GAME_IS_UPCOMING) {
                        upcoming = upcoming + newGames[i].getId() + ",";
                    } else if (type == Game.GAME_IS_FINAL_DVR) {
                        dvr = dvr + newGames[i].getId() + ",";
                    }
                }
            }
        }
        notifyDataSetChanged();
        // The array is rebuilt because the concatenations produced new strings; the array built at
        // the start still holds the empty ones.
        gameIdGroup = new String[]{live, upcoming, dvr};
        return gameIdGroup;
    }

    @Override
    public int getCount() {
        return mGames == null ? 0 : mGames.length;
    }

    @Override
    public Object getItem(int position) {
        return mGames == null ? null : mGames[position];
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id does not follow its game after reset or
        // refreshGames.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        // Rows are recycled, and the holder kept in the tag saves the findViewById lookups on each
        // bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_game, parent, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Game g = mGames[position];

        // Both final statuses put the final label before the date; getDate's leading space
        // separates the two.
        if (g.getGs() == Game.GAME_IS_FINAL_DVR || g.getGs() == Game.GAME_IS_FINAL_VOD) {
            String str = mResources.getString(R.string.ITEM_GAME_FINAL) + getDate(g.getDate());
            holder.time.setText(str);
        } else {
            holder.time.setText(getDate(g.getDate()));
        }
        holder.liveIcon.setVisibility(g.isLive() ? View.VISIBLE : View.GONE);

        // set time & live icon
        fetchPersistentImage(g.getLogo(), holder.time, true);

        // set home team
        String destUrl = ConfigManager.getValue("teamLogoUrl", null, new String[][]{{"teamId", g.getHomeId()}});
        holder.homeTeam.setText(g.getHomeTeamName());
        // Team logos go to the left of the team name, while the game logo goes to the right of the
        // time.
        fetchPersistentImage(destUrl, holder.homeTeam, false);

        // set away team
        destUrl = ConfigManager.getValue("teamLogoUrl", null, new String[][]{{"teamId", g.getAwayId()}});
        holder.awayTeam.setText(g.getAwayTeamName());
        fetchPersistentImage(destUrl, holder.awayTeam, false);

        // set score
        holder.homeTeamScore.setText(g.getHomeScore());
        holder.awayTeamScore.setText(g.getAwayScore());
        // Without a GamesContext, scores are hidden and no row is highlighted.
        int visibility = (mGamesContext != null && mGamesContext.mDisplayScore) ? View.VISIBLE : View.GONE;
        holder.homeTeamScore.setVisibility(visibility);
        holder.awayTeamScore.setVisibility(visibility);

        if (mGamesContext != null && mGamesContext.mSelectedGameId != null && mGamesContext.mSelectedGameId.equals(g
                .getId())) {
            holder.awayTeam.setBackgroundResource(R.drawable.item_game_first_sel_bg);
            holder.homeTeam.setBackgroundResource(R.drawable.item_game_second_sel_bg);
            holder.timeBg.setBackgroundResource(R.drawable.item_game_header_sel_bg);
        } else {
            holder.awayTeam.setBackgroundResource(R.drawable.item_game_first_bg);
            holder.homeTeam.setBackgroundResource(R.drawable.item_game_second_bg);
            holder.timeBg.setBackgroundResource(R.drawable.item_game_header_bg);
        }
        return convertView;
    }

    /**
     * The leading space separates the date from a preceding label. On a parse failure this returns
     * an empty string.
     */
    private String getDate(String dateText) {
        String str = "";
        try {
            Date date = mDateParser.parse(dateText);
            str = " " + mDateFormater.format(date);
        } catch (ParseException e) {
            // ignore exception
        }
        return str;
    }

    /**
     * @param url         image url
     * @param targetView  text view
     * @param isDrawRight whether draw it on right
     */
    private void fetchPersistentImage(String url, TextView targetView, boolean isDrawRight) {
        // data carries the isDrawRight flag so the shared callback can tell which side to draw the
        // bitmap on.
        ImageTask imageTask = new ImageTask();
        imageTask.uri = url;
        imageTask.context = mImageTaskContext;
        imageTask.view = targetView;
        imageTask.data = isDrawRight;
        imageTask.callback = mImageFetchingCallback;
        ImageFetcher.getPersistentFetcher().execute(imageTask);
    }

    /**
     * One callback serves every row; only completed fetches are acted on.
     */
    private ImageFetchingCallback mImageFetchingCallback = new ImageFetchingCallback() {
        @Override
        public void onFetchingStarted(ImageTask task) {
            // ignore
        }

        @Override
        public void onFetchingFailed(ImageTask task, int param) {
            // ignore
        }

        @Override
        public void onFetchingCompleted(ImageTask task, Bitmap bitmap) {
            BitmapDrawable background = new BitmapDrawable(bitmap);
            // data holds a boxed Boolean, so toString followed by parseBoolean recovers the flag.
            boolean isDrawRight = Boolean.parseBoolean(task.data.toString());
            TextView view = (TextView) task.view;
            if (isDrawRight) {
                // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set
                // first: 36 by 24 for the game logo on the right, 75 by 60 for team logos on the
                // left.
                background.setBounds(0, 0, 36, 24);
                view.setCompoundDrawables(null, null, background, null);
            } else {
                background.setBounds(0, 0, 75, 60);
                view.setCompoundDrawables(background, null, null, null);
            }

        }

        @Override
        public void onFetchingCanceled(ImageTask task) {
            // ignore
        }
    };

    /**
     * Caches a row's child views; one is built for each inflated row.
     */
    private class Holder {
        public TextView time;
        public View timeBg;
        public ImageView liveIcon;
        public TextView homeTeam;
        public TextView homeTeamScore;
        public TextView awayTeam;
        public TextView awayTeamScore;

        public Holder(View view) {
            timeBg = view.findViewById(R.id.item_game_time_bg);
            time = (TextView) view.findViewById(R.id.item_game_time);
            homeTeam = (TextView) view.findViewById(R.id.item_game_home_team);
            homeTeamScore = (TextView) view.findViewById(R.id.item_game_home_team_score);
            awayTeam = (TextView) view.findViewById(R.id.item_game_away_team);
            awayTeamScore = (TextView) view.findViewById(R.id.item_game_away_team_score);
            liveIcon = (ImageView) view.findViewById(R.id.item_game_live_icon);
        }
    }

    /**
     * Settings shared between the caller and the adapter. getView reads the fields directly on
     * each bind, so a change shows only after the rows are rebound, for example through
     * notifyDataSetChanged.
     */
    public static class GamesContext {
        /**
         * Null means no row is highlighted; otherwise it is compared with each game's id using
         * equals.
         */
        private String mSelectedGameId;
        private boolean mDisplayScore;

        public GamesContext(boolean displayScore) {
            mDisplayScore = displayScore;
        }

        public void setDisplayScore(boolean displayScore) {
            mDisplayScore = displayScore;
        }

        public void setSelectedGameId(String gameId) {
            mSelectedGameId = gameId;
        }

        public String getSelectedGameId() {
            return mSelectedGameId;
        }
    }
}
