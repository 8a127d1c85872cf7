/*
 * Wraps coin balance, charge, use and history requests in static calls that answer through
 * callbacks. Each public method logs its inputs, builds an anonymous HSPUiResHandler, fills a
 * request message after MashupMessageUtil.makeHeader prepares its header, and passes both to
 * MashupMessageUtil.request. When the handler's onReceive runs, it decodes the raw bytes into the
 * matching answer message with MashupMessageUtil.load and copies its fields into the nested result
 * classes for the caller's callback. Failures arrive either as an unsuccessful HSPResult or as a
 * non-zero answer header status, which is turned into HSPResult.getResult("MASHUP", status). The
 * enclosing methods read and write the private fields of the nested parameter and result classes
 * directly.
 */
package com.ixrorio.hsp.coin.jp;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.core.HSPUiResHandler;
import com.ixrorio.hsp.core.MashupMessageUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.xdr.hsp13.request.ReqJpIxrorioChargeCoin;
import com.ixrorio.hsp.xdr.hsp13.request.ReqJpIxrorioGetChargeCoinHistory;
import com.ixrorio.hsp.xdr.hsp13.request.ReqJpIxrorioGetCoinBalance;
import com.ixrorio.hsp.xdr.hsp13.request.ReqJpIxrorioGetStrmChargeCoinHistory;
import com.ixrorio.hsp.xdr.hsp13.request.ReqJpIxrorioGetUseCoinHistory;
import com.ixrorio.hsp.xdr.hsp13.request.ReqJpIxrorioUseCoin;
import com.ixrorio.hsp.xdr.hsp13.response.AnsJpIxrorioChargeCoin;
import com.ixrorio.hsp.xdr.hsp13.response.AnsJpIxrorioGetChargeCoinHistory;
import com.ixrorio.hsp.xdr.hsp13.response.AnsJpIxrorioGetCoinBalance;
import com.ixrorio.hsp.xdr.hsp13.response.AnsJpIxrorioGetStrmChargeCoinHistory;
import com.ixrorio.hsp.xdr.hsp13.response.AnsJpIxrorioGetUseCoinHistory;
import com.ixrorio.hsp.xdr.hsp13.response.AnsJpIxrorioUseCoin;
import com.ixrorio.hsp.xdr.hsp13.response.JpIxrorioChargeCoinHistory;
import com.ixrorio.hsp.xdr.hsp13.response.JpIxrorioUseCoinHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state: each entry point is static and creates its own handler and request, so
 * separate calls share nothing but TAG.
 */
public class HSPCoinJp { 

	/**
	 * Passed to Log.i by each of the five public methods, so all coin operations log under this
	 * one tag.
	 */
	private static final String TAG = "HSPCoin";
	
	// callback
	/**
	 * queryCoinBalance 응답 콜백 
	 *
	 */
	public  interface HSPQueryCoinBalanceCB {
		/**
		 * Delivers the four per-slot balances and their total as separate values; on both failure
		 * paths all five are 0, so a caller must check result before treating a zero balance as
		 * real.
		 */
		public abstract void onQueryCoinBalance(long chrg1Bal, long chrg2Bal, long chrg3Bal, long chrg4Bal, long totBal, String reserved, HSPResult result);
	}
	
	/**
	 * requestChargeCoin / requestUseCoin 응답 콜백
	 *
	 */
	public interface HSPCoinCB {
		/**
		 * retData is never null: the charge and use handlers create it before checking the
		 * outcome, and on failure its numbers stay 0 and its strings null.
		 */
		public abstract void onCoin(HSPCoinData retData, HSPResult result);
	}
		
	/**
	 * 코인 잔액 조회
	 * @param chnl 채널
	 * @param memberNo 조회 대상 멤버 번호
	 * @param coinType 코인종류
	 * @param reserved 예비 필드
	 * @param callback 응답 데이터를 전달 받을 콜백
	 */
	public static void queryCoinBalance(String chnl, long memberNo, String coinType, String reserved, HSPQueryCoinBalanceCB callback) {
		// String concatenation prints null arguments as "null", so this log line does not fail on
		// null inputs.
		Log.i(TAG, "queryCoinBalance(chnl=" + chnl + ", memberNo=" + memberNo + ", coinType=" + coinType + ", reserved" + reserved + ")");
		// The anonymous handler captures callback, so Java requires that parameter to stay
		// effectively final; reassigning it anywhere in this method would not compile.
		HSPResHandler resHandler = new HSPUiResHandler() {
			@Override
			public void onReceive(Object context, HSPResult result, byte[] resData) {
				// A null callback does not stop the request from being sent; the reply is then
				// received and ignored without being decoded.
				if (callback != null) {
					if (result.isSuccess()) {
						AnsJpIxrorioGetCoinBalance ansMsg = new AnsJpIxrorioGetCoinBalance();
						MashupMessageUtil.load(ansMsg, resData);
						// Two checks apply in turn: result.isSuccess() covers delivery, while
						// header.status carries the server's own verdict, and only status 0 yields
						// real balances.
						if(ansMsg.header.status == 0){
							callback.onQueryCoinBalance(ansMsg.chrg1Bal, ansMsg.chrg2Bal, ansMsg.chrg3Bal, ansMsg.chrg4Bal, ansMsg.totBal, ansMsg.reserved, result);
						}else{
							// A non-zero status, say 7, reaches the callback as five zero
							// balances, the answer's reserved string, and
							// HSPResult.getResult("MASHUP", 7) in place of the delivery result.
							callback.onQueryCoinBalance(0L, 0L, 0L, 0L, 0L, ansMsg.reserved, HSPResult.getResult("MASHUP", ansMsg.header.status));
						}
					} else{
						// Nothing was decoded on this path, so reserved is null instead of an
						// answer field, and the delivery result is forwarded unchanged.
						callback.onQueryCoinBalance(0L, 0L, 0L, 0L, 0L, null, result);
					}
				}
			}
		};
		// The request is built after the handler because request takes the message and its handler
		// together.
		ReqJpIxrorioGetCoinBalance reqMsg = new ReqJpIxrorioGetCoinBalance();
		MashupMessageUtil.makeHeader(reqMsg.header);
		reqMsg.chnl = chnl;
		reqMsg.memberNo = memberNo;
		reqMsg.coinType = coinType;
		reqMsg.reserved = reserved;
		// The outcome comes back later through onReceive, not as a return value; this method
		// returns as soon as the request is handed off.
		MashupMessageUtil.request(reqMsg, resHandler);
	}
	

