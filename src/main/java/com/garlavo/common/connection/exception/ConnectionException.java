/*
 * Checked exception carrying a message and an optional cause; the empty constructor sets neither.
 */
package com.garlavo.common.connection.exception;

public class ConnectionException extends Exception {

   private static final long serialVersionUID = 1L;

   public ConnectionException() {
   }

   public ConnectionException(String message, Throwable cause) {
      super(message, cause);
   }
}
