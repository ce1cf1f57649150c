package com.garlavo.android.account.common.bean;

/**
 * The account details sent with register, order and subscription.
 */
public class UserInfo {
}
