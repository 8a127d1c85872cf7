/*
 * Collects gender and birth date for the player's profile and reports them to the server. A value
 * that arrives as a URI parameter is only displayed, and its row loses the arrow and click
 * handler. Otherwise the user picks it from a list dialog or date picker, which stores it in
 * mGender or mCalendar. The submit button checks these fields, asks for confirmation, reloads the
 * profile and reports only the picked values. The dialogs write mGender, mCalendar and bGender,
 * and submit and getAge read them.
 */
package com.ixrorio.hsp.ui.view.jp.profile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ixrorio.hsp.HSPDetailedProfile;
import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.HSPResultUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MyProfileSettingAgeGenderView extends ContentViewContainer {
	/**
	 * Stays UNKNOWN unless the user picks from the dialog; a gender given in the URI only changes
	 * the label, so it is never reported.
	 */
	private HSPDetailedProfile.HSPGender mGender = HSPDetailedProfile.HSPGender.HSP_GENDER_UNKNOWN;
	/**
	 * Picked birth date; null when no date was picked, the picker was cancelled or the age came
	 * from the URI. Submit reports a birth date only when this is non-null.
	 */
	private Calendar mCalendar = null;
	/**
	 * True when gender came from the URI, which lets submit skip the missing-gender check.
	 */
	private boolean bGender = false;

	private final ViewGroup mMainView = (ViewGroup)ResourceUtil.getLayout("hsp_profile_myprofile_setting_agegender");

	public MyProfileSettingAgeGenderView(HSPUiUri uriFromLink) {
		super(uriFromLink);
		
		setView(mMainView);
		
		showView(uriFromLink);
	}

	private void showView(HSPUiUri uriFromLink) {

		if (uriFromLink.containsParameter("gender")) {
			bGender = true;
			setGenderView(uriFromLink.getParameter("gender"));
			
			mMainView.findViewWithTag("hsp.profile.myprofile.setting.agegender.gender.arrow").setVisibility(View.INVISIBLE);
		}
		else {
			final String[] genderList = new String[]{
				ResourceUtil.getString("hsp.view.gender.male"),
				ResourceUtil.getString("hsp.view.gender.female")
			};

			mMainView.findViewWithTag("hsp.profile.myprofile.setting.agegender.gender").setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ResourceUtil.getActivity());
					builder.setCancelable(true);
					builder.setTitle(ResourceUtil.getString("hsp.profile.myprofile.setting.agegender.gender.alert.title"));
					builder.setItems(genderList, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Index follows genderList order: 0 is male, 1 is female.
							mGender = (which == 0) ? HSPDetailedProfile.HSPGender.HSP_GENDER_MALE : HSPDetailedProfile.HSPGender.HSP_GENDER_FEMALE;
							
							setGenderView(genderList[which]);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(ResourceUtil.getString("hsp.common.alert.negative.button"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					DialogManager.showAlertDialog(builder);
				}
			});
		}

		if (uriFromLink.containsParameter("age")) {
			// The age parameter must parse as an integer, or Integer.parseInt throws from the
			// constructor. Only the label is set, so no birth date is reported for it.
			setAgeView(Integer.parseInt(uriFromLink.getParameter("age")));

			mMainView.findViewWithTag("hsp.profile.myprofile.setting.agegender.age.arrow").setVisibility(View.INVISIBLE);
		}
		else {
			mMainView.findViewWithTag("hsp.profile.myprofile.setting.agegender.age").setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts from today so the picker opens on the current date; the listener
					// later replaces it with the chosen date.
					mCalendar = new GregorianCalendar();
					DatePickerDialog datePicker = new DatePickerDialog(ResourceUtil.getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// The picker's month is zero-based, as GregorianCalendar expects, so
							// it is stored unchanged.
							mCalendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
							setAgeView(getAge());
						}
					}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE));
					datePicker.setTitle(ResourceUtil.getString("hsp.profile.myprofile.setting.agegender.age.alert.title"));
					datePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling drops any date, so submit skips the age check and reports
							// no birth date.
							mCalendar = null;
							dialog.dismiss();
						}
					});
					datePicker.show();
				}
			});
		}
		
		//서밋 처리를 해야 한다.
		mMainView.findViewWithTag("hsp.profile.myprofile.setting.agegender.summit").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//사용자가 날짜를 picking했는데 나이가 0살 이상이 아니거나 정상적인 나이 데이타가 아닐 경우
				if ((mCalendar != null && getAge() <= 0) || "".equalsIgnoreCase((String)((TextView)mMainView.findViewWithTag("hsp.profile.myprofile.setting.agegender.age.text")).getText())) {
					DialogManager.showAlertDialogWithOkButton("日付が正しくありません。再度入力してください。", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					});
				}
				else if (bGender == false && mGender == HSPDetailedProfile.HSPGender.HSP_GENDER_UNKNOWN) {
					DialogManager.showAlertDialogWithOkButton("性別を入力してください。", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					});
				}
				else {
					DialogManager.showAlertDialogWithOkCancelButton(
								ResourceUtil.getString("hsp.profile.myprofile.setting.agegender.summit.alert"),
								ResourceUtil.getString("hsp.profile.myprofile.setting.agegender.summit.alert.ok"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

										DialogManager.showProgressDialog();
										// Reloading yields an HSPMyProfile to report against.
										// Gender and birth date go out as two independent
										// requests, each with its own progress dialog and error
										// alert. closeView runs as soon as this load starts,
										// without waiting for any callback.
										HSPMyProfile.loadMyProfile(new HSPMyProfile.HSPLoadMyProfileCB() {
											@Override
											public void onMyProfileLoad(final HSPMyProfile myProfile, HSPResult result) {
												DialogManager.closeProgressDialog();
												if (result.isSuccess()) {
													//서버로 보내는 처리가 필요하다.
													if (mGender != HSPDetailedProfile.HSPGender.HSP_GENDER_UNKNOWN) {
														DialogManager.showProgressDialog();
														myProfile.reportGender(mGender, new HSPMyProfile.HSPReportGenderCB() {
															@Override
															public void onReport(HSPResult result) {
																DialogManager.closeProgressDialog();
																if (!result.isSuccess()) {
																	HSPResultUtil.showErrorAlertDialog(result);
																}
															}
														});
													}
													if (mCalendar != null) {
														int year = mCalendar.get(Calendar.YEAR);
														// Calendar.MONTH is zero-based, so 1 is added to
														// send a month from 1 to 12.
														int month = mCalendar.get(Calendar.MONTH) + 1;
														int day = mCalendar.get(Calendar.DAY_OF_MONTH);
														DialogManager.showProgressDialog();
														myProfile.reportBirthDate(year, month, day, new HSPMyProfile.HSPReportBirthDateCB() {
															@Override
															public void onReport(HSPResult result) {
																DialogManager.closeProgressDialog();
																if (!result.isSuccess()) {
																	HSPResultUtil.showErrorAlertDialog(result);
																}
															}
														});
													}
												} else {
													HSPResultUtil.showErrorAlertDialog(result);
												}
											}
										});
										
										//프로필 화면 닫기
										closeView();
									}
								},
								ResourceUtil.getString("hsp.profile.myprofile.setting.agegender.summit.alert.cancel"),
								null);
				}
			}
		});
	}

	private void setGenderView(String text) {
		((TextView)mMainView.findViewWithTag("hsp.profile.myprofile.setting.agegender.gender.text")).setText(text);
	}

	private void setAgeView(int age) {
		((TextView)mMainView.findViewWithTag("hsp.profile.myprofile.setting.agegender.age.text")).setText(ResourceUtil.getString("hsp.view.age", age));
	}

	/**
	 * Whole years between mCalendar and today: the year difference, minus one if this year's
	 * birthday has not come yet. With a year difference of 20, birth month 6 and current month 4
	 * give 19. With equal months, birth day 12 and today's day 10 also give 19, while birth day 10
	 * gives 20. Requires mCalendar to be non-null.
	 */
	private int getAge() {
		Calendar today = new GregorianCalendar();

		int yearAge = today.get(Calendar.YEAR) - mCalendar.get(Calendar.YEAR);
		
		if (mCalendar.get(Calendar.MONTH) > today.get(Calendar.MONTH)) {
			yearAge--;
		} else if (today.get(Calendar.MONTH) == mCalendar.get(Calendar.MONTH)) {
			if (mCalendar.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH)) {
				yearAge--;
			}
		}
		
		return yearAge;
	}
}
