package com.garlavo.common.parser.exception;

/**
 * Keeps the parser's own exception as its cause, so callers can tell what failed.
 */
public class ParserException extends Exception {

   private static final long serialVersionUID = 1L;

   public ParserException(String message, Throwable cause) {
      super(message, cause);
   }
}
