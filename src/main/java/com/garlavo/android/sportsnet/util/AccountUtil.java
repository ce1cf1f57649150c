/*
 * Maps account result codes, given as plain strings, to string resource ids for messages shown to
 * the user. The static initializer fills the map once, when the class is first used. Lookups are
 * exact and case-sensitive.
 */
package com.garlavo.android.sportsnet.util;

import com.garlavo.android.sportsnet.R;

import java.util.HashMap;

public class AccountUtil {

    /**
     * Has no entry in ERROR_CODE_MAP, so a lookup with this code returns null. The other three
     * constants below do have entries.
     */
    public static final String CODE_ROGERS_ACCOUNT_LOGIN_SUCCESS = "LoginSuccess";
    public static final String CODE_ROGERS_ACCOUNT_LOGOUT_SUCCESS = "logout";
    public static final String CODE_ROGERS_UNKNOW = "rogersUnknow";
    public static final String CODE_UNKNOW = "unknow";

    /**
     * Public and mutable, so any code can add or replace entries. A code not listed here yields
     * null from get. CODE_UNKNOW and CODE_ROGERS_UNKNOW are the keys of the two generic messages.
     */
    public static final HashMap<String, Integer> ERROR_CODE_MAP = new HashMap<String, Integer>();

    static {
        ERROR_CODE_MAP.put("loginlocked", R.string.ACCOUNT_CODE_LOGINLOCKED);
        ERROR_CODE_MAP.put("connectfailednoaccess", R.string.ACCOUNT_CODE_CONNECTFAILEDNOACCESS);
        ERROR_CODE_MAP.put("connectfailed", R.string.ACCOUNT_CODE_CONNECTFAILED);
        ERROR_CODE_MAP.put("loginfailed", R.string.ACCOUNT_CODE_LOGINFAILED);
        ERROR_CODE_MAP.put("loginnotfound", R.string.ACCOUNT_CODE_LOGINNOTFOUND);
        ERROR_CODE_MAP.put("loginnotfoundnoemail", R.string.ACCOUNT_CODE_LOGINNOTFOUNDNOEMAIL);
        ERROR_CODE_MAP.put("loginnosubscription", R.string.ACCOUNT_CODE_LOGINNOSUBSCRIPTION);
        ERROR_CODE_MAP.put("loginexpired", R.string.ACCOUNT_CODE_LOGINEXPIRED);
        ERROR_CODE_MAP.put("logindisabled", R.string.ACCOUNT_CODE_LOGINDISABLED);
        ERROR_CODE_MAP.put("failedhassubscription", R.string.ACCOUNT_CODE_FAILEDHASSUBSCRIPTION);
        ERROR_CODE_MAP.put("noaccess", R.string.ACCOUNT_CODE_NOACCESS);
        ERROR_CODE_MAP.put("unknow", R.string.ACCOUNT_CODE_UNHANDLER);
        ERROR_CODE_MAP.put("passwordsent", R.string.FORGETPASSWORD_CODE_SUCCEEDED);
        // Keys from here down are mixed-case codes. They are distinct from the lower-case ones
        // above even where the meaning overlaps, such as NoSubscription and loginnosubscription.
        ERROR_CODE_MAP.put("NoSubscription", R.string.ACCOUNT_ROGERS_CODE_NO_SUBSCRIPTION);
        ERROR_CODE_MAP.put("UserLocked", R.string.ACCOUNT_ROGERS_CODE_USERLOCKED);
        ERROR_CODE_MAP.put("InvalidUserNameOrPassword", R.string.ACCOUNT_ROGERS_CODE_INVALIDUSERNAMEORPASSWORD);
        ERROR_CODE_MAP.put("VerificationEmailNotVerified", R.string.ACCOUNT_ROGERS_CODE_VERIFICATIONEMAILNOTVERIFIED);
        ERROR_CODE_MAP.put("UserAccountDisableByAdmin", R.string.ACCOUNT_ROGERS_CODE_USERACCOUNTDISABLEBYADMIN);
        ERROR_CODE_MAP.put("TermsAndConditionsInvalid", R.string.ACCOUNT_ROGERS_CODE_TERMSANDCONDITIONSINVALID);
        ERROR_CODE_MAP.put("ChangePasswordUponLoginRequired", R.string.ACCOUNT_ROGERS_CODE_CHANGEPASSWORDUPONLOGINREQUIRED);
        ERROR_CODE_MAP.put("rogersUnknow", R.string.ACCOUNT_ROGERS_CODE_DEFAULT);
        // Shares its message resource with passwordsent, so both codes show the same text.
        ERROR_CODE_MAP.put("logout", R.string.FORGETPASSWORD_CODE_SUCCEEDED);

    }

}
