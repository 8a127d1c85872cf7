/*
 * Shows device contacts in rows grouped by the first initial sound of the name, marking contacts
 * whose phone number maps to a followed profile and offering an SMS invitation to the rest.
 * getView looks up the matching profile by phone number, compares each row's initial with the
 * previous item's to decide whether it starts a group, and binds the invite button. An invite tap
 * asks for confirmation, loads the user's own profile to get the sender's number, then sends a
 * recommending SMS to the number and name stored as tags on the button. Both maps are held by
 * reference from the caller.
 */
package com.ixrorio.hsp.ui.view.social.follow;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPSocial;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.util.HangulUtils;
import com.ixrorio.hsp.util.BitmapUtil;
import com.ixrorio.hsp.util.HSPResultUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.contact.Contact;

import java.util.List;
import java.util.Map;

public class FollowContactsAdapter extends ArrayAdapter<Contact> {

	private static final String TAG = "HSP FollowContactsAdapter";
	
	private int mLayout = 0;
	private LayoutInflater mInflater;
	private Map<Long,Integer> mOnlineMap;
	/**
	 * Followed profiles keyed by contact phone number; a contact found here gets an online mark
	 * and no invite button.
	 */
	private Map<String,HSPProfile> mFriendMap;


	public FollowContactsAdapter(Context context, int textViewResourceId, List<Contact> inviteList, Map<String,HSPProfile> followMap, Map<Long,Integer> onlineInfoMap) {
		super(context, textViewResourceId, inviteList);
		mLayout = textViewResourceId;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFriendMap = followMap;
		mOnlineMap = onlineInfoMap;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		FollowContactsViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);

			holder = new FollowContactsViewHolder();
			RelativeLayout rowLayout = (RelativeLayout) convertView.findViewWithTag("hsp.social.list.row");
			// Every row gets the same background, so it is set once at inflation rather than on
			// each bind.
			rowLayout.setBackgroundColor(ResourceUtil.getColor("hsp.common.listbackground"));
			holder.userIcon = (ImageView) convertView.findViewWithTag("hsp.social.list.row.photo");

			holder.nickname = (TextView) convertView.findViewWithTag("hsp.social.list.row.nickname");

			holder.onMark = (ImageView) convertView.findViewWithTag("hsp.social.list.row.onoff");
			
