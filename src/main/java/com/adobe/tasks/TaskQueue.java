package com.adobe.tasks;

import com.adobe.sdk.core.Callback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A simple task queue that processes tasks in the background
 * and in the order they were queued
 */
public class TaskQueue {

  private boolean suspended = false;
  private boolean scheduled = false;

  // a list of pending command
  private List<CallbackRunnable> pending = new ArrayList<CallbackRunnable>();

  // an executor to run the processing logic in the background
  private final long delay;
  private final ExecutorService executor;

  /**
   * A queue created suspended only collects tasks until resume is called.
   */
  public TaskQueue(long delay, boolean suspended) {
    this.delay = delay;
    this.suspended = suspended;
    // There is one worker thread, so submitted tasks run in submission order. It ends after a
    // second without tasks, so a discarded queue holds no thread.
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    executor.allowCoreThreadTimeOut(true);
    this.executor = executor;
  }

  public TaskQueue() {
    this(0, false);
  }

  public TaskQueue(boolean suspended) {
    this(0, suspended);
  }

  /**
   * Enqueue a command for processing
   */
  public synchronized void enqueue(CallbackRunnable command) {
    this.pending.add(command);
    this.scheduleNext();
  }

  /**
   * Clear all pending tasks
   */
  public synchronized void clear() {
    // Only drops tasks not yet handed to the executor.
    this.pending.clear();
  }

  /**
   * Resume the scheduling loop
   */
  public synchronized void resume() {
    this.suspended = false;
    this.scheduleNext();
  }

  /**
   * Schedule the next command in the list
   */
  private void scheduleNext() {
    // A drain already in progress is not started a second time.
    if (this.suspended || this.scheduled) return;
    this.scheduled = true;

    this.runNext();
  }

  private void runNext() {
    if (pending.size() == 0) {
      this.scheduled = false;
      return;
    }

    CallbackRunnable command = pending.get(0);

    this.pending.remove(0);

    final TaskQueue that = this;
    // Done is called right after submission, so this recurses until pending is empty. Every task
    // reaches the executor within the same call.
    this.dispatch(command, new Callback() {
      @Override
      public Object call(Object param) {
        if(!that.suspended)
          that.runNext();

        return null;
      }
    });
  }

  /**
   * Execute the given runnable
   */
  private synchronized void dispatch(CallbackRunnable command, Callback done) {

    // add a delay if the queue is configured to have one
    if(this.delay != 0) {

      // The sleep runs on the same single thread, so it holds back the command submitted after it.
      this.executor.submit(new Runnable() {
        public void run() {
          try {
            Thread.sleep(delay);
          } catch (InterruptedException e) {
          }
        }
      });
    }

    this.executor.submit(command);
    if (done != null)
      done.call(null);
  }

}
