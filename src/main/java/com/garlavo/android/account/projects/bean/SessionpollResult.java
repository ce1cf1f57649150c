/*
 * Wraps the session poll answer and reads its isLoggedIn data entry as a flag through
 * ParseUtil.parseBoolean.
 */
package com.garlavo.android.account.projects.bean;

import com.garlavo.android.account.common.bean.AccountResponse;
import com.garlavo.common.util.ParseUtil;

public class SessionpollResult extends AccountResult {

    public SessionpollResult(AccountResponse response) {
        super(response);
    }

    public boolean isLoggedIn() {
        return ParseUtil.parseBoolean(getData("isLoggedIn"));
    }
}
