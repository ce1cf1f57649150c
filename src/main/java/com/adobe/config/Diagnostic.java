/*
 * Immutable pair of a message and its details, both set once by the constructor and only read
 * through the getters.
 */
package com.adobe.config;

/**
 * Holds a message together with its details
 */
public final class Diagnostic {
  private final String message;
  private final String details;

  public Diagnostic(String message, String details) {

    this.message = message;
    this.details = details;
  }

  public String getMessage() {
    return this.message;
  }

  public String getDetails(){
    return this.details;
  }

}
