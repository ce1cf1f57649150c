/*
 * Wraps a callback and one argument, both fixed at construction, as a Runnable.
 */
package com.adobe.tasks;

import com.adobe.sdk.core.Callback;

/**
 * Runnable that invokes a callback
 */
public class CallbackRunnable implements Runnable {
  private Callback callback;
  private Object param;

  public CallbackRunnable(Callback cb) {
    this(cb, null);
  }

  public CallbackRunnable(Callback cb, Object param) {
    this.callback = cb;
    this.param = param;

  }

  public void run() {
    // A null callback makes run do nothing; param, null by default, is passed unchanged.
    if(null != this.callback)
      this.callback.call(this.param);
  }

}