	/**
	 * 코인충전 요청
	 * @param data 충전 요청 파라메터 데이터
	 * @param callback 응답 데이터를 전달 받을 콜백
	 */
	public static void requestChargeCoin(HSPChargeCoinData data, HSPCoinCB callback) {
		// Logs through HSPChargeCoinData.toString, which lists every input field of the charge.
		Log.i(TAG, "requestChargeCoin(data=" + data + ")");
		HSPResHandler resHandler = new HSPUiResHandler() {
			@Override
			public void onReceive(Object context, HSPResult result, byte[] resData) {
				if (callback != null) {
					// Created before the branch so each path gives the callback a non-null object;
					// only the status-0 path fills it.
					HSPCoinData returnData = new HSPCoinData();
					if (result.isSuccess()) {
						AnsJpIxrorioChargeCoin ansMsg = new AnsJpIxrorioChargeCoin();
						MashupMessageUtil.load(ansMsg, resData);
						// HSPCoinData has no setters, so this handler, being inside the enclosing
						// class, is where its private fields get written, one answer field at a
						// time.
						if(ansMsg.header.status == 0){							
							returnData.mRtnCd = ansMsg.rtnCd;
							returnData.mRtnPaySeq = ansMsg.rtnPaySeq;
							returnData.mChrg1Amt = ansMsg.chrg1Amt;                
							returnData.mChrg2Amt = ansMsg.chrg2Amt;                
							returnData.mChrg3Amt = ansMsg.chrg3Amt;                
							returnData.mChrg4Amt = ansMsg.chrg4Amt;                
							returnData.mMinusAmt = ansMsg.minusAmt;                
							returnData.mChrg1Bal = ansMsg.chrg1Bal;
							returnData.mChrg2Bal = ansMsg.chrg2Bal;
							returnData.mChrg3Bal = ansMsg.chrg3Bal;
							returnData.mChrg4Bal = ansMsg.chrg4Bal;
							returnData.mMinusBal = ansMsg.minusBal;
							returnData.mReserved = ansMsg.reserved;	
							callback.onCoin(returnData, result);
						} else{							
							// On a non-zero status the callback receives the still-empty
							// returnData and a result built from that status, for example
							// getResult("MASHUP", 5) when status is 5.
							callback.onCoin(returnData, HSPResult.getResult("MASHUP", ansMsg.header.status));						
						}						
					} else {
						// Delivery failure: returnData stays empty and the original result is
						// forwarded.
						callback.onCoin(returnData, result);
					}
				}
			}
		};
		ReqJpIxrorioChargeCoin reqMsg = new ReqJpIxrorioChargeCoin();
		MashupMessageUtil.makeHeader(reqMsg.header);
		// Inputs are read straight from data's private fields, which Java permits inside the
		// enclosing class; a null data throws NullPointerException here, after logging and after
		// the handler is built, so nothing is sent.
		reqMsg.chnl = data.getChnl();
		reqMsg.memberNo = data.mMemberNo;
		reqMsg.pgId = data.mPgId;
		reqMsg.coinType = data.mCoinType;
		reqMsg.payAmt = data.mPayAmt;
		reqMsg.location =data.mLocation;
		reqMsg.title = data.mTitle;
		reqMsg.memo = data.mMemo;
		// mgrId is not read from data, because HSPChargeCoinData has no such field; every charge
		// request gets this constant.
		reqMsg.mgrId ="";
		reqMsg.svcInf = data.mSvcInf;
		// chkDup is passed through exactly as the caller set it; this method does not inspect it.
		reqMsg.chkDup = data.mChkDup;
		reqMsg.reserved = data.mReserved;
		// All request fields are assigned above this call; the reply then flows into resHandler.
		MashupMessageUtil.request(reqMsg, resHandler);
	}
	
	/**
	 * 코인사용 요청
	 * @param data 사용 요청 파라메터 데이터
	 * @param callback 응답 데이터를 전달 받을 콜백
	 */
	public static void requestUseCoin(HSPUseCoinData data, HSPCoinCB callback) {
		// Mirrors requestChargeCoin: same HSPCoinCB callback and HSPCoinData result, differing
		// only in the request and answer message types and the use-specific inputs.
		Log.i(TAG, "requestUseCoin(data=" + data + ")");
		
		HSPResHandler resHandler = new HSPUiResHandler() {
			@Override
			public void onReceive(Object context, HSPResult result, byte[] resData) {
				if (callback != null) {
					// As in the charge path, allocated up front so the callback never receives
					// null.
					HSPCoinData returnData = new HSPCoinData();
					if (result.isSuccess()) {
						AnsJpIxrorioUseCoin ansMsg = new AnsJpIxrorioUseCoin();
						MashupMessageUtil.load(ansMsg, resData);
						if(ansMsg.header.status == 0){							
							// These fields are filled from an AnsJpIxrorioUseCoin. The field set
							// matches the charge answer, so both share HSPCoinData.
							returnData.mRtnCd = ansMsg.rtnCd;
							returnData.mRtnPaySeq = ansMsg.rtnPaySeq;
							returnData.mChrg1Amt = ansMsg.chrg1Amt;                
							returnData.mChrg2Amt = ansMsg.chrg2Amt;                
							returnData.mChrg3Amt = ansMsg.chrg3Amt;                
							returnData.mChrg4Amt = ansMsg.chrg4Amt;                
							returnData.mMinusAmt = ansMsg.minusAmt;                
							returnData.mChrg1Bal = ansMsg.chrg1Bal;
							returnData.mChrg2Bal = ansMsg.chrg2Bal;
							returnData.mChrg3Bal = ansMsg.chrg3Bal;
							returnData.mChrg4Bal = ansMsg.chrg4Bal;
							returnData.mMinusBal = ansMsg.minusBal;
							returnData.mReserved = ansMsg.reserved;	
							callback.onCoin(returnData, result);
						} else{							
							// Same failure conversion as the charge path: the empty returnData
							// together with a result derived from the status.
							callback.onCoin(returnData, HSPResult.getResult("MASHUP", ansMsg.header.status));						
						}						
					} else {
						callback.onCoin(returnData, result);
					}
				}
			}
		};
		ReqJpIxrorioUseCoin reqMsg = new ReqJpIxrorioUseCoin();
		MashupMessageUtil.makeHeader(reqMsg.header);
		// A null data throws NullPointerException here, after the log line has already printed
		// "data=null".
		reqMsg.chnl = data.getChnl();
		reqMsg.memberNo = data.mMemberNo;
		reqMsg.coinType = data.mCoinType;
		// cpId and itemId are inputs only of the use request, while pgId appears only on the
		// charge side.
		reqMsg.cpId =data.mCpId;
		reqMsg.itemId = data.mItemId;
		reqMsg.useAmt = data.mUseAmt;
		reqMsg.location = data.mLocation;
		reqMsg.title = data.mTitle;
		reqMsg.memo = data.mMemo;
		// As in the charge request, mgrId is set to a constant here instead of being read from
		// HSPUseCoinData.
		reqMsg.mgrId ="";
		reqMsg.svcInf = data.mSvcInf;
		reqMsg.chkDup = data.mChkDup;
		reqMsg.reserved = data.mReserved;
		MashupMessageUtil.request(reqMsg, resHandler);
	}

