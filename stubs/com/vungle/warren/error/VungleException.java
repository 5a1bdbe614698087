// Stand-in for a Vungle error.
package com.vungle.warren.error;

public class VungleException extends Exception {
  /**
   * Built from a message here, whereas Vungle's exception carries an error code read through
   * getExceptionCode.
   */
  public VungleException(String message) {
    super(message);
  }
}
