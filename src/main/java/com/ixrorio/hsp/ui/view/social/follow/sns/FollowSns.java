/*
 * One SNS friend for the friend lists: its SNS ID, nickname, image URL, the member number it
 * matches and whether that member is online, held in plain fields that whoever builds the list
 * sets.
 */
package com.ixrorio.hsp.ui.view.social.follow.sns;

/**
 * One friend of the signed-in member on an SNS, linked to the member it is known as here when
 * there is one (memberNo 0 when not).
 */
public class FollowSns {
	private String mSnsID;
	private String mNickName;
	private String mImageUrl;
	/**
	 * 0 means no matching member; FollowSnsTwitterAdapter treats any other value as a member.
	 */
	private long mMemberNo;
	private boolean mOnline;

	public String getSnsID() {
		return mSnsID;
	}

	public void setSnsID(String snsID) {
		mSnsID = snsID;
	}

	public String getNickName() {
		return mNickName;
	}

	public void setNickName(String nickName) {
		mNickName = nickName;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public long getMemberNo() {
		return mMemberNo;
	}

	public void setMemberNo(long memberNo) {
		mMemberNo = memberNo;
	}

	public boolean isOnline() {
		return mOnline;
	}

	public void setOnline(boolean online) {
		mOnline = online;
	}
}