	/**
	 * 결제 구분자별 코인충전 History 조회
	 * @param isShortTerm 단기간 조회
	 * @param data 조회 파라메터 데이터
	 * @param callback response callback 
	 */
	public static void queryChargeCoinHistory(boolean isShortTerm, HSPChargeCoinHistoryData data, HSPQueryChargeCoinHistoryCB callback) {        
		// Both handlers are built on each call; the isShortTerm test further down decides which
		// one accompanies the request.
		Log.i(TAG, "queryChargeCoinHistory(HSPChargeCoinHistoryData=" + data + ")");
		 
		// Parses answers to the full-range request only. It must stay paired with
		// ReqJpIxrorioGetChargeCoinHistory below.
		HSPResHandler chargeResHandler = new HSPUiResHandler() {
			@Override
			public void onReceive(Object context, HSPResult result, byte[] resData){				
				// On success the list is new per response and may be empty when the answer has no
				// rows, while both failure paths pass null, so callers must null-check the list
				// before using it.
				if (callback != null) {
					if (result.isSuccess()) {						
						AnsJpIxrorioGetChargeCoinHistory ansMsg = new AnsJpIxrorioGetChargeCoinHistory();
						MashupMessageUtil.load(ansMsg, resData);
						if(ansMsg.header.status == 0) {
							// The list is a local handed straight to the callback; the handler
							// keeps no reference, so the caller owns it.
							List<HSPChargeCoinHistory> coinHistoryList = new ArrayList<HSPChargeCoinHistory>();
							// An element of another type would throw ClassCastException inside
							// onReceive, and the callback would not be called.
							for (JpIxrorioChargeCoinHistory addCoinHistory : ansMsg.historyList) {
								HSPChargeCoinHistory coinHistory = new HSPChargeCoinHistory();								
								coinHistory.mPkgSeq = addCoinHistory.pkgSeq;
								coinHistory.mPaySeq = addCoinHistory.paySeq;
								coinHistory.mCoinBal = addCoinHistory.coinBal;
								coinHistory.mChrg1Bal = addCoinHistory.chrg1Bal;
								coinHistory.mChrg2Bal = addCoinHistory.chrg2Bal;
								coinHistory.mChrg3Bal = addCoinHistory.chrg3Bal;
								coinHistory.mChrg4Bal = addCoinHistory.chrg4Bal;
								coinHistory.mChrg1Amt = addCoinHistory.chrg1Amt;
								coinHistory.mChrg2Amt = addCoinHistory.chrg2Amt;
								coinHistory.mChrg3Amt = addCoinHistory.chrg3Amt;
								coinHistory.mChrg4Amt = addCoinHistory.chrg4Amt;
								coinHistory.mPgId = addCoinHistory.pgId;
								coinHistory.mCpId = addCoinHistory.cpId;
								coinHistory.mMemo = addCoinHistory.memo;
								coinHistory.mMgrId = addCoinHistory.mgrId;
								coinHistory.mItemId = addCoinHistory.itemId;
								coinHistory.mTitle = addCoinHistory.title;
								coinHistory.mPayDttm = addCoinHistory.payDttm;
								coinHistory.mCancelFg = addCoinHistory.cancelFg;
								coinHistory.mChargeItemId = addCoinHistory.chargeItemId;
								coinHistory.mCurrency = addCoinHistory.currency;
								coinHistory.mLocation = addCoinHistory.location;
								coinHistory.mAuthNo = addCoinHistory.authNo;
								coinHistory.mAuthDttm = addCoinHistory.authDttm;
								coinHistory.mRowCnt = addCoinHistory.rowCnt;
								coinHistory.mTotalCnt = addCoinHistory.totalCnt;
								coinHistory.mReserved = addCoinHistory.reserved;
								// Rows keep the order of the answer's historyList, one
								// HSPChargeCoinHistory per answer row.
								coinHistoryList.add(coinHistory);
							}
							// Forwards the original delivery result, since the status check has
							// already passed.
							callback.onQueryChargeCoinHistory(coinHistoryList, ansMsg.reserved, result);
						}else{							
							// A server-side failure still forwards the answer's reserved string,
							// unlike the delivery-failure branch, which passes null.
							callback.onQueryChargeCoinHistory(null, ansMsg.reserved, HSPResult.getResult("MASHUP", ansMsg.header.status));							
						}
					} else { callback.onQueryChargeCoinHistory(null, null, result); }
				}
			}
		};
		
		// Parses answers to the short-term request. The rows share the JpIxrorioChargeCoinHistory
		// type with the full-range answer, so both fill HSPChargeCoinHistory identically.
		HSPResHandler shortTermChargeResHandler = new HSPUiResHandler() {
			@Override
			public void onReceive(Object context, HSPResult result, byte[] resData) {
				if (callback != null) {
					if (result.isSuccess()) {						
						AnsJpIxrorioGetStrmChargeCoinHistory ansMsg = new AnsJpIxrorioGetStrmChargeCoinHistory();
						MashupMessageUtil.load(ansMsg, resData);
						// Row copying here duplicates the full-range handler, so a field added to
						// one copy must be added to the other for both modes to produce the same
						// objects.
						if(ansMsg.header.status == 0) {
							List<HSPChargeCoinHistory> coinHistoryList = new ArrayList<HSPChargeCoinHistory>();
							for (JpIxrorioChargeCoinHistory addCoinHistory : ansMsg.historyList) {
								HSPChargeCoinHistory coinHistory = new HSPChargeCoinHistory();								
								coinHistory.mPkgSeq = addCoinHistory.pkgSeq;
								coinHistory.mPaySeq = addCoinHistory.paySeq;
								coinHistory.mCoinBal = addCoinHistory.coinBal;
								coinHistory.mChrg1Bal = addCoinHistory.chrg1Bal;
								coinHistory.mChrg2Bal = addCoinHistory.chrg2Bal;
								coinHistory.mChrg3Bal = addCoinHistory.chrg3Bal;
								coinHistory.mChrg4Bal = addCoinHistory.chrg4Bal;
								coinHistory.mChrg1Amt = addCoinHistory.chrg1Amt;
								coinHistory.mChrg2Amt = addCoinHistory.chrg2Amt;
								coinHistory.mChrg3Amt = addCoinHistory.chrg3Amt;
								coinHistory.mChrg4Amt = addCoinHistory.chrg4Amt;
								coinHistory.mPgId = addCoinHistory.pgId;
								coinHistory.mCpId = addCoinHistory.cpId;
								coinHistory.mMemo = addCoinHistory.memo;
								coinHistory.mMgrId = addCoinHistory.mgrId;
								coinHistory.mItemId = addCoinHistory.itemId;
								coinHistory.mTitle = addCoinHistory.title;
								coinHistory.mPayDttm = addCoinHistory.payDttm;
								coinHistory.mCancelFg = addCoinHistory.cancelFg;
								coinHistory.mChargeItemId = addCoinHistory.chargeItemId;
								coinHistory.mCurrency = addCoinHistory.currency;
								coinHistory.mLocation = addCoinHistory.location;
								coinHistory.mAuthNo = addCoinHistory.authNo;
								coinHistory.mAuthDttm = addCoinHistory.authDttm;
								coinHistory.mRowCnt = addCoinHistory.rowCnt;
								coinHistory.mTotalCnt = addCoinHistory.totalCnt;							
								coinHistory.mReserved = addCoinHistory.reserved;
								coinHistoryList.add(coinHistory);
							}
							callback.onQueryChargeCoinHistory(coinHistoryList, ansMsg.reserved, result);
						}
						else{
							callback.onQueryChargeCoinHistory(null, ansMsg.reserved, HSPResult.getResult("MASHUP", ansMsg.header.status));							
						}
					} else { callback.onQueryChargeCoinHistory(null, null, result); }
				}
			}
		};
		
		// isShortTerm selects both the request type and its handler; pairing the short-term
		// request with chargeResHandler would load the reply into the other answer class.
		if (isShortTerm) {
			ReqJpIxrorioGetStrmChargeCoinHistory reqMsg = new ReqJpIxrorioGetStrmChargeCoinHistory();
			MashupMessageUtil.makeHeader(reqMsg.header);
			// Both branches copy the same nine fields from data; a null data throws
			// NullPointerException here, after both handlers have been built.
			reqMsg.chnl = data.getChnl();
			reqMsg.memberNo = data.mMemberNo;
			reqMsg.coinType = data.mCoinType;
			reqMsg.stDt = data.mStDt;
			reqMsg.edDt = data.mEdDt;
			reqMsg.pageNo = data.mPageNo;
			reqMsg.pageSize = data.mPageSize;
			reqMsg.excludePgIds = data.mExcludePgIds;
			reqMsg.reserved = data.mReserved;
			MashupMessageUtil.request(reqMsg, shortTermChargeResHandler);
		} else {			
			ReqJpIxrorioGetChargeCoinHistory reqMsg = new ReqJpIxrorioGetChargeCoinHistory();
			MashupMessageUtil.makeHeader(reqMsg.header);
			reqMsg.chnl = data.getChnl();
			reqMsg.memberNo = data.mMemberNo;
			reqMsg.coinType = data.mCoinType;
			reqMsg.stDt = data.mStDt;
			reqMsg.edDt = data.mEdDt;
			reqMsg.pageNo = data.mPageNo;
			reqMsg.pageSize = data.mPageSize;
			reqMsg.excludePgIds = data.mExcludePgIds;
			reqMsg.reserved = data.mReserved;
			MashupMessageUtil.request(reqMsg, chargeResHandler);        	
		}
	}
	