			holder.inviteButton = (Button) convertView.findViewWithTag("hsp.social.list.row.button");
			// The button label is also set once, since every row here uses it for invitations.
			holder.inviteButton.setText(ResourceUtil.getString("hsp.social.button.invite"));
			
			
			convertView.setTag(holder);
		} else {
			holder = (FollowContactsViewHolder)convertView.getTag();
		}

		final Contact contact = getItem(position);
		// Cleared on every bind so a recycled row keeps no old icon when this contact has none.
		holder.userIcon.setImageDrawable(null);
		if (contact != null) {
			Log.d(TAG, "mFriendMap.size : " + mFriendMap.size());
			Log.d(TAG, "PhoneNum : " + contact.getPhoneNum());

			// A null result means the contact is not in the followed map.
			HSPProfile profile = mFriendMap.get(contact.getPhoneNum());

			String nickname = contact.getName();
			// HangulUtils turns the name into initial sounds, and the first character serves as
			// the group key and header text.
			String initialName = HangulUtils.getHangulInitialSound(nickname).substring(0, 1);

			// 그룹핑 (이름 별로 소제목이 보이게 처리한다.)
			if (position == 0) {
				// The first row always starts a group, so its header is always shown, without the line.
				TextView nameTitle = (TextView) convertView.findViewWithTag("hsp.social.list.row.grouptext.title");
				nameTitle.setText(initialName);

				RelativeLayout groupText = (RelativeLayout) convertView.findViewWithTag("hsp.social.list.row.grouptext");
				groupText.setVisibility(View.VISIBLE);
				convertView.findViewWithTag("hsp.social.list.row.line").setVisibility(View.GONE);

			} else {
				String currentInitialName = HangulUtils.getHangulInitialSound(nickname).substring(0, 1);
				// Grouping expects equal initials to be adjacent: if rows 0 and 1 share an initial
				// and row 2 differs, rows 0 and 2 show headers and row 1 shows the divider line;
				// an unordered list can repeat a header.
				String beforeInitialName = HangulUtils.getHangulInitialSound(getItem(position - 1).getName()).substring(0, 1);

				if (!beforeInitialName.equals(currentInitialName)) {

					TextView nameTitle = (TextView) convertView.findViewWithTag("hsp.social.list.row.grouptext.title");
					nameTitle.setText(currentInitialName);

					RelativeLayout groupText = (RelativeLayout) convertView.findViewWithTag("hsp.social.list.row.grouptext");
					groupText.setVisibility(View.VISIBLE);
					
					View lineLayout = convertView.findViewWithTag("hsp.social.list.row.line");
					lineLayout.setVisibility(View.GONE);

				} else {

					// Header and line are set in every branch because recycled rows keep their
					// last visibility.
					RelativeLayout groupText = (RelativeLayout) convertView.findViewWithTag("hsp.social.list.row.grouptext");
					groupText.setVisibility(View.GONE);
					
					View lineLayout = convertView.findViewWithTag("hsp.social.list.row.line");
					lineLayout.setVisibility(View.VISIBLE);

				}
			}
			
			// The contact icon is optional; without it the row stays blank from the earlier clear.
			if(contact.getUserIcon() != null) { 
				holder.userIcon.setImageDrawable(BitmapUtil.getRoundPicture(contact.getUserIcon()));
			}
			
			holder.nickname.setText(nickname);

			if (profile == null) {
				// 친구가 아니면 버튼보이고,
				holder.onMark.setImageDrawable(ResourceUtil.getDrawable("hsp_common_user_off"));
				holder.inviteButton.setVisibility(View.VISIBLE);
			} else {
				boolean isUserOnline = false;
				// Same rule as in the follow list: a state above zero counts only when the profile
				// exposes its online status.
				Integer onlineState = mOnlineMap.get(profile.getMemberNo());

				if (onlineState != null && onlineState.intValue() > 0) {
					if (profile.isOnlineExposed()) {
						isUserOnline = true;
					}
				}

				if (isUserOnline) {
					holder.onMark.setImageDrawable(ResourceUtil.getDrawable("hsp_common_user_on"));
				} else {
					holder.onMark.setImageDrawable(ResourceUtil.getDrawable("hsp_common_user_off"));
				}
				holder.inviteButton.setVisibility(View.GONE);
			}

			// 추천 SMS 보내는 기능
			holder.inviteButton.setTag(ResourceUtil.getResourceId("hsp.social.follow.contacts.phoneno.tag", "string"), contact.getPhoneNum());
			// The phone number and name are stored on the button under resource-id keys and read
			// back from the clicked view inside the SMS flow.
			holder.inviteButton.setTag(ResourceUtil.getResourceId("hsp.social.follow.contacts.name.tag", "string"), contact.getName());
			holder.inviteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// Cancel passes a null listener, so it only closes the dialog.
					DialogManager.showAlertDialogWithOkCancelButton(
							ResourceUtil.getString("hsp.social.follow.contacts.sendsms"), 
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									DialogManager.showProgressDialog();
									// The user's own profile is loaded on each invite to supply
									// the sender's phone number.
									HSPMyProfile.loadMyProfile(new HSPMyProfile.HSPLoadMyProfileCB() {
										public void onMyProfileLoad(final HSPMyProfile profile, HSPResult result) {
											if(result.isSuccess()) {
												String receivePhoneNo = (String)v.getTag(ResourceUtil.getResourceId("hsp.social.follow.contacts.phoneno.tag", "string"));
												String receiveName = (String)v.getTag(ResourceUtil.getResourceId("hsp.social.follow.contacts.name.tag", "string"));
												Log.d(TAG, "친구 초대!!!!! TO " + profile.getPhoneNo());
												Log.d(TAG, "친구 초대!!!!! RE " + receivePhoneNo+"::"+receiveName);
							
												HSPSocial.sendRecommendingSMS(profile.getPhoneNo(), receivePhoneNo, receiveName, new HSPSocial.HSPSendRecommendingSMSCB() {
													
													@Override
													public void onSMSSend(HSPResult result) {
														if(result.isSuccess()) {
															DialogManager.showAlertDialogWithOkButton(ResourceUtil.getString("hsp.social.follow.contacts.sendsms.ok"), null);
														} else {
															Log.w(TAG, "@@@@@> sendRecommendingSMS fail ::" + result);
															// Two specific result codes each get their own alert
															// string; any other failure falls back to the
															// generic error dialog.
															if(result.getCode() == 61444) {
																DialogManager.showAlertDialogWithOkButton(
																			ResourceUtil.getString("hsp.social.follow.contacts.invalid.phonenumber"),
																			null);
															} else if(result.getCode() == 196612) {
																DialogManager.showAlertDialogWithOkButton(
																	ResourceUtil.getString("hsp.profile.myprofile.recommendthisgame.alert.exceeded.sms"), 
																	null);
															} else {
																HSPResultUtil.showErrorAlertDialog(result);
															}
														}
													}
												});
											} else {
												Log.w(TAG, "@@@@@> loadMyProfile fail ::" + result);
												HSPResultUtil.showErrorAlertDialog(result);
											}
										}
									});
								}
							},
							null);
				}
			});
		} else {
			// A null item only logs; the row is returned with its icon cleared and the rest left
			// from its last use.
			Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>>> NULL !!" +  position + "::" + contact);
		}

		return convertView;
	}

	/**
	 * No row-layout field is kept, because the row is touched only once at inflation and has no
	 * click handler.
	 */
	private class FollowContactsViewHolder {
		ImageView userIcon;
		TextView nickname;
		ImageView onMark;
		Button inviteButton;
	}

}
