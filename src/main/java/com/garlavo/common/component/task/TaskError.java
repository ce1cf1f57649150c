/*
 * Three error kinds a task can report instead of a result.
 */
package com.garlavo.common.component.task;

public enum TaskError {
   DATA_NOT_FOUND, CONNECTION_ERROR, DATA_PARSE_ERROR
}
