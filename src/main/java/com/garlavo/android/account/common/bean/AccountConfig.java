/*
 * Holds the account server config as a name-to-value map, serializable so that it can be saved
 * into a Bundle.
 */
package com.garlavo.android.account.common.bean;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The account server config (locServer, locServer_Secure, sessionPollInterval...).
 */
public class AccountConfig implements Serializable {
    private final HashMap<String, String> mParams;

    /**
     * A null map becomes an empty one, so getParams never returns null.
     */
    public AccountConfig(HashMap<String, String> params) {
        mParams = params != null ? params : new HashMap<String, String>();
    }

    public HashMap<String, String> getParams() {
        return mParams;
    }
}
