package com.adobe.tasks;

import com.adobe.sdk.core.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one TaggedLogger per tag, all writing to the same logger.
 */
public class LoggerCache {

  private Logger logger;
  private Map<String, TaggedLogger> loggers;

  /**
   * Creates a new instance of the cache.
   */
  public LoggerCache(Logger logger) {
    super();

    if (logger == null) throw new Error("Reference to the logger object cannot be NULL");

    this.logger = logger;
    this.loggers = new HashMap<String, TaggedLogger>();
  }

  /**
   * Returns an existing logger that matches the provided tag or creates a new one
   */
  public TaggedLogger getLogger(String tag) {
    // Each logger is created on first request, and later calls return that same instance.
    if(this.loggers.get(tag) == null) {
      this.loggers.put(tag, new TaggedLogger(tag, this.logger));
    }

    return this.loggers.get(tag);
  }

}