	/**
	 * CP별 코인차감 History 조회
	 * @param data 조회 파라메터 데이터
	 * @param callback response callback 
	 */
	public static void queryUseCoinHistory(HSPUseCoinHistoryData data, HSPQueryUseCoinHistoryCB callback) {
		// Follows the charge history pattern, but with a single request type and a single handler.
		Log.i(TAG, "queryUseCoinHistory(HSPUseCoinHistoryData=" + data + ")");
		HSPResHandler resHandler = new HSPUiResHandler() {
			@Override
			public void onReceive(Object context, HSPResult result, byte[] resData) {
				if (callback != null) {
					if (result.isSuccess()) {
						AnsJpIxrorioGetUseCoinHistory ansMsg = new AnsJpIxrorioGetUseCoinHistory();
						MashupMessageUtil.load(ansMsg, resData);
						if(ansMsg.header.status == 0) {
							List<HSPUseCoinHistory> coinHistoryList = new ArrayList<HSPUseCoinHistory>();
							// Each JpIxrorioUseCoinHistory row becomes one HSPUseCoinHistory;
							// unlike charge rows, trType, payAmt and reqDocno are copied, and
							// there are no per-slot amount fields.
							for (JpIxrorioUseCoinHistory removeCoinHistory : ansMsg.historyList) {
								HSPUseCoinHistory coinHistory = new HSPUseCoinHistory(); 
								coinHistory.mPaySeq = removeCoinHistory.paySeq;
								coinHistory.mTrType = removeCoinHistory.trType;
								coinHistory.mPayAmt = removeCoinHistory.payAmt;
								coinHistory.mCoinBal= removeCoinHistory.coinBal;
								coinHistory.mChrg1Bal = removeCoinHistory.chrg1Bal;
								coinHistory.mChrg2Bal = removeCoinHistory.chrg2Bal;
								coinHistory.mChrg3Bal = removeCoinHistory.chrg3Bal;
								coinHistory.mChrg4Bal = removeCoinHistory.chrg4Bal;
								coinHistory.mPgId = removeCoinHistory.pgId;
								coinHistory.mCpId = removeCoinHistory.cpId;
								coinHistory.mMemo = removeCoinHistory.memo;
								coinHistory.mMgrId = removeCoinHistory.mgrId;
								coinHistory.mItemId = removeCoinHistory.itemId;
								coinHistory.mTitle = removeCoinHistory.title;
								coinHistory.mPayDttm = removeCoinHistory.payDttm;
								coinHistory.mCancelFg = removeCoinHistory.cancelFg;
								coinHistory.mReqDocno = removeCoinHistory.reqDocno;
								coinHistory.mRowCnt = removeCoinHistory.rowCnt;
								coinHistory.mTotalCnt = removeCoinHistory.totalCnt;
								coinHistory.mReserved = removeCoinHistory.reserved;
								coinHistoryList.add(coinHistory);
							}
							// Success hands over the new list, possibly empty, with the delivery
							// result.
							callback.onQueryUseCoinHistory(coinHistoryList, ansMsg.reserved, result);
						}
						else{							
							// Status failure: a null list, the answer's reserved string, and a
							// result built from the status.
							callback.onQueryUseCoinHistory(null, ansMsg.reserved, HSPResult.getResult("MASHUP", ansMsg.header.status));
						}
					} else { callback.onQueryUseCoinHistory(null, null, result); }
				}
			}
		};
		// The query fields match the charge history request except that itemId takes the place of
		// excludePgIds.
		ReqJpIxrorioGetUseCoinHistory reqMsg = new ReqJpIxrorioGetUseCoinHistory();
		MashupMessageUtil.makeHeader(reqMsg.header);
		reqMsg.chnl = data.getChnl();
		reqMsg.memberNo = data.mMemberNo;
		reqMsg.coinType = data.mCoinType;
		reqMsg.stDt = data.mStDt;
		reqMsg.edDt = data.mEdDt;
		reqMsg.pageNo = data.mPageNo;
		reqMsg.pageSize = data.mPageSize;
		reqMsg.itemId = data.mItemId;
		reqMsg.reserved = data.mReserved;
		MashupMessageUtil.request(reqMsg, resHandler);
	}


	/**
	 * queryUseCoinHistory 응답 콜백
	 *
	 */
	public static interface HSPQueryUseCoinHistoryCB {
		/**
		 * 응답 데이터를 전달 받는 callback method
		 * @param historyList response  history list
		 * @param reserved 리턴 예약 필드 
		 * @param result 응답 결과 정보 
		 */
		public abstract void onQueryUseCoinHistory(List<HSPUseCoinHistory> historyList, String reserved, HSPResult result);
	}
	
	/**
	 * queryChargeCoinHistory 응답 콜백
	 *
	 */
	public static interface HSPQueryChargeCoinHistoryCB {
		 /**
		 * 응답 데이터를 전달 받는 callback method
		 * @param historyList response history list
		 * @param reserved 리턴 예약 필드 
		 * @param result 응답 결과 정보 
		 */
		public abstract void onQueryChargeCoinHistory(List<HSPChargeCoinHistory> historyList, String reserved, HSPResult result);
	}
	
