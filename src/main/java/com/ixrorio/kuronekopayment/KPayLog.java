/*
 * Wraps android.util.Log so that each log level writes only while the package-wide debug flag is
 * true. Otherwise nothing is logged and NUMBER_BYTE (0) is returned. Log's own methods return the
 * number of bytes written, so callers get that count or zero.
 */
package com.ixrorio.kuronekopayment;

import android.util.Log;

final class KPayLog {
  /**
   * debug 가 꺼져 있을 때 반환하는 값.
   */
  static final int NUMBER_BYTE = 0;
  /**
   * Starts false. It is package-visible and not final, so code in this package turns logging on by
   * assigning it.
   */
  static boolean debug = false;

  /**
   * The private constructor means the class is only used through its static methods.
   */
  private KPayLog() {
    // Do nothing
  }

  static int v(String tag, String msg) {
    return debug ? Log.v(tag, msg) : NUMBER_BYTE;
  }

  static int v(String tag, String msg, Throwable tr) {
    return debug ? Log.v(tag, msg, tr) : NUMBER_BYTE;
    
  }

  static int d(String tag, String msg) {
    return debug ? Log.d(tag, msg) : NUMBER_BYTE;
    
  }

  static int d(String tag, String msg, Throwable tr) {
    return debug ? Log.d(tag, msg, tr) : NUMBER_BYTE;
    
  }

  static int i(String tag, String msg) {
    return debug ? Log.i(tag, msg) : NUMBER_BYTE;
    
  }

  static int i(String tag, String msg, Throwable tr) {
    return debug ? Log.i(tag, msg, tr) : NUMBER_BYTE;
    
  }

  static int w(String tag, String msg) {
    return debug ? Log.w(tag, msg) : NUMBER_BYTE;
    
  }

  static int w(String tag, String msg, Throwable tr) {
    return debug ? Log.w(tag, msg, tr) : NUMBER_BYTE;
    
  }

  static int w(String tag, Throwable tr) {
    return debug ? Log.w(tag, tr) : NUMBER_BYTE;
    
  }

  static int e(String tag, String msg) {
    return debug ? Log.e(tag, msg) : NUMBER_BYTE;
    
  }

  static int e(String tag, String msg, Throwable tr) {
    return debug ? Log.e(tag, msg, tr) : NUMBER_BYTE;
    
  }
}
