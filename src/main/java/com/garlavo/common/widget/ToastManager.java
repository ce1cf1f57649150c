package com.garlavo.common.widget;

import android.content.Context;

/**
 * Holds the application context for toasts; nothing shows one through it yet.
 */
public final class ToastManager {

   private static Context sContext;

   private ToastManager() {
   }

   public static void initToastManager(Context context) {
      sContext = context.getApplicationContext();
   }
}
