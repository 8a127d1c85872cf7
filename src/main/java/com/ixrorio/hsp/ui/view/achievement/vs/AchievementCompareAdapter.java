/*
 * Fills list rows that set one achievement against its counterpart, with title, detail and score
 * text plus two icons per row. getView reuses a recycled row through a view holder kept in the
 * row's tag and clears both icons. It then takes each icon from a shared PhotoCacheData, or starts
 * an asynchronous download whose callback shows the icon and caches it. While mIsScroll is true,
 * set from outside through setIsScroll, no icon lookups or downloads happen; clearCache empties
 * the icon cache.
 */
package com.ixrorio.hsp.ui.view.achievement.vs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPAchievement;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.util.PhotoCacheData;
import com.ixrorio.hsp.util.BitmapUtil;

import java.util.List;

public class AchievementCompareAdapter extends ArrayAdapter<AchievementRecord> {

	/**
	 * Same list handed to the superclass; getView reads each row's record from it by position.
	 */
	private List<AchievementRecord> mAchievementList = null;
	/**
	 * Icon cache keyed by strings built from the row position, shared by both icons of every row
	 * and filled only from download callbacks.
	 */
	private PhotoCacheData mIconCacheData = null;
	/**
	 * While true, getView skips the cache and downloads, so rows bound then get their text but
	 * keep empty icons.
	 */
	private boolean mIsScroll = false;
	
	public AchievementCompareAdapter(Context context, int textViewResourceId, List<AchievementRecord> objects) {
		super(context, textViewResourceId, objects);
		mAchievementList = objects;
		mIconCacheData = new PhotoCacheData();
	}

