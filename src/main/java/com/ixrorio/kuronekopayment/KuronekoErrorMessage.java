/*
 * Pairs a user-facing message with the exception behind an error. Only code in this package can
 * fill it, through the package-private setters, while outside callers only read it. Both values
 * stay null until they are set.
 */
package com.ixrorio.kuronekopayment;

/**
 * API 호출시 exception 과 message 를 제공하기 위한 객체.
 * <p>
 * API 호출시 사용자가 알 수 있는 message 를 제공한다.
 * </p>
 *
 */
public class KuronekoErrorMessage {
  
  private String errorMessage;
  private Exception exception;
  
  /**
   * 사용자에게 보여주는 에러메시지.
   */
  public String getErrorMessage() {
    return errorMessage;
  }
  void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
  
  void setException(Exception exception) {
    this.exception = exception;
  }
  
  /**
   * 에러발생시 전달할 Exception.
   * @return
   */
  public Exception getException() {
    return exception;
  }
  

}
