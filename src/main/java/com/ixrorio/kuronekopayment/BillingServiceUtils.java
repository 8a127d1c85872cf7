/*
 * Packs a request sequence number and a game payload into one comma-separated developer payload
 * string, and splits such a string back apart. The two getters read the format composeDevPayload
 * writes: the seqNo, a comma, then either the payload or a single space when the payload is blank.
 */
package com.ixrorio.kuronekopayment;

/**
 *    개발자 임의의 payload 필드를 seqNo 와 복합으로 구성하기 위한 Util.
 * <p>
 *    조합 포맷은 각각 구분자(,)로 구별하여 추가한다.
 * <p>
 */
class BillingServiceUtils {
  private static String TAG = "BillingServiceUtils";
  
  
  /**
   * 결제 호출시 전달하는 paylod 설정 시 seqNo, payload를 조합한 값을 반환한다.
   * @param seqNo 발급받은 Request seqNo
   * @param payload 게임에서 설정한 payload
   * @return
   */
  static String composeDevPayload(String seqNo, String payload) {
    // A blank payload becomes one space, so seqNo "12" with a null payload gives "12, ".
    // getPayload later returns " " for that string, not an empty string.
    if(payload==null || "".equals(payload.trim())) {
      return new StringBuilder(String.valueOf(seqNo)).append(",").append(" ").toString();
    } else {
      return new StringBuilder(String.valueOf(seqNo)).append(",").append(payload).toString();
    }
  }
  
  /**
   * 조합된 값중 seqNo 값만 반환한다.
   * @param composedDevPayload
   * @return
   */
  static String getSeqNoFromDevPayload(String composedDevPayload) {
    String seqNo = "";
    if(composedDevPayload == null || "".equals(composedDevPayload.trim())) {
      return seqNo;
    }
    // Only the text before the first comma is taken: "12,a,b" gives "12". A string that starts
    // with a comma gives an empty seqNo.
    String[] units = composedDevPayload.split(",");
    if(units == null || units.length <= 0) {
      return seqNo;
    }
    seqNo = units[0];
    return seqNo;
  }
  
  /**
   * 조합된 값중 payload 값만 반환한다. 
   * @param composedDevPayload
   * @return
   */
  static String getPayload(String composedDevPayload) {
    String payload = "";
    if(composedDevPayload == null || "".equals(composedDevPayload.trim())) {
      return payload;
    }
    int startPos = composedDevPayload.indexOf(",");
    // Everything after the first comma is kept, commas included, so "12,a,b" gives "a,b". When the
    // comma is at position 0 or missing, the result stays empty.
    if(startPos > 0) {
      payload = composedDevPayload.substring(startPos+1);      
    }
    return payload;
    
  }
}
