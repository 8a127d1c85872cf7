/*
 * Holds fixed code tables used by the payment bridge. Build environments map an integer code to a
 * server domain and a payment mode, while purchase states and error cases map only to integer
 * codes. Each value's code is passed explicitly to its constructor and is read back through
 * number().
 */
package com.ixrorio.unity.kuronekopayment;

import com.ixrorio.kuronekopayment.KuronekoPayment;
import com.ixrorio.kuronekopayment.ServerManager;

public class KPUnityContants {

	/**
	 * DEV and TEST both target the ALPHA domain and differ only in payment mode; only REAL pairs
	 * the REAL domain with RELEASE mode.
	 */
	enum KPBuildEnv {
		
		KP_BUILD_ENV_DEV	(0, ServerManager.Domain.ALPHA, KuronekoPayment.PaymentMode.DEVELOP),
		KP_BUILD_ENV_TEST	(1, ServerManager.Domain.ALPHA, KuronekoPayment.PaymentMode.QA),
		KP_BUILD_ENV_REAL	(2, ServerManager.Domain.REAL, KuronekoPayment.PaymentMode.RELEASE);

		private final int number;
		private final ServerManager.Domain domain;
		private final KuronekoPayment.PaymentMode mode;
		
		private KPBuildEnv(int number, ServerManager.Domain domain, KuronekoPayment.PaymentMode mode) {
        	this.number = number;
        	this.domain = domain;
        	this.mode = mode;
        }

        /**
         * The code is stored explicitly rather than taken from ordinal(), so reordering the
         * constants would not change the returned value.
         */
        public int number() {
        	return this.number;
        }

        public ServerManager.Domain domain() {
        	return this.domain;
        }

        public KuronekoPayment.PaymentMode mode() {
        	return this.mode;
        }
    }
	
	enum KPPurcahseState {
		
        KP_PURCHASED	(0),
        KP_CANCELED    	(1),
        KP_REFUNDED		(2);

        private final int number;

        private KPPurcahseState(int number) {
        	this.number = number;
        }

        public int number() {
        	return this.number;
        }
    }

	/**
	 * Codes run from 0 to 7 in declaration order with no gaps, so each value maps to one distinct
	 * code.
	 */
	enum KPError {
		
        KP_ERROR_INPUT_PARAMETER        	(0), 	// 필수입력항목 누락
        KP_ERROR_EXECUTING_OTHER_PAYMENT   	(1), 	// KuronekoPayment 객체 생성시 이미 다른 결제 등록되어 있음
        KP_ERROR_DISABLE_PURCHASE_FOR_DEVICE(2), 	// 현재 기기에서 해당기능을 사용할 수 없음
        KP_ERROR_INVALID_PRODUCT_ID        	(3), 	// 유효하지 않는 상품ID
        KP_ERROR_TRANSACTION_START_REQUEST  (4), 	// KP서버로 결제 시작 요청시 장애 발생
        KP_ERROR_ITEM_DIST_REQUEST			(5), 	// 아이템 지급 요청 실패 혹은 게임서버 장애
        KP_ERROR_USER_CANCEL				(6),	// 사용자의 결제 취소
        KP_ERROR_APP_STORE					(7);	// 앱스토어 에러

        private final int number;

        private KPError(int number) {
        	this.number = number;
        }

        public int number() {
        	return this.number;
        }
    }
}
