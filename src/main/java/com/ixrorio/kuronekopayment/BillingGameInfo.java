/*
 * Holds the client game's identity values (game id, platform code and platform version) together
 * with a Security object that checks a purchase payload against its signature. Every field except
 * memberId is fixed at construction. memberId is the only mutable value and can be replaced at any
 * time.
 */
package com.ixrorio.kuronekopayment;

/**
 * 클라이언트 애플리케이션에 대한 값.
 */
public class BillingGameInfo {
  /** HSP 에서 사용하는 플랫폼 코드. */
  public static final String PLATFROM_CODE_HSP = "1";
  /** HSSDK 에서 사용하는 플랫폼 코드. */
  public static final String PLATFROM_CODE_HSSDK = "2";
  /** LINE 에서 사용하는 플랫폼 코드. */
  public static final String PLATFROM_CODE_LINE = "3";
  /**
   * 그 외의 경우 사용하는 플랫폼 코드.
   */
  public static final String PLATFROM_CODE_OTHERS = "4";

  private final String gameId;
  private final String platformCode;
  private final String platformVersion;

  /**
   * Kept only to be handed out by getSecurity. This class never calls verify itself.
   */
  private final Security security;
  /**
   * Not set by the constructor, so getMemberId returns null until setMemberId has been called.
   */
  private String memberId;

  /**
   * 서명을 검증하는데 필요한 정보가 포함된 객체.
   */
  public interface Security {
    /**
     * 입력받는 signedData와 signature 의 일치여부를 검증한다.
     * @param signedData 인앱결재 과정에서 획득된 Payload
     * @param signature 인앱결재 과정에서 획득된 signature
     * @return 검증 결과 success이면 true, failed 면 false를 반환한다.
     */
    boolean verify(String signedData, String signature);
  }
  
  /**
   * @param gameId 게임 Id.
   * @param platformCode 클라이언트가 사용하는 플랫폼 코드.
   * @param platformVersion 클라이언트가 사용하는 플랫폼 버전.
   * @param security 서명 검증에 사용할 Security 객체.
   */
  public BillingGameInfo(String gameId, String platformCode, String platformVersion, Security security) {

    // Arguments are stored as given without checks, so a null passed here is kept and later
    // returned by the matching getter.
    this.gameId = gameId;
    this.platformCode = platformCode;
    this.platformVersion = platformVersion;
    this.security = security;
  }

  /**
   * @return 클라이언트의 gameId
   */
  public String getGameId() {
    return gameId;
  }
  
  /**
   * @return 클라이언트의 memberId
   */
  public String getMemberId() {
    return memberId;
  }
  
  /**
   * 현재 로그인 중인 memberId 를 지정한다.
   * @param memberId
   */
  public void setMemberId(String memberId) {
    this.memberId = memberId;
  }

  /**
   * @return 플랫폼 코드
   */
  public String getPlatformCode() {
    return platformCode;
  }

  /**
   * @return 플랫폼 버전
   */
  public String getPlatformVersion() {
    return platformVersion;
  }

  /**
   * @return 서명을 검증하는데 필요한 정보가 포함된 객체.
   */
  public Security getSecurity() {
    return security;
  }
}
