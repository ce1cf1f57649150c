package com.adobe.config;

/**
 * The data structure for configuring the plugin host
 */
public class Settings {

  /**
   * Defaults to false, so applying a fresh instance disables logging.
   */
  public boolean enabled = false;
}