	/**
	 * 코인사용 History 조회 메시지 파라메터 데이터 
	 *
	 */	
	public static class HSPUseCoinHistoryData {
		private String mExcludePgIds;
		private String mChnl;
		private long   mMemberNo;
		private String mCoinType;
		private String mStDt;
		private String mEdDt;
		private int    mPageNo;
		private int    mPageSize;
		private String mItemId;
		private String mReserved;
		
		/**
		 * Leaves strings null and numbers 0 until setters run; queryUseCoinHistory copies whatever
		 * is present, null included.
		 */
		public HSPUseCoinHistoryData() { }
		
		/**
		 * Sets the nine fields queryUseCoinHistory sends, in the same order as the request fields.
		 */
		public HSPUseCoinHistoryData(String chnl, long memberNo,
								  String coinType, String stDt,
								  String edDt, int pageNo,
								  int pageSize, String itemId, String reserved) {
			mChnl = chnl;
			mMemberNo = memberNo;
			mCoinType = coinType;
			mStDt = stDt;
			mEdDt = edDt;
			mPageNo = pageNo;
			mPageSize = pageSize;
			mItemId = itemId;
			mReserved = reserved;
		}

		/**
		 * queryUseCoinHistory reads chnl through this getter but every other field directly, so a
		 * subclass overriding getters would change only the channel that is sent.
		 */
		public String getChnl() {
			return mChnl;
		}

		public void setChnl(String chnl) {
			this.mChnl = chnl;
		}

		public long getMemberNo() {
			return mMemberNo;
		}

		public void setMemberNo(long memberNo) {
			this.mMemberNo = memberNo;
		}

		public String getCoinType() {
			return mCoinType;
		}

		public void setCoinType(String coinType) {
			this.mCoinType = coinType;
		}

		public String getStDt() {
			return mStDt;
		}

		/**
		 * Stored as given; no format check, and no ordering check against mEdDt, is made here or
		 * before sending.
		 */
		public void setStDt(String stDt) {
			this.mStDt = stDt;
		}

		public String getEdDt() {
			return mEdDt;
		}

		public void setEdDt(String edDt) {
			this.mEdDt = edDt;
		}

		public int getPageNo() {
			return mPageNo;
		}

		/**
		 * No range check: zero or negative page numbers reach the request unchanged.
		 */
		public void setPageNo(int pageNo) {
			this.mPageNo = pageNo;
		}

		public int getPageSize() {
			return mPageSize;
		}

		public void setPageSize(int pageSize) {
			this.mPageSize = pageSize;
		}

		public String getExcludePgIds() {
			return mExcludePgIds;
		}

		public void setExcludePgIds(String excludePgIds) {
			this.mExcludePgIds = excludePgIds;
		}

		public String getItemId() {
			return mItemId;
		}

		public void setItemId(String itemId) {
			this.mItemId = itemId;
		}

		public String getReserved() {
			return mReserved;
		}

		public void setReserved(String reserved) {
			this.mReserved = reserved;
		}
		
		/**
		 * This text is what the Log.i call at the start of queryUseCoinHistory prints.
		 */
		@Override
		public String toString(){
			return ("HSPCoinData [chnl="+mChnl+", memberNo="+mMemberNo+", coinType="+mCoinType+", "+"stDt="+mStDt+", edDt="+mEdDt+
					", pageNo="+mPageNo+", pageSize="+mPageSize+", excludePgIds="+mExcludePgIds+", itemId="+mItemId+","+
					" reserved="+mReserved+ "]");
		}
	}
	
	/**
	 * 결제구분자별 전체/단기간 히스토리 조회 메시지 파라메터 데이터 
	 *
	 */	
	public static class HSPChargeCoinHistoryData {
		/**
		 * Same shape as HSPUseCoinHistoryData with excludePgIds in place of itemId; both request
		 * types in queryChargeCoinHistory read these fields.
		 */
		private String mChnl;
        private long   mMemberNo;
        private String mCoinType;
		private String mStDt;
		private String mEdDt;
        private int    mPageNo;
        private int    mPageSize;
        private String mExcludePgIds;
        private String mReserved;
		
        /**
         * Leaves strings null and numbers 0; either history request then sends those defaults.
         */
        public HSPChargeCoinHistoryData() { }
		
        /**
         * Sets all nine fields that each branch of queryChargeCoinHistory copies into its request.
         */
        public HSPChargeCoinHistoryData(String chnl, long memberNo,
								  String coinType, String stDt,
								  String edDt, int pageNo,
								  int pageSize, String excludePgIds, String reserved) {
			mChnl = chnl;
			mMemberNo = memberNo;
			mCoinType = coinType;
			mStDt = stDt;
			mEdDt = edDt;
			mPageNo = pageNo;
			mPageSize = pageSize;
			mExcludePgIds = excludePgIds;
			mReserved = reserved;
		}

		/**
		 * As in the use-history data, only chnl is read through a getter by the query method; the
		 * rest are read as fields.
		 */
		public String getChnl() {
			return mChnl;
		}

		public void setChnl(String chnl) {
			this.mChnl = chnl;
		}

		public long getMemberNo() {
			return mMemberNo;
		}

		public void setMemberNo(long memberNo) {
			this.mMemberNo = memberNo;
		}

		public String getCoinType() {
			return mCoinType;
		}

		public void setCoinType(String coinType) {
			this.mCoinType = coinType;
		}

		public String getStDt() {
			return mStDt;
		}

		public void setStDt(String stDt) {
			this.mStDt = stDt;
		}

		public String getEdDt() {
			return mEdDt;
		}

		public void setEdDt(String edDt) {
			this.mEdDt = edDt;
		}

		public int getPageNo() {
			return mPageNo;
		}

		public void setPageNo(int pageNo) {
			this.mPageNo = pageNo;
		}

		public int getPageSize() {
			return mPageSize;
		}

		public void setPageSize(int pageSize) {
			this.mPageSize = pageSize;
		}

		public String getExcludePgIds() {
			return mExcludePgIds;
		}

		public void setExcludePgIds(String excludePgIds) {
			this.mExcludePgIds = excludePgIds;
		}

		public String getReserved() {
			return mReserved;
		}

		public void setReserved(String reserved) {
			this.mReserved = reserved;
		}
		
		/**
		 * Printed by the log line at the start of queryChargeCoinHistory.
		 */
		@Override
		public String toString(){
			return ("HSPCoinData [chnel="+mChnl+", memberNo="+mMemberNo+", coinType="+mCoinType+", "+"stDt="+mStDt+", edDt="+mEdDt+
					", pageNo="+mPageNo+", pageSize="+mPageSize+", excludePgIds="+mExcludePgIds+", reserved="+mReserved+ "]");
		}
	}
		
	/**
	 * 코인 사용 요청 메시지 파라메터 데이터 
	 *
	 */	
	public static class HSPUseCoinData {
        /**
         * Each field feeds the same-named field of the use request; mgrId is supplied by
         * requestUseCoin instead.
         */
        private String mChnl;
        private long   mMemberNo;
        private String mCoinType;
        private String mCpId;
        private String mItemId;
        /**
         * An int, so use amounts above 2147483647 cannot be held here, while the answer's amounts
         * in HSPCoinData are long.
         */
        private int mUseAmt;
        private String mLocation;
        private String mTitle;
        private String mMemo;
        private String mSvcInf;
        private String mChkDup;
        private String mReserved;
        
