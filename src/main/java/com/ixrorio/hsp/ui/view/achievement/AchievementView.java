/*
 * Loads one member's achievements in one game and shows them in a list under a total line. The
 * constructor shows a progress dialog and calls HSPAchievement.loadAchievements. The callback
 * closes the dialog, then either shows an error alert or fills the total text and sets the list
 * adapter. Each row then downloads its own icon asynchronously.
 */
package com.ixrorio.hsp.ui.view.achievement;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPAchievement;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.BitmapUtil;
import com.ixrorio.hsp.util.HSPResultUtil;

import java.util.List;

/**
 * 업적 목록 화면 (achievement.list): one member's achievements in one game, with the achieved total.
 * Parameters "gameNo" and "memberNo"; either one missing or not a number falls back to the core's.
 */
public class AchievementView extends ContentViewContainer {
	private final ViewGroup mMainView;

	public AchievementView(HSPUiUri uri) {
		super(uri);
		// The number parameter is narrowed to int to serve as the game number.
		int gameNo = (int) getNumberParameter("gameNo", HSPCore.getInstance().getGameNo());
		long memberNo = getNumberParameter("memberNo", HSPCore.getInstance().getMemberNo());
		mMainView = (ViewGroup) ResourceUtil.getLayout("hsp_achievement_list");
		setView(mMainView);

		// Closed at the top of the load callback, on success and failure alike.
		DialogManager.showProgressDialog();
		HSPAchievement.loadAchievements(gameNo, memberNo, new HSPAchievement.HSPLoadAchievementsCB() {
			@Override
			public void onAchievementsLoad(List<HSPAchievement> achievements, int totalScore, int totalCount,
					int totalAchievedScore, int totalAchievedCount, HSPResult result) {
				DialogManager.closeProgressDialog();
				// On failure the list gets no adapter, and the total text stays as the layout sets
				// it.
				if (!result.isSuccess()) {
					HSPResultUtil.showErrorAlertDialog(result);
					return;
				}
				((TextView) mMainView.findViewWithTag("hsp.achievement.list.total")).setText(ResourceUtil.getString(
						"hsp.achievement.list.total", totalAchievedCount, totalCount, totalAchievedScore, totalScore));
				((ListView) mMainView.findViewWithTag("hsp.achievement.list.listview")).setAdapter(
						new AchievementAdapter(achievements));
			}
		});
	}

	/**
	 * Rows come from the overridden getView, which inflates hsp_achievement_list_item for every
	 * position.
	 */
	private static class AchievementAdapter extends ArrayAdapter<HSPAchievement> {
		AchievementAdapter(List<HSPAchievement> achievements) {
			super(ResourceUtil.getContext(), ResourceUtil.getResourceId("hsp.achievement.list.item", "layout"), achievements);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call, so every call builds and fills a fresh row.
			View row = ResourceUtil.getLayout("hsp_achievement_list_item");
			HSPAchievement achievement = getItem(position);
			((TextView) row.findViewWithTag("hsp.achievement.list.title")).setText(achievement.getTitle());
			((TextView) row.findViewWithTag("hsp.achievement.list.detail")).setText(achievement.getDetail());
			((TextView) row.findViewWithTag("hsp.achievement.list.score")).setText(
					achievement.getScore() + ResourceUtil.getString("hsp.achievement.achievement.score"));
			// Held final so that the download callback sets the picture on this row's icon.
			final ImageView icon = (ImageView) row.findViewWithTag("hsp.achievement.list.icon");
			// Achieved achievements get the achieved icon and the others get the unachieved one.
			// The two callbacks differ only in their type.
			if (achievement.isAchieved()) {
				achievement.downloadAchievedIcon(new HSPAchievement.HSPDownloadAchievedIconCB() {
					public void onIconDownload(Bitmap bitmap, HSPResult result) {
						showIcon(icon, bitmap, result);
					}
				});
			} else {
				achievement.downloadUnachievedIcon(new HSPAchievement.HSPDownloadUnachievedIconCB() {
					public void onIconDownload(Bitmap bitmap, HSPResult result) {
						showIcon(icon, bitmap, result);
					}
				});
			}
			return row;
		}

		/**
		 * A failed download leaves the icon as the layout sets it. A successful one shows the
		 * bitmap rounded by BitmapUtil.getRoundPicture.
		 */
		private static void showIcon(ImageView icon, Bitmap bitmap, HSPResult result) {
			if (result.isSuccess()) {
				icon.setImageDrawable(BitmapUtil.getRoundPicture(bitmap));
			}
		}
	}
}
