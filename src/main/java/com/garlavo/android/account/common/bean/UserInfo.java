/*
 * An immutable holder for the username, password and given name that AccountParams.getRegisterPost
 * puts into the registration form.
 */
package com.garlavo.android.account.common.bean;

/**
 * The account details a registration sends.
 */
public class UserInfo {
    public final String username;
    public final String password;
    public final String givenName;

    public UserInfo(String username, String password, String givenName) {
        this.username = username;
        this.password = password;
        this.givenName = givenName;
    }
}
