/*
 * Holds the outcome of one purchase: a fixed Level plus an optional verified purchase, game server
 * response body and error message. The extras are set within the package, read by callers, and
 * stay null when unset.
 */
package com.ixrorio.kuronekopayment;

public class PaymentResult {

	public static enum Level {
		RESULT_OK,

		RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR, REMOTE_EXCEPTION,

		BILLING_UNSUPPORTED,

		GET_TRANSACTION_ID_ERROR,

		SIGNATURE_VERIFICATION_ERROR, DELIVER_ITEM_ERROR;

		/**
		 * Maps an int to the constant at that ordinal, so declaration order defines the codes: 0
		 * gives RESULT_OK and 1 gives RESULT_USER_CANCELED, while -1 or any code past the last
		 * constant gives RESULT_ERROR. Reordering the constants changes every mapping.
		 */
		public static Level valueOf(int code) {
			Level[] levels = values();
			if (code < 0 || code >= levels.length) {
				return RESULT_ERROR;
			}
			return levels[code];
		}
		
	}
	
	private final Level level;
	private BillingSecurity.VerifiedPurchase vPurchase;
	private String gsResponseContent;
	private KuronekoErrorMessage errorMessage;

	public PaymentResult(Level level){
		this.level = level;
	}
	
	public Level getLevel(){
		return this.level;
	}
	
	void setVerifiedPurchase(BillingSecurity.VerifiedPurchase vPurchase) {
		this.vPurchase = vPurchase;
	}

	public BillingSecurity.VerifiedPurchase getVerifiedPurchase(){
		return this.vPurchase;
	}
	
	void setGameServerResponseContent(String gsResponseContent) {
		this.gsResponseContent = gsResponseContent;
	}
	
	public String getGameServerResponseContent() {
		return this.gsResponseContent;
	}
	
	void setErrorMessage(KuronekoErrorMessage errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public KuronekoErrorMessage getErrorMessage() {
		return errorMessage;
	}

}
