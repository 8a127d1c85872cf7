/*
 * Shows a member's profile header and a list of recently played games, followed by recommended
 * games when the member is the viewer. The constructor chooses the member from the "memberNo" URI
 * parameter, falling back to the current member. showView then runs three steps in order: it fills
 * mOnlineMap with the games members are currently playing, loads the profile, and calls
 * showGameList to set up the header and fetch the game lists. GameListAdapter draws each row, adds
 * a group title at the start of the recent and recommended sections, and uses mOnlineMap to label
 * the game being played.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPGame;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.util.DateStringUtil;
import com.ixrorio.hsp.ui.util.GameData;
import com.ixrorio.hsp.ui.util.GameDataUtil;
import com.ixrorio.hsp.ui.util.GameSelectUtil;
import com.ixrorio.hsp.util.BitmapUtil;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 프로필 최근 플레이 게임 목록 화면을 나타냅니다.
 */
public class RecentPlayedGameListView extends ContentViewContainer {

    private static final String TAG = "RecentPlayedGameListView";

    /**
     * At most this many recommended games are appended, and only on the viewer's own profile.
     */
    private static final int RECOMMEND_GAME_LIST_COUNT = 5;
    /**
     * Caps the recent-games section. For example, 250 recent games show only the first 200.
     */
    private static final int RECENT_PLAYED_GAME_LIST_COUNT = 200;

    private final ViewGroup mMainView;

    private final ListView mRecentPlayedGameListView;
    private ArrayAdapter<GameData> mRecentPlayedGameListAdapter;

    private long mMemberNo;
    private boolean mIsMyProfile;

    /**
     * Maps member number to the number of the game they are playing now. It is filled before the
     * adapter exists, because loadProfiles runs inside the query callback, and getView only reads
     * it for the shown member.
     */
    private Map<Long, Integer> mOnlineMap = new HashMap<Long, Integer>();

    /**
     * RecentPlayedGameListView 객체를 생성합니다.
     * @param initialUri 현재 목록 페이지에 대한 URI
     */
    public RecentPlayedGameListView(HSPUiUri initialUri) {
        super(initialUri);
        // A parameter equal to the viewer's own number keeps mIsMyProfile true. An unparsable
        // value such as "abc" is logged and falls back to the viewer's own number, also staying
        // true.
        String memberNoParam = initialUri.getParameter("memberNo");

        mIsMyProfile = true;
        if (memberNoParam != null) {
            try {
                mMemberNo = Long.parseLong(memberNoParam);

                if (mMemberNo != HSPCore.getInstance().getMemberNo())  {
                    mIsMyProfile = false;
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, e.toString(), e);
                mMemberNo = HSPCore.getInstance().getMemberNo();
            }
        } else {
            mMemberNo = HSPCore.getInstance().getMemberNo();
        }
        mMainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_recentplayedgame");
        mRecentPlayedGameListView = (ListView) mMainView.findViewWithTag("hsp.profile.recentplayedgame.recentplayedgame.list");

        setView(mMainView);
        showView();
    }

    /**
     * Empties the adapter's list as the view closes, so no game rows remain when it shuts.
     */
    @Override
    protected void onClose() {
        super.onPause();

        if (mRecentPlayedGameListAdapter != null) {
            mRecentPlayedGameListAdapter.clear();
        }
    }

    /**
     * Position 0 is the header view, so this scrolls back to the profile header.
     */
    @Override
    protected void onTopBarPressed() {
        mRecentPlayedGameListView.setSelection(0);
    }

    private void showView() {

        // 1. 현재 플레이 중인 게임 번호를 가져옵니다.
        DialogManager.showProgressDialog();
        // The list holds only the shown member, for both the game-number query and the profile
        // load.
        final List<Long> memberNos = new ArrayList<Long>();
        memberNos.add(mMemberNo);
        HSPProfile.queryCurrentGameNos(memberNos, new HSPProfile.HSPQueryCurrentGameNosCB() {
            @Override
            public void onCurrentGameNosReceive(Map<Long, Integer> gameNoMap, HSPResult result) {

                // A failed or empty query is not fatal: the profile still loads, and no row is
                // labelled as playing.
                if (result.isSuccess() && gameNoMap != null && gameNoMap.size() > 0) {
                    mOnlineMap.putAll(gameNoMap);
                }

                // 2. 최근 플레이 게임 정보를 표시합니다.
                HSPProfile.loadProfiles(memberNos, new HSPProfile.HSPLoadProfilesCB() {
                    @Override
                    public void onProfilesLoad(List<HSPProfile> profiles, HSPResult result) {

                        if (result.isSuccess()) {
                            // Only one member number was requested, so the profile is at index 0.
                            showGameList(profiles.get(0), mIsMyProfile);
                        } else {
                            HSPResultUtil.showErrorAlertDialog(result);
                        }
                    }
                });
            }
        });
    }

