/*
 * Keeps three shared fetchers, each with its own configuration, memory cache, disc cache and
 * thread pool. execute resets the task, cancels the view's previous task and shows a stub. It then
 * either delivers a memory-cache hit at once or runs load on a pool thread, which tries the
 * versioned disc cache, then the network, and fills both caches. The result is posted back to the
 * main thread. There deliver drops canceled tasks, holds those whose context is paused or stopped,
 * and sets the bitmap or error image or calls the task's callback.
 */
package com.garlavo.common.connection.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.garlavo.common.application.Log;
import com.garlavo.common.connection.HttpDataHeader;
import com.garlavo.common.connection.cache.disc.DiscCache;
import com.garlavo.common.connection.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads images from the memory cache, then the disc cache, then the network, on worker threads,
 * and delivers them on the main thread. execute() must be called on the main thread.
 */
public final class ImageFetcher {
   private static final String TAG = "ImageFetcher";
   /**
    * Size of each fetcher's pool, so at most three loads per fetcher run at once.
    */
   private static final int THREADS = 3;

   /**
    * Each instance has separate caches and configuration, so setting one configuration clears only
    * that fetcher's memory cache.
    */
   private static final ImageFetcher THEMED = new ImageFetcher();
   private static final ImageFetcher TEMPORARY = new ImageFetcher();
   private static final ImageFetcher PERSISTENT = new ImageFetcher();
   /**
    * A single plain client shared by all three fetchers, without the cookie jar or timeouts
    * HttpDataService sets.
    */
   private static final OkHttpClient CLIENT = new OkHttpClient();

