package com.garlavo.android.account.projects.bean;

import com.garlavo.android.account.common.bean.AccountResponse;

public class LogoutResult extends AccountResult {

    /**
     * A result with no answer, for a logout done another way.
     */
    public LogoutResult() {
        super(null);
    }

    public LogoutResult(AccountResponse response) {
        super(response);
    }
}
