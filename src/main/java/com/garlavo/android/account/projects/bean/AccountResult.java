package com.garlavo.android.account.projects.bean;

import com.garlavo.android.account.common.bean.AccountResponse;

/**
 * What every account call's result reads from its answer: the code.
 */
class AccountResult {
    final AccountResponse mResponse;

    AccountResult(AccountResponse response) {
        mResponse = response;
    }

    public String getCode() {
        return mResponse != null ? mResponse.getCode() : null;
    }

    String getData(String name) {
        return mResponse != null ? mResponse.getDataMap().get(name) : null;
    }
}