   /**
    * Posts finished loads back to the main thread.
    */
   private final Handler mHandler = new Handler(Looper.getMainLooper());
   /**
    * The latest task of each view, so a recycled view drops the image of its former row.
    */
   private final WeakHashMap<View, WeakReference<ImageTask>> mViewTasks = new WeakHashMap<View, WeakReference<ImageTask>>();
   /**
    * Bounded by bytes, a sixteenth of the heap limit: with a 256 MB limit it holds 16 MB of
    * bitmaps, evicting the least recently used first.
    */
   private final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
         (int) Math.min(Runtime.getRuntime().maxMemory() / 16, Integer.MAX_VALUE)) {
      @Override
      protected int sizeOf(String key, Bitmap value) {
         return value.getByteCount();
      }
   };

   /**
    * Volatile, so execute and deliver can read it without the lock that setConfiguration and
    * discCache take.
    */
   private volatile ImageFetcherConfiguration mConfiguration;
   private DiscCache mDiscCache;
   /**
    * False until discCache opens a directory; setConfiguration resets it so the next load reopens
    * the cache.
    */
   private boolean mDiscCacheReady;
   /**
    * Created on first use and dropped by shutdown.
    */
   private ExecutorService mExecutor;

   /**
    * Only the three static instances exist.
    */
   private ImageFetcher() {
   }

   public static ImageFetcher getThemedFetcher() {
      return THEMED;
   }

   public static ImageFetcher getTemporaryFetcher() {
      return TEMPORARY;
   }

   public static ImageFetcher getPersistentFetcher() {
      return PERSISTENT;
   }

   public static void setThemedConfiguration(ImageFetcherConfiguration configuration) {
      THEMED.setConfiguration(configuration);
   }

   public static void setTemporaryConfiguration(ImageFetcherConfiguration configuration) {
      TEMPORARY.setConfiguration(configuration);
   }

   public static void setPersistentConfiguration(ImageFetcherConfiguration configuration) {
      PERSISTENT.setConfiguration(configuration);
   }

   /**
    * Stops the loads in progress; the fetchers start new threads on their next task.
    */
   public static void shutdownAll() {
      THEMED.shutdown();
      TEMPORARY.shutdown();
      PERSISTENT.shutdown();
   }

   /**
    * Shows the stub image (or tells the callback), then delivers the image or the error image. A
    * task whose context is destroyed is dropped; a newer task for the same view cancels this one.
    */
   public void execute(final ImageTask task) {
      // Resetting these fields lets the same task object be executed again.
      if (task.context != null && task.context.destroyed) {
         return;
      }
      task.fetcher = this;
      task.canceled = false;
      task.bitmap = null;
      task.failure = -1;
      if (task.view != null) {
         // Only the main thread touches the map, from execute and deliver; weak keys and values
         // let views and tasks be collected.
         final WeakReference<ImageTask> old = mViewTasks.put(task.view, new WeakReference<ImageTask>(task));
         final ImageTask oldTask = old != null ? old.get() : null;
         if (oldTask != null && oldTask != task) {
            cancel(oldTask);
         }
      }
      if (task.progress != null) {
         task.progress.setVisibility(View.VISIBLE);
      }
      if (task.callback != null) {
         task.callback.onFetchingStarted(task);
      } else {
         final ImageFetcherConfiguration configuration = mConfiguration;
         // A task's own stub wins over the configured one; 0 means no stub, and setImage then
         // leaves the view as it is.
         setImage(task.view, null, task.stubImage != 0 ? task.stubImage
               : configuration != null ? configuration.stubImage : 0);
      }

      if (task.uri != null) {
         // A memory hit is delivered synchronously, before execute returns; a null uri is
         // delivered at once as a failure.
         task.bitmap = mMemoryCache.get(task.uri);
         if (task.bitmap == null) {
            task.future = executor().submit(new Runnable() {
               @Override
               public void run() {
                  load(task);
                  // Delivery is posted whatever load did, so a failed load still ends in the error
                  // image or onFetchingFailed.
                  mHandler.post(new Runnable() {
                     @Override
                     public void run() {
                        deliver(task);
                     }
                  });
               }
            });
            return;
         }
      }
      deliver(task);
   }

   /**
    * Main thread.
    */
   void deliver(ImageTask task) {
      // A canceled task can reach here because future.cancel(false) does not stop a load already
      // running.
      if (task.canceled) {
         return;
      }
      final ImageTaskContext context = task.context;
      // A paused or stopped context takes the task and it is not shown now; a destroyed context
      // falls through and is dropped below.
      if (context != null && !context.destroyed && (context.paused || context.stopped)) {
         context.hold(task);
         return;
      }
      // The view's entry is removed only if this task is still its latest, so an older delivery
      // cannot unlink a newer task.
      if (task.view != null) {
         final WeakReference<ImageTask> current = mViewTasks.get(task.view);
         if (current != null && current.get() == task) {
            mViewTasks.remove(task.view);
         }
      }
      if (context != null && context.destroyed) {
         return;
      }
      if (task.progress != null) {
         task.progress.setVisibility(View.GONE);
      }
      if (task.bitmap != null) {
         if (task.callback != null) {
            task.callback.onFetchingCompleted(task, task.bitmap);
         } else {
            setImage(task.view, task.bitmap, 0);
         }
      } else if (task.callback != null) {
         // task.failure is the HTTP code of a refused response, or -1 when the load failed in any
         // other way.
         task.callback.onFetchingFailed(task, task.failure);
      } else {
         final ImageFetcherConfiguration configuration = mConfiguration;
         setImage(task.view, null, configuration != null ? configuration.errorImage : 0);
      }
   }

   /**
    * Does not interrupt a running load; the canceled flag makes deliver ignore its result.
    */
   private void cancel(ImageTask task) {
      task.canceled = true;
      if (task.future != null) {
         task.future.cancel(false);
      }
      if (task.callback != null) {
         task.callback.onFetchingCanceled(task);
      }
   }

   /**
    * Worker thread: sets task.bitmap, or task.failure on an HTTP refusal.
    */
   private void load(ImageTask task) {
      // A cached file that cannot be read or decoded is deleted, and the image is fetched again
      // from the network.
      try {
         final DiscCache cache = discCache();
         final File file = cache != null ? cache.getFile(task.uri) : null;
         byte[] bytes = null;
         if (file != null && file.isFile()) {
            try {
               bytes = cache.readBody(file);
               task.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IOException e) {
               Log.w(TAG, "Can't read " + file + ": " + e);
            }
            if (task.bitmap == null) {
               file.delete();
            }
         }
         if (task.bitmap == null) {
            try (Response response = CLIENT.newCall(new Request.Builder().url(task.uri).build()).execute()) {
               // An unsuccessful status records its code and returns, leaving both caches
               // untouched.
               if (!response.isSuccessful()) {
                  task.failure = response.code();
                  return;
               }
               bytes = response.body().bytes();
            }
            // Only bytes that decode to a bitmap are written to disc, with a header giving just
            // their length.
            task.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (task.bitmap != null && file != null) {
               final HttpDataHeader header = new HttpDataHeader();
               header.contentLength = bytes.length;
               // If this write throws, the catch below skips the memory cache, but task.bitmap is
               // already set and is still delivered.
               cache.put(file, header, bytes);
            }
         }
         if (task.bitmap != null) {
            mMemoryCache.put(task.uri, task.bitmap);
         }
      } catch (IOException e) {
         Log.w(TAG, "Can't fetch " + task.uri + ": " + e);
      } catch (IllegalArgumentException e) {
         // not an http(s) url
         Log.w(TAG, "Can't fetch " + task.uri + ": " + e);
      }
   }

   /**
    * Dropping the disc cache and emptying memory makes the next loads use the new configuration.
    */
   private synchronized void setConfiguration(ImageFetcherConfiguration configuration) {
      mConfiguration = configuration;
      mDiscCache = null;
      mDiscCacheReady = false;
      mMemoryCache.evictAll();
   }

   /**
    * Opens the current version's directory and deletes the versions beyond discCacheCount, newest
    * kept first. Only directories named by a number are versions.
    */
   private synchronized DiscCache discCache() {
      // With no configuration or no directory nothing is opened, mDiscCacheReady stays false and
      // loads go straight to the network.
      final ImageFetcherConfiguration configuration = mConfiguration;
      if (!mDiscCacheReady && configuration != null && configuration.discCacheDirectory != null) {
         final File base = configuration.specifiedDirectory
               ? StorageUtil.getSpecifiedCacheDirectory(configuration.context, configuration.discCacheDirectory)
               : StorageUtil.getIndividualCacheDirectory(configuration.context, configuration.discCacheDirectory);
         final String current = String.valueOf(configuration.version);
         final ArrayList<File> versions = new ArrayList<File>();
         final File[] files = base.listFiles();
         if (files != null) {
            for (File file : files) {
               // The current version is left out of the list, so it is never deleted.
               if (file.isDirectory() && file.getName().matches("\\d+") && !file.getName().equals(current)) {
                  versions.add(file);
               }
            }
         }
         final File[] old = versions.toArray(new File[versions.size()]);
         Arrays.sort(old, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
               // Sorts by modification time, newest first, not by the number in the name; for
               // example, with version 5, discCacheCount 2 and directories 1 to 5, the two most
               // recently modified of 1 to 4 are kept and the others deleted.
               return Long.compare(right.lastModified(), left.lastModified());
            }
         });
         for (int n = configuration.discCacheCount; n < old.length; n++) {
            delete(old[n]);
         }
         mDiscCache = new DiscCache(new File(base, current));
         mDiscCacheReady = true;
      }
      return mDiscCache;
   }

   private synchronized ExecutorService executor() {
      if (mExecutor == null) {
         // Threads are created as tasks arrive, up to THREADS.
         mExecutor = Executors.newFixedThreadPool(THREADS);
      }
      return mExecutor;
   }

   private synchronized void shutdown() {
      if (mExecutor != null) {
         // shutdownNow drops queued loads, which then never deliver, and interrupts running ones;
         // the next execute makes a new pool.
         mExecutor.shutdownNow();
         mExecutor = null;
      }
   }

   /**
    * Deletes children first, since File.delete removes only empty directories.
    */
   private static void delete(File file) {
      final File[] children = file.listFiles();
      if (children != null) {
         for (File child : children) {
            delete(child);
         }
      }
      file.delete();
   }

   private static void setImage(View view, Bitmap bitmap, int resId) {
      // Nothing changes when there is no view or nothing to show.
      if (view == null || (bitmap == null && resId == 0)) {
         return;
      }
      // An ImageView gets the image as its content; any other view gets it as its background.
      if (view instanceof ImageView) {
         if (bitmap != null) {
            ((ImageView) view).setImageBitmap(bitmap);
         } else {
            ((ImageView) view).setImageResource(resId);
         }
      } else if (bitmap != null) {
         view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
      } else {
         view.setBackgroundResource(resId);
      }
   }
}
