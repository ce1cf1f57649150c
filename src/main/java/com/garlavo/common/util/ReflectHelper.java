package com.garlavo.common.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public final class ReflectHelper {

   private ReflectHelper() {
   }

   /**
    * Throws a RuntimeException when the class is missing, is no Fragment or cannot be built.
    */
   public static Fragment createFragment(String className, Bundle args) {
      if (className == null) {
         throw new IllegalArgumentException("No fragment class name.");
      }
      Fragment fragment;
      try {
         fragment = (Fragment) Class.forName(className).newInstance();
      } catch (Exception e) {
         throw new RuntimeException("Cannot create fragment " + className, e);
      }
      fragment.setArguments(args);
      return fragment;
   }
}
