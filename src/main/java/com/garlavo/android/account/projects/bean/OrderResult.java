/*
 * Wraps the order answer; only its inherited code is exposed.
 */
package com.garlavo.android.account.projects.bean;

import com.garlavo.android.account.common.bean.AccountResponse;

public class OrderResult extends AccountResult {

    public OrderResult(AccountResponse response) {
        super(response);
    }
}