    private void showGameList(final HSPProfile profile, final boolean isMyProfile) {

        final View headerView = ResourceUtil.getLayout("hsp_profile_recentplayedgame_header");
        final String profileName = profile.getNickname();

        // The image arrives asynchronously and is written into the header view whenever it comes,
        // even after the header has been added to the list.
        profile.downloadProfileImage(true, new HSPProfile.HSPDownloadProfileImageCB() {

            @Override
            public void onProfileImageDownload(Bitmap bitmap, HSPResult result) {

                if (result.isSuccess() && bitmap != null) {
                    Drawable draw = BitmapUtil.getRoundPicture(bitmap);
                    ImageView image = (ImageView) headerView.findViewWithTag("hsp.profile.recentplayedgame.profileimage");
                    image.setImageDrawable(draw);
                }
            }
        });

        TextView nickname = (TextView) headerView.findViewWithTag("hsp.profile.recentplayedgame.nickname");
        nickname.setText(profileName);

        GameDataUtil.getRecentPlayedGameList(profile.getMemberNo(), new GameDataUtil.RecentPlayedGameListCallback() {
            @Override
            public void onLoadRecentPlayedGameList(final List<GameData> recentPlayedGameList,
                    List<GameData> recommendGameList, final HSPResult result) {
                if (result.isSuccess()) {

                    List<GameData> gameList = new ArrayList<GameData>();
                    gameList.addAll(recentPlayedGameList.subList(0, Math.min(recentPlayedGameList.size(), RECENT_PLAYED_GAME_LIST_COUNT)));
                    // A placeholder keeps position 0 for the recent section even with no history.
                    // getView sees its null game and shows the empty state.
                    if (gameList.isEmpty()) {
                        gameList.add(GameData.NULL_GAMEDATA);
                    }

                    if (isMyProfile) {
                        gameList.addAll(recommendGameList.subList(0, Math.min(recommendGameList.size(), RECOMMEND_GAME_LIST_COUNT)));
                    }

                    // The first result adds the header, without selection, and builds the adapter.
                    // A later result appends to the existing rows instead of replacing them.
                    if (mRecentPlayedGameListAdapter == null) {
                        mRecentPlayedGameListView.addHeaderView(headerView, null, false);
                        // The number of recent games shown is passed in as the position where the
                        // recommended group begins.
                        mRecentPlayedGameListAdapter = new GameListAdapter(ResourceUtil.getContext(), ResourceUtil.getResourceId("hsp.profile.recentplayedgame", "layout"), gameList, Math.min(recentPlayedGameList.size(), RECENT_PLAYED_GAME_LIST_COUNT), profile, isMyProfile);
                        mRecentPlayedGameListView.setAdapter(mRecentPlayedGameListAdapter);
                    } else {
                        for (GameData game : gameList) {
                            mRecentPlayedGameListAdapter.add(game);
                        }
                        mRecentPlayedGameListAdapter.notifyDataSetChanged();
                    }

                    DialogManager.closeProgressDialog();

                } else {
                    HSPResultUtil.showErrorAlertDialog(result);
                }
            }
        });
    }

    private class GameListAdapter extends ArrayAdapter<GameData> {

        private final List<GameData> mRecentGameList;
        private final int mRecentPlayedGameSize;
        private final HSPProfile mProfile;
        /**
         * The only game that can be labelled as playing: the current game for the viewer's own
         * profile, or the profile's most recently played game otherwise.
         */
        private final int mRecentPlayedGameNo;