		public HSPUseCoinData() {}
		
        /**
         * The usePoint parameter is stored in mUseAmt, which requestUseCoin sends as useAmt.
         */
        public HSPUseCoinData(String chnl, long memberNo,
						  String coinType, String cpId,
						  String itemId, int usePoint, String location,
						  String title, String memo, String svcInf,
						  String chkDup, String reserved) {
			mChnl = chnl;
			mMemberNo = memberNo;
			mCoinType = coinType;
			mCpId = cpId;
			mItemId = itemId;
			mUseAmt = usePoint;
			mLocation = location;
			mTitle = title;
			mMemo = memo;
			mSvcInf = svcInf;
			mChkDup = chkDup;
			mReserved = reserved;
		}

		public String getChnl() {
			return mChnl;
		}

		public void setChnl(String chnl) {
			this.mChnl = chnl;
		}

		public long getMemberNo() {
			return mMemberNo;
		}

		public void setMemberNo(long memberNo) {
			this.mMemberNo = memberNo;
		}

		public String getCoinType() {
			return mCoinType;
		}

		public void setCoinType(String coinType) {
			this.mCoinType = coinType;
		}
			
		public String getCpId(){
			return mCpId;
		}
		
		public void setCpId(String cpId) {
			this.mCpId = cpId; 
		}
		
		public String getItemId(){
			return mItemId;
		}
		
		public void setItemId(String itemId) {
			this.mItemId = itemId; 
		}
		
		public int getUseAmt() {
			return mUseAmt;
		}

		public void setUseAmt(int usePoint) {
			this.mUseAmt = usePoint;
		}
		
		public String getLocation() {
			return mLocation;
		}
		
		public void setLocation(String location) {
			this.mLocation = location;
		}
		
		public String getTitle() {
			return mTitle;
		}
		
		public void setTitle(String title) {
			this.mTitle = title;
		}
		
		public String getMemo() {
			return mMemo;
		}
		
		public void setMemo(String memo) {
			this.mMemo = memo;
		}
		
		public String getSvcInf() {
			return mSvcInf;
		}
		
		public void setSvcInf(String svcInf) {
			this.mSvcInf = svcInf;
		}
			
		public String getChkDup() {
			return mChkDup;
		}
		
		public void setChkDup(String chkDup) {
			this.mChkDup = chkDup;
		}
		public String getReserved() {
			return mReserved;
		}

		public void setReserved(String reserved) {
			this.mReserved = reserved;
		}
		/**
		 * This text is what requestUseCoin logs before building its request.
		 */
		@Override
		public String toString(){
			return ("HSPCoinData [chnl="+mChnl+", memberNo="+mMemberNo+", coinType="+mCoinType+", "+"cpId="+mCpId+", itemId="+mItemId+
					", useAmt="+mUseAmt+", location="+mLocation+", title="+mTitle+", memo="+mMemo+","+
					" svcInf="+mSvcInf+", chkDup="+mChkDup+", reserved="+mReserved+ "]");
		}
	}

	/**
	 * 충전 요청 메시지 파라메터 데이터 
	 *
	 */
	public static class HSPChargeCoinData {
		/**
		 * Input to requestChargeCoin; each field maps to the request field of the same name.
		 */
		private String mChnl;
        private long   mMemberNo;
        private String mPgId;
        private String mCoinType;
        /**
         * An int, with the same 2147483647 ceiling as the use amount.
         */
        private int mPayAmt;
        private String mLocation;
        private String mTitle;
        private String mMemo;
        private String mSvcInf;
        private String mChkDup;
        private String mReserved;

        public HSPChargeCoinData() {
        }
    	
        /**
         * Parameter order differs from HSPUseCoinData: pgId comes before coinType here, so
         * swapping positional arguments between the two constructors is easy to get wrong.
         */
        public HSPChargeCoinData(String chnl, long memberNo,
                           String pgId, String coinType, int payAmt,
                           String location, String title, String memo,
                           String svcInf, String chkDup, String reserved) {
        	mChnl = chnl;
        	mMemberNo = memberNo;
        	mPgId = pgId;
        	mCoinType = coinType;
        	mPayAmt = payAmt;
        	mLocation = location;
        	mTitle = title;
        	mMemo = memo;
        	mSvcInf = svcInf;
        	mChkDup = chkDup;
        	mReserved = reserved;
        }
    	
		public String getChnl() {
			return mChnl;
		}

		public void setChnl(String chnl) {
			this.mChnl = chnl;
		}

		public long getMemberNo() {
			return mMemberNo;
		}

		public void setMemberNo(long memberNo) {
			this.mMemberNo = memberNo;
		}

		public String getPgId() {
			return mPgId;
		}

		public void setPgId(String pgId) {
			this.mPgId = pgId;
		}

		public String getCoinType() {
			return mCoinType;
		}

		public void setCoinType(String coinType) {
			this.mCoinType = coinType;
		}

		public int getPayAmt() {
			return mPayAmt;
		}

		public void setPayAmt(int payAmt) {
			this.mPayAmt = payAmt;
		}

		public String getLocation() {
			return mLocation;
		}

		public void setLocation(String location) {
			this.mLocation = location;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setTitle(String title) {
			this.mTitle = title;
		}

		public String getMemo() {
			return mMemo;
		}

		public void setMemo(String memo) {
			this.mMemo = memo;
		}

		public String getSvcInf() {
			return mSvcInf;
		}

		public void setSvcInf(String svcInf) {
			this.mSvcInf = svcInf;
		}

		public String getChkDup() {
			return mChkDup;
		}

		public void setChkDup(String chkDup) {
			this.mChkDup = chkDup;
		}

		public String getReserved() {
			return mReserved;
		}

		public void setReserved(String reserved) {
			this.mReserved = reserved;
		}
		
		/**
		 * This text is what requestChargeCoin logs before building its request.
		 */
		@Override
		public String toString(){
			return  ("HSPCoinData [Chnl="+ mChnl + ", memberNo=" + mMemberNo + ", pgId=" + mPgId + ", coinType=" + mCoinType +
					", payAmt=" + mPayAmt + ", location=" + mLocation + ", title=" + mTitle +  ", memo=" + mMemo +
					", svcInf=" + mSvcInf + ", chkDup=" + mChkDup + ", reserved=" + mReserved + "]");        
		}		
	}
	
	/**
	 * 충전/사용 응답 파라메터 데이터
	 *
	 */
	public static class HSPCoinData {
		
		/**
		 * Shared result of charge and use calls; with no setters, only the enclosing class's
		 * handlers write these fields.
		 */
		private String mRtnCd;                                                                 
        private String mRtnPaySeq;
        private long mChrg1Amt;                
        private long mChrg2Amt;                
        private long mChrg3Amt;                
        private long mChrg4Amt;                
        private long mMinusAmt;                
        private long mChrg1Bal;                
        private long mChrg2Bal;                
        private long mChrg3Bal;                
        private long mChrg4Bal;                
        private long mMinusBal;
        private String mReserved;
                                              
