package com.garlavo.common.connection.image;

import android.graphics.Bitmap;

/**
 * Draws a task's image instead of the fetcher; every call comes on the main thread.
 */
public interface ImageFetchingCallback {
   void onFetchingStarted(ImageTask task);

   /**
    * @param code the HTTP status of a refused download, or -1 for any other failure
    */
   void onFetchingFailed(ImageTask task, int code);

   void onFetchingCompleted(ImageTask task, Bitmap bitmap);

   /**
    * A newer task for the same view replaced this one.
    */
   void onFetchingCanceled(ImageTask task);
}
