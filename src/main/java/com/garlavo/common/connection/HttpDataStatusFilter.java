package com.garlavo.common.connection;

/**
 * Decides which HTTP statuses carry usable data; by default only 2xx do.
 */
public interface HttpDataStatusFilter {
   boolean accept(HttpDataTask task, int statusCode);
}
