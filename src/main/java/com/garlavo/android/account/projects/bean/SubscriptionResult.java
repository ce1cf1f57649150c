/*
 * Wraps the subscription answer; callers read only the inherited result code.
 */
package com.garlavo.android.account.projects.bean;

import com.garlavo.android.account.common.bean.AccountResponse;

public class SubscriptionResult extends AccountResult {

    public SubscriptionResult(AccountResponse response) {
        super(response);
    }
}
