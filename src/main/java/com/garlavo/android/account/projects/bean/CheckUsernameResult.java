/*
 * Wraps the check-username answer; callers read only the inherited result code.
 */
package com.garlavo.android.account.projects.bean;

import com.garlavo.android.account.common.bean.AccountResponse;

public class CheckUsernameResult extends AccountResult {

    public CheckUsernameResult(AccountResponse response) {
        super(response);
    }
}
