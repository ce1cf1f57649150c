package com.garlavo.common.component.task;

/**
 * Either a result or the error that took its place.
 */
final class TaskResult<R> {
   final R result;
   final TaskError error;

   TaskResult(R result) {
      this.result = result;
      this.error = null;
   }

   TaskResult(TaskError error) {
      this.result = null;
      this.error = error;
   }
}