		/**
		 * The handlers start from this form, so failure results carry null strings and zero
		 * numbers.
		 */
		public HSPCoinData() {}
		
		/**
		 * Takes the thirteen values in the same order the handlers copy them from an answer.
		 */
		public HSPCoinData(String rtnCd, String rtnPaySeq,
                      long chrg1Amt, long chrg2Amt, long chrg3Amt,
                      long chrg4Amt, long minusAmt, long chrg1Bal,
                      long chrg2Bal, long chrg3Bal, long chrg4Bal,
                      long minusBal, String reserved) {
			mRtnCd = rtnCd;
			mRtnPaySeq = rtnPaySeq;
			mChrg1Amt = chrg1Amt;
			mChrg2Amt = chrg2Amt;
			mChrg3Amt = chrg3Amt;
			mChrg4Amt = chrg4Amt;
			mMinusAmt = minusAmt;
			mChrg1Bal = chrg1Bal;
			mChrg2Bal = chrg2Bal;
			mChrg3Bal = chrg3Bal;
			mChrg4Bal = chrg4Bal;
			mMinusBal = minusBal;
			mReserved = reserved;
		}

		/**
		 * After a non-success result these getters return the defaults from the empty constructor,
		 * not server values.
		 */
		public String getRtnCd() {
			return mRtnCd;
		}

		public String getRtnPaySeq() {
			return mRtnPaySeq;
		}

		public long getChrg1Amt() {
			return mChrg1Amt;
		}

		public long getChrg2Amt() {
			return mChrg2Amt;
		}

		public long getChrg3Amt() {
			return mChrg3Amt;
		}

		public long getChrg4Amt() {
			return mChrg4Amt;
		}

		public long getMinusAmt() {
			return mMinusAmt;
		}

		public long getChrg1Bal() {
			return mChrg1Bal;
		}

		public long getChrg2Bal() {
			return mChrg2Bal;
		}

		public long getChrg3Bal() {
			return mChrg3Bal;
		}

		public long getChrg4Bal() {
			return mChrg4Bal;
		}

		public long getMinusBal() {
			return mMinusBal;
		}

		public String getReserved() {
			return mReserved;
		}
		
		@Override
		public String toString(){
			return ("HSPCoinReturnData [RtrnCd="+mRtnCd+", RtnPaySeq="+mRtnPaySeq+", Chrg1Amt="+mChrg1Amt+", Chrg2Amt="+mChrg2Amt+
					", Chrg3Amt="+mChrg3Amt+", Chrg4Amt="+mChrg4Amt+", MinusAmt="+mMinusAmt+", Chrg1Bal="+mChrg1Bal+", Chrg2Bal="+mChrg2Bal+
					", Chrg3Bal="+mChrg3Bal+", Chrg4Bal="+mChrg4Bal+", MinusBal="+mMinusBal+", reserved="+mReserved+"]");
		}
	}

	/**
	 * 코인사용 History 조회 응답 데이터
	 *
	 */
    public static class HSPUseCoinHistory {
        
    	/**
    	 * One row of a use-history answer, filled by queryUseCoinHistory's handler.
    	 */
    	private String mPaySeq;
        private String mTrType;

		/**
		 * Unlike the charge-history row, mPayAmt and mTrType here are filled from the answer's
		 * payAmt and trType.
		 */
		private long mPayAmt;
        private long mCoinBal; 
        private long mChrg1Bal;         
        private long mChrg2Bal;         
        private long mChrg3Bal;  
        private long mChrg4Bal;
        private String mPgId;    
		private String mCpId;    
        private String mMemo;    
        private String mMgrId;   
        private String mItemId;  
        private String mTitle;   
        private String mPayDttm;
        private String mCancelFg;
		private String mReqDocno;
		/**
		 * mRowCnt and mTotalCnt are copied per row as the answer provides them; no code here
		 * computes them.
		 */
		private int mRowCnt;
        private int mTotalCnt; 
        private String mReserved;
        
        public HSPUseCoinHistory() {}
        
        /**
         * The type parameter is stored as mTrType.
         */
        public HSPUseCoinHistory(String paySeq,
							        String type,
							        long payAmt,
							        long coinBal,
							        long chrg1Bal,         
							        long chrg2Bal,         
							        long chrg3Bal,
							        long chrg4Bal,
							        String pgId,
									String cpId,  
							        String memo,   
							        String mgrId,  
							        String itemId, 
							        String title,  
							        String payDttm,
							        String cancelFg, 
							        String reqDocno,
                                    int rowCnt, 
							        int totalCnt,   
							        String reserved) {
        	mPaySeq = paySeq;
        	mTrType = type;
        	mPayAmt = payAmt;
        	mCoinBal = coinBal;
        	mChrg1Bal = chrg1Bal;         
        	mChrg2Bal = chrg2Bal;         
        	mChrg3Bal = chrg3Bal;  
        	mChrg4Bal = chrg4Bal;
        	mPgId = pgId;    
        	mCpId = cpId;    
        	mMemo = memo;    
        	mMgrId = mgrId;   
        	mItemId = itemId;  
        	mTitle = title;   
        	mPayDttm = payDttm;
        	mCancelFg = cancelFg;

			mReqDocno = reqDocno;
			mRowCnt = rowCnt;
        	mTotalCnt = totalCnt;
        	mReserved = reserved;
        }

		public String getPaySeq() {
			return mPaySeq;
		}

		public String getTrType() {
			return mTrType;
		}

		public long getPayAmt() {
			return mPayAmt;
		}

		public long getCoinBal() {
			return mCoinBal;
		}

		public long getChrg1Bal() {
			return mChrg1Bal;
		}

		public long getChrg2Bal() {
			return mChrg2Bal;
		}

		public long getChrg3Bal() {
			return mChrg3Bal;
		}

		public long getChrg4Bal() {
			return mChrg4Bal;
		}

		public String getPgId() {
			return mPgId;
		}

		public String getCpId() {
			return mCpId;
		}

		public String getMemo() {
			return mMemo;
		}

		public String getMgrId() {
			return mMgrId;
		}

		public String getItemId() {
			return mItemId;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getPayDttm() {
			return mPayDttm;
		}

		public String getCancelFg() {
			return mCancelFg;
		}

		/**
		 * reqDocno exists only on use-history rows; charge rows have no counterpart.
		 */
		public String getReqDocno() {
			return mReqDocno;
		}
		
		public int getRowCnt() {
			return mRowCnt;
		}

		public int getTotalCnt() {
			return mTotalCnt;
		}
		
		public String getReserved(){
			return mReserved;
		}
		
		@Override
		public String toString(){
			return ("HSPAddCoinHistory [PaySeq=" + mPaySeq + ", Type=" + mTrType +
			    ", PayAmt=" + mPayAmt + ", CoinBal=" + mCoinBal + ", Chrg1Bal=" + mChrg1Bal +
					", Chrg2Bal=" + mChrg2Bal + ", Chrg3Bal=" + mChrg3Bal + ", Chrg4Bal=" + mChrg4Bal +
					", PgId=" + mPgId + ", CpId=" + mCpId + ", Memo=" + mMemo + ", MgrId=" + mMgrId +
					", Memo=" + mMemo + ", ItemId=" + mItemId + ", Title=" + mTitle +
					", PayDttm=" + mPayDttm + ", CancelFg=" + mCancelFg +
					", ReqDocno=" + mReqDocno +
					", RowCnt=" + mRowCnt + ", TotalCnt=" + mTotalCnt + ", Reserved=" + mReserved + "]");
		}
    }
    
