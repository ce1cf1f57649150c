/*
 * Defines the extra keys for backing up application state into a Bundle and for page parameters.
 */
package com.garlavo.framework;

import com.garlavo.common.application.extra.ExtraKey;

public final class K {

    public static enum BACKUP implements ExtraKey {
        CUSTOM_DATA_PARCELABLE, CUSTOM_DATA_SERIALIZABLE, SERVER_CONFIG;
    }

    public static enum PARAMS implements ExtraKey {
        PAGE;
    }
}
