/*
 * Checked exception that carries only a message, with no cause.
 */
package com.garlavo.common.connection.exception;

public class NotFoundException extends Exception {

   private static final long serialVersionUID = 1L;

   public NotFoundException(String message) {
      super(message);
   }
}
