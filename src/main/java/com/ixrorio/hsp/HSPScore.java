/*
 * Immutable record of one ranking entry. Only code in this package can create one, through the
 * package-private constructor; everyone else reads it through the getters.
 */
package com.ixrorio.hsp;

/**
 * A member's score in one ranking and its grade there (1 = best; equal scores share a grade).
 */
public class HSPScore {
	private final long mMemberNo;
	private final int mFactor;
	private final HSPRanking.HSPRankingPeriod mPeriod;
	private final long mScore;
	private final int mGrade;

	/**
	 * Stores the values exactly as given; nothing here checks the grade against the score.
	 */
	HSPScore(long memberNo, int factor, HSPRanking.HSPRankingPeriod period, long score, int grade) {
		mMemberNo = memberNo;
		mFactor = factor;
		mPeriod = period;
		mScore = score;
		mGrade = grade;
	}

	public long getMemberNo() {
		return mMemberNo;
	}

	public int getFactor() {
		return mFactor;
	}

	public HSPRanking.HSPRankingPeriod getPeriod() {
		return mPeriod;
	}

	public long getScore() {
		return mScore;
	}

	public int getGrade() {
		return mGrade;
	}
}
