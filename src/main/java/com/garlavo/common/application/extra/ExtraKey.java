package com.garlavo.common.application.extra;

/**
 * Marks the enums whose constants name extras; see Extras.key().
 */
public interface ExtraKey {
}
