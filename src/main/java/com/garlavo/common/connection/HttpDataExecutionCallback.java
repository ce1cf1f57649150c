package com.garlavo.common.connection;

/**
 * Told about each execution of a task, on the calling thread: result on success, error otherwise.
 */
public interface HttpDataExecutionCallback {
   void onExecuted(HttpDataTask task, HttpDataResult result, Exception error);
}
