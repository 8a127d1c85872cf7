/*
 * Privacy and notification settings page. It loads the member's profile, then its detailed
 * profile, and then initItems builds a list of checkbox rows for online status, age, gender, and
 * Twitter and Facebook ID exposure. The list also gets a push toggle in its header and an
 * address-book toggle in its footer. Each toggle sends its new value through mMyProfile while a
 * progress dialog is shown, and reports any failure in an error dialog. Rows identify their
 * setting by comparing their title with the localized titles read in the constructor.
 */
package com.ixrorio.hsp.ui.view.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPDetailedProfile;
import com.ixrorio.hsp.HSPGame;
import com.ixrorio.hsp.HSPMessage;
import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.util.GameDataUtil;
import com.ixrorio.hsp.util.BitmapUtil;
import com.ixrorio.hsp.util.HSPLocaleUtil;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class MyProfileSettingPrivacyView extends ContentViewContainer {
	/**
	 * Used only as the log tag.
	 */
	private static final String TAG = "ProfileChangeExposePrivacyView";
	
	private final ViewGroup mMainView;
	private final ListView mItemListView;
	/**
	 * Backing list for the adapter; ItemListAdapter also reads this field directly by position. In
	 * the global locale no rows are added, so the list shows only its header.
	 */
	private List<CheckItem> mCheckItemList = new ArrayList<CheckItem>();
	
	/**
	 * Set when the profile load succeeds. The toggles that use it exist only after initItems,
	 * which runs after this assignment.
	 */
	private HSPMyProfile mMyProfile;
	/**
	 * These titles also serve as keys. A row's listener picks its server call by comparing its
	 * item's title with them in this order. If two titles had the same localized text, both rows
	 * would take the first matching branch.
	 */
	private final String mConnectedTitle;
	private final String mAgeTitle;
	private final String mGenderTitle;
	private final String mTwitterTitle;
	private final String mFacebookTitle;
	
	public MyProfileSettingPrivacyView(HSPUiUri uri) {
		super(uri);
		
		mMainView = (ViewGroup) ResourceUtil.getLayout("hsp_profile_myprofile_setting_privacy");
		mItemListView = (ListView)mMainView.findViewWithTag("hsp.profile.myprofile.setting.privacy.list");
		setView(mMainView);
		
		mConnectedTitle = ResourceUtil.getString("hsp.profile.myprofile.setting.privacy.connected.title");
		mAgeTitle = ResourceUtil.getString("hsp.profile.myprofile.setting.privacy.age.title");
		mGenderTitle = ResourceUtil.getString("hsp.profile.myprofile.setting.privacy.gender.title");
		mTwitterTitle = ResourceUtil.getString("hsp.profile.myprofile.setting.privacy.twitter.title");
		mFacebookTitle = ResourceUtil.getString("hsp.profile.myprofile.setting.privacy.facebook.title");
		
		showView();
	}
	
	@Override
	protected void onTopBarPressed() {
		// Pressing the top bar scrolls the list back to its first position, which is the header.
		mItemListView.setSelection(0);
	}

	private void showView() {
		DialogManager.showProgressDialog();
		HSPMyProfile.loadMyProfile(new HSPMyProfile.HSPLoadMyProfileCB() {
			@Override
			public void onMyProfileLoad(final HSPMyProfile profile, HSPResult result) {
				if (result.isSuccess()) {
					mMyProfile = profile;
					// A second request is needed because the age, gender and IdP exposure flags
					// come from the detailed profile. The online flag and the address-book setting
					// come from the base profile.
					profile.loadDetailedProfile(new HSPProfile.HSPLoadDetailedProfileCB() {
						@Override
						public void onDetailedProfileLoad(HSPDetailedProfile detailedProfile, HSPResult result) {
							if (result.isSuccess())
								initItems(profile, detailedProfile);
							else
								HSPResultUtil.showErrorAlertDialog(result);
						}
					});
				} else
					HSPResultUtil.showErrorAlertDialog(result);
			}
		});
	}
	
	private void initItems(HSPMyProfile profile, HSPDetailedProfile detailedProfile) {
		final View headerView = ResourceUtil.getLayout("hsp_profile_myprofile_setting_privacy_header");
		// The header and footer are both added before setAdapter at the end of initItems, which
		// older ListView versions require.
		mItemListView.addHeaderView(headerView);
		final View footerView = ResourceUtil.getLayout("hsp_profile_myprofile_setting_privacy_footer");
		
		// In the global locale, the privacy title block is hidden and neither rows nor a footer
		// are added.
		if (HSPLocaleUtil.isGlobal()) {
			View view = headerView.findViewWithTag("hsp.profile.myprofile.setting.privacy.title.layout");
			view.setVisibility(View.GONE);
		} else {
			mCheckItemList.add(new CheckItem(mConnectedTitle, profile.isOnlineExposed()));
			mCheckItemList.add(new CheckItem(mAgeTitle, detailedProfile.isAgeExposed()));
			mCheckItemList.add(new CheckItem(mGenderTitle, detailedProfile.isGenderExposed()));
			final boolean exposeTwitter = detailedProfile.isIdpIDExposed(HSPDetailedProfile.HSPIDPCode.HSP_IDP_TWITTER);
			final boolean exposeFacebook = detailedProfile.isIdpIDExposed(HSPDetailedProfile.HSPIDPCode.HSP_IDP_FACEBOOK);
			// The order of these adds sets the row order: connected, age, gender, Twitter,
			// Facebook.
			mCheckItemList.add(new CheckItem(mTwitterTitle, exposeTwitter));
			mCheckItemList.add(new CheckItem(mFacebookTitle, exposeFacebook));
			mItemListView.addFooterView(footerView);
		}
		
		final int layoutId = ResourceUtil.getResourceId("hsp.profile.myprofile.setting.privacy.item", "layout");
		final ArrayAdapter<CheckItem> adapter = new ItemListAdapter(ResourceUtil.getContext(), layoutId, mCheckItemList);
		
		// The push section appears only when the configuration enables push; otherwise the
		// header's push block is hidden.
		if (HSPCore.getInstance().getConfiguration().isUsePush()) {
			// If no "usePush" value has been saved yet, it defaults to true.
			boolean usePush = PreferenceUtil.getPreferencesWithPackageNm(ResourceUtil.getContext()).getBoolean("usePush", true);
			CheckBox usePushCheckbox = (CheckBox)headerView.findViewWithTag("hsp.profile.myprofile.setting.push.item.checkbox");
			usePushCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
					HSPMessage.setPushNotification(isChecked);
				}
			});
			// The listener is attached before this call, so restoring the saved value also calls
			// HSPMessage.setPushNotification whenever it changes the box's current state.
			usePushCheckbox.setChecked(usePush);
			// The game name and icon are filled into the header asynchronously. If the request
			// fails or the game is null, the header keeps its layout defaults.
			GameDataUtil.getGame(HSPCore.getInstance().getGameNo(), new GameDataUtil.GetGameCallback() {
				@Override
				public void onLoadGameName(final HSPGame game, HSPResult result) {
					if (result.isSuccess() && game != null) {
						TextView txtView = (TextView)headerView.findViewWithTag("hsp.profile.myprofile.setting.push.item.title");
						txtView.setText(game.getGameName());
						game.downloadGameIcon(new HSPGame.HSPDownloadGameIconCB() {
							@Override
							public void onIconDownload(Bitmap icon, HSPResult result) {
								// The downloaded icon is rounded by BitmapUtil before it is shown.
								Drawable drawableImage = BitmapUtil.getRoundPicture(icon);
								ImageView gameImageView = (ImageView)headerView.findViewWithTag("hsp.profile.myprofile.setting.push.item.image");
								gameImageView.setImageDrawable(drawableImage);
							}
						});
					}
				}
			});
		} else {
			headerView.findViewWithTag("hsp.profile.myprofile.setting.push.header").setVisibility(View.GONE);
		}
		
		final CheckBox contactsCheckbox = (CheckBox)footerView.findViewWithTag("hsp.profile.myprofile.setting.privacy.contacts.item.checkbox");
		// The saved value is applied before the listener is attached, so restoring it sends no
		// request.
		contactsCheckbox.setChecked(profile.useAddressBook());
		contactsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the box does not send anything directly; it opens the contacts
				// agreement page. Unchecking withdraws consent at once through
				// confirmToUseAddressbook(false).
				if (isChecked) {
					HSPUiLauncher.getInstance().launch(HSPUiFactory.getUiUri("profile.myprofile.agreement.usecontacts"));
				} else { 
					DialogManager.showProgressDialog();
					mMyProfile.confirmToUseAddressbook(isChecked, new HSPMyProfile.HSPConfirmToUseAddressbookCB() {
						@Override
						public void onConfirm(HSPResult result) {
							DialogManager.closeProgressDialog();
							if (result.isSuccess() == false) {
								HSPResultUtil.showErrorAlertDialog(result);
							}
						}
					});
				}
			}
		});
		mItemListView.setAdapter(adapter);
		
		// Closes the progress dialog opened in showView, once the whole page is built.
		DialogManager.closeProgressDialog();
	}
	
	/**
	 * Mutable state for one row. The row listener updates checked, so a row view built again later
	 * shows the latest value.
	 */
	private static class CheckItem {
		private String title;
		private boolean checked;
		
		private CheckItem(final String title, final boolean checked) {
			this.title = title;
			this.checked = checked;
		}
	}
	
	private class ItemListAdapter extends ArrayAdapter<CheckItem> {
		public ItemListAdapter(Context context, int textViewResourceId, List<CheckItem> checkItemList) {
			super(context, textViewResourceId, checkItemList);
		}

		/**
		 * Each call inflates a new row and does not reuse convertView. Every view therefore gets a
		 * fresh listener bound to the item at this position. setChecked runs before the listener
		 * is attached, so drawing a row sends no request.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.v(TAG, "ItemListAdapter.getView() position = " + position);
			
			View checkItemView = ResourceUtil.getLayout("hsp_profile_myprofile_setting_privacy_item");
			final CheckItem checkItem= mCheckItemList.get(position);
			Log.v(TAG, "ItemListAdapter.getView() " + checkItem.title + " = " + checkItem.checked);
			
			TextView itemTextView = (TextView)checkItemView.findViewWithTag("hsp.profile.myprofile.setting.privacy.item.title");
			itemTextView.setText(checkItem.title);
			
			CheckBox itemCheckBox = (CheckBox)checkItemView.findViewWithTag("hsp.profile.myprofile.setting.privacy.item.checkbox");
			itemCheckBox.setChecked(checkItem.checked);
			itemCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
					Log.d(TAG, "change check : " + checkItem.title + "=" + isChecked);

					// The new value is stored on the item before the request, so a row rebuilt
					// while scrolling already shows it.
					checkItem.checked = isChecked;
					
					if (mConnectedTitle.equals(checkItem.title)) {
						DialogManager.showProgressDialog();
						mMyProfile.confirmToExposeOnline(isChecked, new HSPMyProfile.HSPConfirmToExposeOnlineCB() {
							@Override
							public void onConfirm(HSPResult result) {
								DialogManager.closeProgressDialog();
								if (result.isSuccess() == false) {
									HSPResultUtil.showErrorAlertDialog(result);
								}
							}
						});
					} else if (mAgeTitle.equals(checkItem.title)) {
						DialogManager.showProgressDialog();
						mMyProfile.confirmToExposeAge(isChecked, new HSPMyProfile.HSPConfirmToExposeAgeCB() {
							@Override
							public void onConfirm(HSPResult result) {
								DialogManager.closeProgressDialog();
								if (result.isSuccess() == false) {
									HSPResultUtil.showErrorAlertDialog(result);
								}
							}
						});
					} else if (mGenderTitle.equals(checkItem.title)) {
						DialogManager.showProgressDialog();
						mMyProfile.confirmToExposeGender(isChecked, new HSPMyProfile.HSPConfirmToExposeGenderCB() {
							@Override
							public void onConfirm(HSPResult result) {
								DialogManager.closeProgressDialog();
								if (result.isSuccess() == false) {
									HSPResultUtil.showErrorAlertDialog(result);
								}
							}
						});
					} else if (mTwitterTitle.equals(checkItem.title)) {
						DialogManager.showProgressDialog();
						// Twitter and Facebook share confirmToExposeIdpID and differ only in the
						// IdP code passed.
						mMyProfile.confirmToExposeIdpID(HSPDetailedProfile.HSPIDPCode.HSP_IDP_TWITTER, isChecked, new HSPMyProfile.HSPConfirmToExposeIdpIDCB() {
							@Override
							public void onConfirm(HSPResult result) {
								DialogManager.closeProgressDialog();
								if (result.isSuccess() == false) {
									HSPResultUtil.showErrorAlertDialog(result);
								}
							}
						});
					} else if (mFacebookTitle.equals(checkItem.title)) {
						DialogManager.showProgressDialog();
						mMyProfile.confirmToExposeIdpID(HSPDetailedProfile.HSPIDPCode.HSP_IDP_FACEBOOK, isChecked, new HSPMyProfile.HSPConfirmToExposeIdpIDCB() {
							@Override
							public void onConfirm(HSPResult result) {
								DialogManager.closeProgressDialog();
								if (result.isSuccess() == false) {
									HSPResultUtil.showErrorAlertDialog(result);
								}
							}
						});
					}
				}
			});
			
			return checkItemView;
		}
	}
}
