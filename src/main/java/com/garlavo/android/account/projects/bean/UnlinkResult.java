/*
 * Wraps the device unlink answer; only its inherited code is exposed.
 */
package com.garlavo.android.account.projects.bean;

import com.garlavo.android.account.common.bean.AccountResponse;

public class UnlinkResult extends AccountResult {

    public UnlinkResult(AccountResponse response) {
        super(response);
    }
}