        public GameListAdapter(Context context, int resourceId, List<GameData> recentGameList, int recentGameListSize, HSPProfile profile, boolean isMyProfile) {
            super(context, resourceId, recentGameList);
            mRecentGameList = recentGameList;

            // A count of 0 means the list starts with the placeholder row, so the recommended
            // section begins at position 1.
            if (recentGameListSize == 0) {
                recentGameListSize = 1;
            }
            mRecentPlayedGameSize = recentGameListSize;
            mProfile = profile;

            if (isMyProfile) {
                mRecentPlayedGameNo = HSPCore.getInstance().getGameNo();
            } else {
                mRecentPlayedGameNo = mProfile.getRecentPlayedGameNo();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View gameItemView = ResourceUtil.getLayout("hsp_profile_recentplayedgame_item");
            final GameData data = mRecentGameList.get(position);

            final HSPGame game = data.getGame();
            // Position 0 always carries the recent-section title. When it holds the placeholder,
            // the empty state is shown and the method returns before the null game is used.
            if (position == 0) {
                TextView recentPlayedGameGroupTextView = (TextView) gameItemView.findViewWithTag("hsp.profile.recentplayedgame.recommendgame.grouptitle");
                recentPlayedGameGroupTextView.setText(ResourceUtil.getString("hsp.profile.recentplayedgame.recentplayedgame.title"));
                recentPlayedGameGroupTextView.setVisibility(View.VISIBLE);

                if (game == null) {
                    gameItemView.findViewWithTag("hsp.profile.recentplayedgame.recommendgame.empty").setVisibility(View.VISIBLE);
                    gameItemView.findViewWithTag("hsp.profile.recentplayedgame.recommendgame.item").setVisibility(View.GONE);
                    return gameItemView;
                }

            } else if (position == mRecentPlayedGameSize) {
                TextView recommendGameGroupTextView = (TextView) gameItemView.findViewWithTag("hsp.profile.recentplayedgame.recommendgame.grouptitle");
                recommendGameGroupTextView.setText(ResourceUtil.getString("hsp.profile.recentplayedgame.recommendgame.title"));
                recommendGameGroupTextView.setVisibility(View.VISIBLE);
            }

            game.downloadGameIcon(new HSPGame.HSPDownloadGameIconCB() {
                @Override
                public void onIconDownload(Bitmap bitmap, HSPResult result) {

                    if (result.isSuccess() && bitmap != null) {
                        Drawable draw = BitmapUtil.getRoundPicture(bitmap);
                        ((ImageView) gameItemView.findViewWithTag("hsp.profile.recentplayedgame.item.image")).setImageDrawable(draw);
                    }
                }
            });

            ((TextView) gameItemView.findViewWithTag("hsp.profile.recentplayedgame.item.name")).setText(game.getGameName());

            TextView date = (TextView) gameItemView.findViewWithTag("hsp.profile.recentplayedgame.item.date");

            boolean isPlaying = false;
            // The member counts as playing when the map holds a positive game number for them and
            // their profile exposes online status. The number itself is not compared here. Only
            // the row matching mRecentPlayedGameNo shows the "playing" text.
            Integer playingGameNo = mOnlineMap.get(mProfile.getMemberNo());
            if (playingGameNo != null
                    && playingGameNo > 0
                    && mProfile.isOnlineExposed()) {
                isPlaying = true;
            }

            if (mRecentPlayedGameNo == game.getGameNo() && isPlaying) {
                date.setText(ResourceUtil.getString("hsp.profile.recentplayedgame.gamelist.playing"));
            } else {
                // A row that is not playing shows its formatted last-played date if the game is
                // supported, or the not-supported text otherwise. With no date, the date field is
                // hidden.
                if (data.getLastPlayedDate() != null) {
                    if (game.isSupported()) {
                        date.setText(DateStringUtil.getDateString(data.getLastPlayedDate()));
                    } else {
                        date.setText(ResourceUtil.getString("hsp.profile.recentplayedgame.gamelist.date.notsupport"));
                    }
                } else {
                    date.setVisibility(View.GONE);
                }
            }

            boolean hspMainGame = game.getGameNo() == 0 || game.getGameNo() == 99;

            // Rows for game numbers 0 and 99 get no click listener on the play control. Every
            // other row opens its game through GameSelectUtil.
            if (!hspMainGame) {
                gameItemView.findViewWithTag("hsp.profile.recentplayedgame.item.playgame").setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GameSelectUtil.onSelectGame(game);
                    }
                });
            }

            return gameItemView;
        }
    }
}
