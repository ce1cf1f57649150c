package com.garlavo.common.connection.image;

import java.util.ArrayList;

/**
 * Lifecycle state shared by ImageTasks, as TaskContext is for Tasks: while paused or stopped,
 * finished tasks are held and delivered on resume or start; after destroy() nothing is delivered
 * until create() runs again.
 */
public class ImageTaskContext {
   boolean paused;
   boolean stopped;
   boolean destroyed;
   private final ArrayList<ImageTask> mHeldTasks = new ArrayList<ImageTask>();

   public ImageTaskContext() {
      create();
   }

   public void create() {
      paused = false;
      stopped = false;
      destroyed = false;
   }

   public void start() {
      stopped = false;
      release();
   }

   public void resume() {
      paused = false;
      release();
   }

   public void pause() {
      paused = true;
   }

   public void stop() {
      stopped = true;
   }

   public void destroy() {
      destroyed = true;
      mHeldTasks.clear();
   }

   void hold(ImageTask task) {
      mHeldTasks.add(task);
   }

   private void release() {
      if (!paused && !stopped && !mHeldTasks.isEmpty()) {
         final ArrayList<ImageTask> tasks = new ArrayList<ImageTask>(mHeldTasks);
         mHeldTasks.clear();
         for (ImageTask task : tasks) {
            task.fetcher.deliver(task);
         }
      }
   }
}
