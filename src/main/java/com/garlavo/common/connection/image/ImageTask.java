package com.garlavo.common.connection.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

import java.util.concurrent.Future;

/**
 * One image to fetch: without a callback the fetcher sets the image on the view.
 */
public class ImageTask {
   public String uri;
   public ImageTaskContext context;
   public View view;
   public ImageFetchingCallback callback;
   public Object data;

   /**
    * Shown while loading; resId replaces the configuration's stub image when not 0.
    */
   ProgressBar progress;
   int stubImage;

   ImageFetcher fetcher;
   Future<?> future;
   volatile boolean canceled;
   volatile Bitmap bitmap;
   volatile int failure;

   public static ImageTask obtain(ImageTaskContext context) {
      final ImageTask task = new ImageTask();
      task.context = context;
      return task;
   }

   public static ImageTask obtain(ImageTaskContext context, String uri, View view) {
      final ImageTask task = obtain(context);
      task.uri = uri;
      task.view = view;
      return task;
   }

   public static ImageTask obtain(ImageTaskContext context, String uri, View view, ProgressBar progress, int resId) {
      final ImageTask task = obtain(context, uri, view);
      task.progress = progress;
      task.stubImage = resId;
      return task;
   }
}
