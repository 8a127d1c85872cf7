/*
 * Parses the JSON text returned after an in-app purchase into a VerifiedPurchase and maps its
 * numeric purchase state to the PurchaseState enum. verifyPurchase checks no signature: it only
 * reads fields, and it returns null when the text is not a JSON object. VerifiedPurchase is a
 * plain holder with public, mutable fields.
 */
package com.ixrorio.kuronekopayment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security-related methods.
 */
public class BillingSecurity {
  private static final String TAG = "BillingSecurity";
  
  /**
   * 상품구매 후 전달받은 RawData로 VerifiedPurchase 를 생성한다.
   * @param signedData
   *          상품 구매 후 전달 받은 Raw Data
   * @return VerifiedPurchase, JSON 파싱에 실패하면 null
   */
  static VerifiedPurchase verifyPurchase(String signedData) {
      // Stays null if the JSONObject constructor throws, and that null is the failure result
      // callers must check for.
      VerifiedPurchase purchase = null;
      try {
          JSONObject jObject = new JSONObject(signedData);
          // optString, optLong and optInt give an empty string or zero for a missing key. A
          // payload that lacks some fields therefore still yields a purchase with those defaults
          // instead of failing.
          String orderId = jObject.optString("orderId");
          String packageName = jObject.optString("packageName");
          String productId = jObject.optString("productId");
          long purchaseTime = jObject.optLong("purchaseTime");
          int response = jObject.optInt("purchaseState");
          // Because optInt defaults to 0, a payload with no purchaseState key maps to index 0,
          // which is PURCHASED.
          PurchaseState purchaseState = PurchaseState.valueOf(response);
          String developerPayload = jObject.optString("developerPayload");
          // The "token" key is preferred. "purchaseToken" is read only when "token" is absent, and
          // an empty string results when both are missing.
          String purchaseToken = jObject.optString("token", jObject.optString("purchaseToken"));

          purchase = new VerifiedPurchase(purchaseState, purchaseToken, productId, orderId, purchaseTime, developerPayload, packageName);
      } catch (JSONException e) {
        // The exception goes through KPayLog, so nothing is printed unless its debug flag is on,
        // and the method then returns null.
        KPayLog.e(TAG, "JSON exception: ", e);
      }
      return purchase;
  }
  
  /**
   * 상품구매 후 전달받은 값의 구분을 표현한다.
   */
  public enum PurchaseState {
    /**
     * 구매 결제 완료.
     */
      PURCHASED,
      /**
       * 구매 결제 취소.
       */
      CANCELED,
      /**
       * 구매 결제 환불완료.
       */
      REFUNDED;
      
      /**
       * Maps an ordinal to a state: 0 is PURCHASED, 1 CANCELED and 2 REFUNDED. Any other value,
       * such as -1 or 3, falls back to CANCELED instead of throwing.
       */
      public static PurchaseState valueOf(int index) {
          PurchaseState[] values = PurchaseState.values();
          if (index < 0 || index >= values.length) {
              return CANCELED;
          }
          return values[index];
      }
  }

  /**
   * 상품구매 RawData 에서 얻은 구매 정보.
   */
  public static class VerifiedPurchase {
/**
 * @param purchaseState
 *            구매 결재 구분(구매완료, 취소, 환불)
 * @param purchaseToken
 *            상품 구매 토큰
 * @param productId
 *            상품 아이디
 * @param orderId
 *            상품 주문 아이디
 * @param purchaseTime
 *            상품 구매 종료 타임(UTC)
 * @param developerPayload
 *            개발자가 임의로 설정한 payload.
 * @param packageName
 *            상품 신청한 application 이름
 */
      public VerifiedPurchase(PurchaseState purchaseState, String purchaseToken, String productId, String
              orderId, long purchaseTime, String developerPayload, String packageName) {
          // Each argument is stored unchanged, and the public fields can be changed by callers
          // after construction.
          this.purchaseState = purchaseState;
          this.purchaseToken = purchaseToken;
          this.productId = productId;
          this.orderId = orderId;
          this.purchaseTime = purchaseTime;
          this.developerPayload = developerPayload;
          this.packageName = packageName;
      }
      
    /**
     * 구매 결재 구분(구매완료, 취소, 환불).
     */
    public PurchaseState purchaseState;
    /**
     * 상품 구매 토큰.
     */
    public String purchaseToken;
    /**
     * 상품 아이디
     */
    public String productId;
    /**
     * 상품 주문 아이디.
     */
    public String orderId;
    /**
     * 상품 구매 종료 타임(UTC)
     */
    public long purchaseTime;
    /**
     * 개발자가 임의로 설정한 payload.
     */
    public String developerPayload;
    /**
     * 상품 신청한 application 이름.
     */
    public String packageName;
    
  }

}
