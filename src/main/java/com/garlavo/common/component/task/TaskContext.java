/*
 * Holds lifecycle flags shared by tasks: paused holds back refreshes that are not
 * background-refreshable, destroyed suppresses callbacks, and destroy stops every registered
 * refreshing task.
 */
package com.garlavo.common.component.task;

import android.os.Handler;

import java.util.HashSet;

public class TaskContext {
   boolean paused;
   boolean destroyed;
   Handler handler;
   HashSet<Task<?>> refreshingTasks;

   public TaskContext() {
      create();
   }

   public void create() {
      paused = false;
      destroyed = false;
   }

   public void resume() {
      paused = false;
   }

   public void pause() {
      paused = true;
   }

   public void destroy() {
      destroyed = true;
      if (refreshingTasks != null) {
         for (Task<?> task : refreshingTasks) {
            // Passing false keeps each task from removing itself from the set while it is being
            // iterated; the set is cleared afterwards.
            task.destroy(false);
         }
         refreshingTasks.clear();
      }
   }
}
