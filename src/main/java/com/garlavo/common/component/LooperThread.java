package com.garlavo.common.component;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread with its own looper, started on construction. Its handler runs messages on it with the
 * given callback, which may be null.
 */
public class LooperThread extends HandlerThread {

   private final Handler mHandler;

   public LooperThread(Handler.Callback callback) {
      super("LooperThread");
      start();
      // getLooper() waits until the thread has prepared its looper.
      mHandler = new Handler(getLooper(), callback);
   }

   public Handler getHandler() {
      return mHandler;
   }
}