	public void clearCache() {
		if (mIconCacheData != null) {
			mIconCacheData.clearCache();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AchievementCompareHolder holder = null;
		View componentView = convertView;

		// A new row is inflated and its child views are looked up once by tag; a recycled row
		// reuses the holder stored in its tag and skips those lookups.
		if (componentView == null) { 
			componentView = ResourceUtil.getLayout("hsp_achievement_vs_record");
			holder = new AchievementCompareHolder();
			holder.icon = (ImageView) componentView.findViewWithTag("hsp.achievement.vs.gameicon.imageview");
			holder.title = (TextView) componentView.findViewWithTag("hsp.achievement.vs.gametitle.textview");
			holder.subtitle = (TextView) componentView.findViewWithTag("hsp.achievement.vs.detail.textview");
			holder.score = (TextView) componentView.findViewWithTag("hsp.achievement.vs.gamescore.textview");
			holder.vsIcon = (ImageView) componentView.findViewWithTag("hsp.achievement.vs.vs.gameicon.imageview");

			componentView.setTag(holder);
		}
		else {
			holder = (AchievementCompareHolder) componentView.getTag();
		}

		AchievementRecord achievementRecord = mAchievementList.get(position);
		
		// 재사용된 뷰에 이전 이미지가 남지 않도록 비운다.
		holder.icon.setImageDrawable(null);
		holder.vsIcon.setImageDrawable(null);
		
		if (achievementRecord != null) { 
			// Keys come from the position, so row 3 uses "3" for its own icon and "3vs" for the
			// compared one. Setting them as view tags lets a late callback tell whether the view
			// still shows this row.
			final String hashImageKey = String.valueOf(position);
			final String hashImageKeyVs = String.valueOf(position) + "vs";
			holder.icon.setTag(hashImageKey);
			holder.vsIcon.setTag(hashImageKeyVs);

			if (mIsScroll == false) {
				Drawable icon;
				icon = mIconCacheData.getImageFromCache(hashImageKey);
	
				if (icon == null) {
					if(achievementRecord.achievement.isAchieved()){
						final AchievementCompareHolder holder1 = holder;
						achievementRecord.achievement.downloadAchievedIcon(new HSPAchievement.HSPDownloadAchievedIconCB(){
							/* (non-Javadoc)
							 * @see com.ixrorio.hsp.HSPAchievement.HSPDownloadAchievedIconCB#onIconDownload(android.graphics.Bitmap, com.ixrorio.hsp.HSPResult)
							 */
							@Override
							public void onIconDownload(Bitmap bitmap, HSPResult result) {
								if (result.isSuccess()){
									// A recycled view may since have been bound to another
									// position with a new tag. The icon is applied and cached only
									// when the tag still matches, so a late download never lands
									// on the wrong row.
									if (hashImageKey.equals(holder1.icon.getTag()) == true) {
										Drawable achievedIcon = BitmapUtil.getRoundPicture(bitmap);
										holder1.icon.setImageDrawable(achievedIcon);
										mIconCacheData.addImageToCache(hashImageKey, achievedIcon);
									}
								}
							}
						});
					}else{
						final AchievementCompareHolder holder1 = holder;
						achievementRecord.achievement.downloadUnachievedIcon(new HSPAchievement.HSPDownloadUnachievedIconCB(){
							@Override
							public void onIconDownload(Bitmap bitmap, HSPResult result) {
								if (result.isSuccess()){
									if (hashImageKey.equals(holder1.icon.getTag()) == true) {
										Drawable unAchievedIcon = BitmapUtil.getRoundPicture(bitmap);
										holder1.icon.setImageDrawable(unAchievedIcon);
										mIconCacheData.addImageToCache(hashImageKey, unAchievedIcon);
									}
								}
							}
						});
					}
				}else{
					holder.icon.setImageDrawable(icon);
				}
			}

			holder.title.setText(achievementRecord.achievement.getTitle());
			holder.subtitle.setText(achievementRecord.achievement.getDetail());
			// Score text is the numeric score followed by a localized suffix string.
			holder.score.setText(achievementRecord.achievement.getScore() + ResourceUtil.getString("hsp.achievement.achievement.score"));

			// VS Achievement 아이콘
			if (mIsScroll == false) {
				Drawable iconVs;
				iconVs = mIconCacheData.getImageFromCache(hashImageKeyVs);
	
				// Same flow as the row's own icon, but it uses the "vs" key and checks vsIcon's
				// tag.
				if (iconVs == null) {
					if(achievementRecord.vsAchievement.isAchieved()){
						final AchievementCompareHolder holder1 = holder;
						achievementRecord.vsAchievement.downloadAchievedIcon(new HSPAchievement.HSPDownloadAchievedIconCB(){
							@Override
							public void onIconDownload(Bitmap bitmap, HSPResult result) {
								if (result.isSuccess()){
									if (hashImageKeyVs.equals(holder1.vsIcon.getTag()) == true) {
										Drawable achievedIcon = BitmapUtil.getRoundPicture(bitmap);
										holder1.vsIcon.setImageDrawable(achievedIcon);
										mIconCacheData.addImageToCache(hashImageKeyVs, achievedIcon);
									}
								}
							}
						});
					}else{
						final AchievementCompareHolder holder1 = holder;
						achievementRecord.vsAchievement.downloadUnachievedIcon(new HSPAchievement.HSPDownloadUnachievedIconCB(){
							@Override
							public void onIconDownload(Bitmap bitmap, HSPResult result) {
								if (result.isSuccess()){
									if (hashImageKeyVs.equals(holder1.vsIcon.getTag()) == true) {
										Drawable unAchievedIcon = BitmapUtil.getRoundPicture(bitmap);
										holder1.vsIcon.setImageDrawable(unAchievedIcon);
										mIconCacheData.addImageToCache(hashImageKeyVs, unAchievedIcon);
									}
								}
							}
						});
					}
				}else{
					holder.vsIcon.setImageDrawable(iconVs);
				}
			}
		}
		return componentView;
	}

	/**
	 * @param isScroll 설정할 isScroll은 다음과 같습니다. 
	 */
	public void setIsScroll(boolean isScroll) {
		// Only rows bound afterwards see the new value; rows already on screen keep their icons or
		// gaps until getView runs for them again.
		mIsScroll = isScroll;
	}

	/**
	 * @return isScroll을 반환합니다.
	 */
	public boolean isScroll() {
		return mIsScroll;
	}
	/**
	 * Holds the five child views of one row so getView does not search the layout on every bind.
	 */
	private class AchievementCompareHolder {
		ImageView icon;
		TextView  title;
		TextView  subtitle; 
		TextView  score;
		ImageView vsIcon;
	}
}
