/*
 * Wraps the forgot-password answer; callers read only the inherited result code.
 */
package com.garlavo.android.account.projects.bean;

import com.garlavo.android.account.common.bean.AccountResponse;

public class ForgotPasswordResult extends AccountResult {

    public ForgotPasswordResult(AccountResponse response) {
        super(response);
    }
}
