/*
 * Wraps the registration answer; callers read only the inherited result code.
 */
package com.garlavo.android.account.projects.bean;

import com.garlavo.android.account.common.bean.AccountResponse;

public class RegisterResult extends AccountResult {

    public RegisterResult(AccountResponse response) {
        super(response);
    }
}
