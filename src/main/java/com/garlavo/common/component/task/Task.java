/*
 * Runs a subclass's doInBackground on an AsyncTask and delivers the outcome to onPostExecute or
 * onError, optionally repeating the work after a fixed delay. Each run creates a new InnerTask.
 * refresh registers the task in its shared TaskContext and creates a RefreshRunnable, which posts
 * itself on the context's Handler after each run the subclass marks refreshable, and so starts the
 * next run. The context's destroyed and paused flags gate callbacks and repeats, and destroy
 * cancels both the running AsyncTask and any pending repeat.
 */
package com.garlavo.common.component.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.exception.ParserException;

import java.util.HashSet;
import java.util.concurrent.Executor;

public abstract class Task<Result> {
   /**
    * Lowest delay in milliseconds between checks while a refresh waits for a paused context, so
    * refresh(0) re-checks every 100 ms instead of posting with no delay.
    */
   private static final int MIN_WAITING_DELAY = 100;
   private static TaskCompatImpl IMPL;

   static {
      // Picked once when the class loads. Only Honeycomb and later can use an explicit executor.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         IMPL = new HoneycombTaskCompatImpl();
      } else {
         IMPL = new CommonTaskCompatImpl();
      }
   }

   private final TaskContext taskContext;
   /**
    * The most recent run; executeTask replaces it and destroy cancels and clears it.
    */
   private Task<Result>.InnerTask mCurrentTask;
   /**
    * Non-null only while a refresh cycle is active; InnerTask and RefreshRunnable check it to
    * decide whether to keep repeating.
    */
   private Task<Result>.RefreshRunnable mRefreshRunnable;
   private Executor mExecutor;

   public Task(TaskContext taskContext) {
      this.taskContext = taskContext;
   }

   public void setExecutor(Executor executor) {
      mExecutor = executor;
   }

   protected abstract void onError(TaskError error, boolean fromRefresh);

   protected abstract void onPostExecute(Result result, boolean fromRefresh);

   protected abstract Result doInBackground() throws NotFoundException, ConnectionException, ParserException;

   protected abstract boolean onPreExecute(boolean fromRefresh);

   /**
    * The default of false ends a refresh cycle after its first run, even though refresh was
    * requested.
    */
   protected boolean refreshable(Result result, TaskError error) {
      return false;
   }

   public boolean isTaskRunning() {
      // A task that is still queued (PENDING) or already finished counts as not running.
      return mCurrentTask != null && mCurrentTask.getStatus() == AsyncTask.Status.RUNNING;
   }

   public void execute() {
      // Destroying first cancels any earlier run or refresh cycle and takes the task out of the
      // context's refreshing set.
      destroy();
      executeTask(false);
   }

   public void refresh(long delayMillis) {
      refresh(delayMillis, false);
   }

   public void refresh(long delayMillis, boolean backgroundRefreshable) {
      refresh(delayMillis, backgroundRefreshable, true);
   }

   public void destroy() {
      destroy(true);
   }

   /**
    * Called on the background thread for non-null results; returning false reports DATA_NOT_FOUND.
    */
   protected boolean validate(Result result) {
      return true;
   }

   long delayMillis(long delayMillis, boolean waitingConnected) {
      // For example, a delay of 0 while waiting becomes 100, 500 stays 500, and a delay with
      // waitingConnected false is used unchanged.
      if (waitingConnected) {
         return Math.max(delayMillis, MIN_WAITING_DELAY);
      }
      return delayMillis;
   }

   void refresh(long delayMillis, boolean backgroundRefreshable, boolean destroy) {
      // The public overloads pass true. The delay is checked only after this, so a negative delay
      // still cancels the previous cycle before it throws.
      if (destroy) {
         destroy();
      }
      if (delayMillis < 0) {
         throw new IllegalArgumentException("Error delayMillis.");
      }

      // initialize dependencies
      if (taskContext.handler == null) {
         // new Handler() binds to the calling thread's Looper, so the first refresh on a context
         // must come from a thread that has one.
         taskContext.handler = new Handler();
      }
      if (taskContext.refreshingTasks == null) {
         taskContext.refreshingTasks = new HashSet<Task<?>>();
      }
      // Adding the same task twice has no effect because the set ignores duplicates.
      taskContext.refreshingTasks.add(this);

      // start refreshing
      mRefreshRunnable = new RefreshRunnable(delayMillis, backgroundRefreshable);
      // The first run starts at once with fromRefresh false; the delay only separates later runs.
      executeTask(false);
   }

   /**
    * TaskContext.destroy passes false because it is iterating the set, and removing from it here
    * would modify the set during that iteration.
    */
   void destroy(boolean removeFromTaskContext) {
      if (mRefreshRunnable != null) {
         mRefreshRunnable.destroy();
         mRefreshRunnable = null;
      }

      if (mCurrentTask != null) {
         // cancel(true) may interrupt the background thread; a finished task is left alone.
         if (mCurrentTask.getStatus() != AsyncTask.Status.FINISHED) {
            mCurrentTask.cancel(true);
         }
         mCurrentTask = null;
      }

      if (removeFromTaskContext && taskContext.refreshingTasks != null) {
         taskContext.refreshingTasks.remove(this);
      }
   }

   protected void executeTask(boolean fromRefresh) {
      mCurrentTask = new InnerTask(fromRefresh);
      // RefreshRunnable calls this with true for each repeated run.
      IMPL.executeTask(mCurrentTask, mExecutor);
   }

   private interface TaskCompatImpl {
      void executeTask(AsyncTask<Void, Void, ?> task, Executor executor);
   }

   private static class CommonTaskCompatImpl implements TaskCompatImpl {
      @Override
      public void executeTask(AsyncTask<Void, Void, ?> task, Executor executor) {
         // The executor is ignored here; the platform default execute is used.
         task.execute((Void) null);
      }
   }

   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   private static class HoneycombTaskCompatImpl implements TaskCompatImpl {
      @TargetApi(Build.VERSION_CODES.HONEYCOMB)
      @Override
      public void executeTask(AsyncTask<Void, Void, ?> task, Executor executor) {
         // Falls back to AsyncTask.THREAD_POOL_EXECUTOR when no executor was set.
         task.executeOnExecutor(executor != null ? executor : AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
      }
   }

   private class InnerTask extends AsyncTask<Void, Void, TaskResult<Result>> {
      private boolean mFromRefresh;

      private InnerTask(boolean fromRefresh) {
         mFromRefresh = fromRefresh;
      }

      @Override
      protected void onPreExecute() {
         // If the context is destroyed or the subclass vetoes the run, destroy cancels this
         // AsyncTask, so AsyncTask calls onCancelled instead of onPostExecute and neither subclass
         // callback fires.
         boolean valid = !taskContext.destroyed && Task.this.onPreExecute(mFromRefresh);
         if (!valid) {
            destroy();
         }
      }

      @Override
      protected TaskResult<Result> doInBackground(Void... params) {
         TaskResult<Result> taskResult;
         try {
            Result result = Task.this.doInBackground();
            // A null result and a result that fails validate both become DATA_NOT_FOUND; each
            // checked exception maps to its own TaskError, and any other exception propagates.
            if (result != null && validate(result)) {
               taskResult = new TaskResult<Result>(result);
            } else {
               taskResult = new TaskResult<Result>(TaskError.DATA_NOT_FOUND);
            }
         } catch (NotFoundException e) {
            taskResult = new TaskResult<Result>(TaskError.DATA_NOT_FOUND);
         } catch (ConnectionException e) {
            taskResult = new TaskResult<Result>(TaskError.CONNECTION_ERROR);
         } catch (ParserException e) {
            taskResult = new TaskResult<Result>(TaskError.DATA_PARSE_ERROR);
         }
         return taskResult;
      }

      @Override
      protected void onPostExecute(TaskResult<Result> result) {
         if (!taskContext.destroyed) {
            // Successful runs always carry a non-null result, because null ones were turned into
            // DATA_NOT_FOUND, so a null result here means the error path.
            if (result.result != null) {
               Task.this.onPostExecute(result.result, mFromRefresh);
            } else {
               Task.this.onError(result.error, mFromRefresh);
            }

            // The cycle continues only while a refresh is active and the subclass's refreshable
            // accepts this result or error. Otherwise, or if the context is destroyed, destroy
            // ends the cycle.
            if (mRefreshRunnable != null && Task.this.refreshable(result.result, result.error)) {
               mRefreshRunnable.postExecute(false);
               return;
            }
         }
         destroy();
      }
   }

   private class RefreshRunnable implements Runnable {
      private final long delayMillis;
      private final boolean backgroundRefreshable;

      private RefreshRunnable(long delayMillis, boolean backgroundRefreshable) {
         this.delayMillis = delayMillis;
         this.backgroundRefreshable = backgroundRefreshable;
      }

      private void postExecute(boolean waitingConnected) {
         if (taskContext.handler != null) {
            // Passing true raises the delay to at least MIN_WAITING_DELAY.
            final long delayMillis = Task.this.delayMillis(this.delayMillis, waitingConnected);
            taskContext.handler.postDelayed(this, delayMillis);
         }
      }

      private void destroy() {
         if (taskContext.handler != null) {
            // Removes any post of this runnable that is still pending.
            taskContext.handler.removeCallbacks(this);
         }
      }

      @Override
      public void run() {
         // A stale runnable, replaced by a newer refresh or cleared by destroy, stops here, and so
         // does any runnable whose context was destroyed.
         if (taskContext.destroyed || mRefreshRunnable != this) {
            destroy();
         } else if (backgroundRefreshable || !taskContext.paused) {
            Task.this.executeTask(true);
         } else {
            // While the context is paused and background refresh is not allowed, the runnable
            // re-posts itself to check again later without running the task.
            postExecute(true);
         }
      }
   }
}