	/**
	 * 코인충전 History 조회 응답 데이터
	 *
	 */
    public static class HSPChargeCoinHistory {
        /**
         * One row of a charge-history answer; both the full-range and the short-term query produce
         * this type.
         */
        private String mPkgSeq;                
		private String mPaySeq;
        /**
         * mTrType and mPayAmt have getters and constructor parameters, but neither history handler
         * assigns them, so rows from queryChargeCoinHistory report null and 0 here.
         */
        private String mTrType;
		private long mPayAmt;
        private long mCoinBal; 
        private long mChrg1Bal;         
        private long mChrg2Bal;         
        private long mChrg3Bal;  
        private long mChrg4Bal;
		/**
		 * Per-slot amounts exist on charge rows but not on use rows.
		 */
		private long mChrg1Amt;  
        private long mChrg2Amt;  
        private long mChrg3Amt;  
		private long mChrg4Amt;
        private String mPgId;    
		private String mCpId;    
        private String mMemo;    
        private String mMgrId;   
        private String mItemId;  
        private String mTitle;   
        private String mPayDttm;
        private String mCancelFg;	
        private String mChargeItemId; 
        private String mCurrency; 
        private String mLocation;
        private String mAuthNo;
        private String mAuthDttm;
        private int mRowCnt;  
        private int mTotalCnt;
        private String mReserved;
        
        public HSPChargeCoinHistory(){}       
        
        /**
         * The authDate parameter is stored in mAuthDttm.
         */
        public HSPChargeCoinHistory(String pkgSeq, String paySeq,
				        String type,
				        long payAmt,
				        long coinBal,
				        long chrg1Bal,         
				        long chrg2Bal,         
				        long chrg3Bal,
				        long chrg4Bal,
				        long chrg1Amt,  
		                long chrg2Amt,  
		                long chrg3Amt,
		                long chrg4Amt,
				        String pgId,
						String cpId,  
				        String memo,   
				        String mgrId,  
				        String itemId, 
				        String title,  
				        String payDttm,
				        String cancelFg, 
				        String chargeItemId,
				        String currency,
				        String location,
				        String authNo,
				        String authDate,
				        int rowCnt, 
				        int totalCnt,  
				        String reserved) {
        	mPkgSeq = pkgSeq;
        	mPaySeq = paySeq;
        	mTrType = type;
        	mPayAmt = payAmt;
        	mCoinBal = coinBal;
        	mChrg1Bal = chrg1Bal;         
        	mChrg2Bal = chrg2Bal;         
        	mChrg3Bal = chrg3Bal;  
        	mChrg4Bal = chrg4Bal;
        	mChrg1Amt = chrg1Amt;
        	mChrg2Amt = chrg2Amt;
        	mChrg3Amt = chrg3Amt;
        	mChrg4Amt = chrg4Amt;
        	mPgId = pgId;    
        	mCpId = cpId;    
        	mMemo = memo;    
        	mMgrId = mgrId;   
        	mItemId = itemId;  
        	mTitle = title;   
        	mPayDttm = payDttm;
        	mCancelFg = cancelFg;		
        	mChargeItemId = chargeItemId;
        	mCurrency = currency;
        	mLocation = location;
        	mAuthNo = authNo;
        	mAuthDttm = authDate;
        	mRowCnt = rowCnt;
        	mTotalCnt = totalCnt;
        	mReserved = reserved;
        }
   
		public String getPkgSeq() {
			return mPkgSeq;
		}

		public String getPaySeq() {
			return mPaySeq;
		}

		public String getTrType() {
			return mTrType;
		}

		public long getPayAmt() {
			return mPayAmt;
		}

		public long getCoinBal() {
			return mCoinBal;
		}

		public long getChrg1Bal() {
			return mChrg1Bal;
		}

		public long getChrg2Bal() {
			return mChrg2Bal;
		}

		public long getChrg3Bal() {
			return mChrg3Bal;
		}

		public long getChrg4Bal() {
			return mChrg4Bal;
		}

		public long getChrg1Amt() {
			return mChrg1Amt;
		}

		public long getChrg2Amt() {
			return mChrg2Amt;
		}

		public long getChrg3Amt() {
			return mChrg3Amt;
		}

		public long getChrg4Amt() {
			return mChrg4Amt;
		}

		public String getPgId() {
			return mPgId;
		}

		public String getCpId() {
			return mCpId;
		}

		public String getMemo() {
			return mMemo;
		}

		public String getMgrId() {
			return mMgrId;
		}

		public String getItemId() {
			return mItemId;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getPayDttm() {
			return mPayDttm;
		}

		public String getCancelFg() {
			return mCancelFg;
		}

		public String getChargeItemId() {
			return mChargeItemId;
		}

		public String getCurrency() {
			return mCurrency;
		}

		public String getLocation() {
			return mLocation;
		}

		public String getAuthNo() {
			return mAuthNo;
		}

		/**
		 * Returns mAuthDttm, which the history handlers copy from the answer row's authDttm field.
		 */
		public String getAuthDate() {
			return mAuthDttm;
		}

		public int getRowCnt() {
			return mRowCnt;
		}

		public int getTotalCnt() {
			return mTotalCnt;
		}

		public String getReserved() {
			return mReserved;
		}
		
		
		/**
		 * Lists every field, so logging a row prints its full contents, including those left at
		 * defaults.
		 */
		@Override
		public String toString(){
			return ("HSPAddCoinHistory [PkgSeq="+mPkgSeq+", PaySeq="+mPaySeq+ ", Type="+mTrType+
					", PayAmt="+mPayAmt+", CoinBal="+mCoinBal+", Chrg1Bal="+mChrg1Bal+", Chrg2Bal="+mChrg2Bal+
					", Chrg3Bal="+mChrg3Bal+", Chrg4Bal="+mChrg4Bal+", Chrg1Amt="+mChrg1Amt+", Chrg2Amt="+mChrg2Amt+
					", Chrg3Amt="+mChrg3Amt+", Chrg4Amt="+mChrg4Amt+", PgId="+mPgId+", CpId="+mCpId+
					", Memo="+mMemo+", MgrId="+mMgrId+", Memo="+mMemo+", ItemId="+mItemId+
					", Title="+mTitle+", PayDttm="+mPayDttm+", CancelFg="+mCancelFg+", ChargeItemId="+mChargeItemId+
					", Currency="+mCurrency+", Location="+mLocation+", AuthNo="+mAuthNo+ ", AuthDttm="+mAuthDttm+", RowCnt="+mRowCnt+
					", TotalCnt="+mTotalCnt+", Reserve="+mReserved+"]");
					}
	}
}
