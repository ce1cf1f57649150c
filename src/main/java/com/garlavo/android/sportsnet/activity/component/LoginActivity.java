/*
 * Login screen with an email sign-in form, an online-id sign-in form and a forgot-password form
 * that replaces both sign-in forms while it is shown. onClick passes button taps to the request
 * methods. Those methods validate fields with the check helpers, save the typed user name or id to
 * private SharedPreferences, and start one of three PrograssDialogTask subclasses. Each task calls
 * SportsNetAccountService in doInBackground. After a successful sign-in, the task broadcasts
 * ACTION_ACCOUNT_STATE_CHANGED with ISLOGIN true and finishes. Otherwise it shows a message looked
 * up from the result code in AccountUtil.ERROR_CODE_MAP. The saved user name and id are loaded
 * back into the fields in initComponent, so onCreate must open the preferences before calling it.
 */
package com.garlavo.android.sportsnet.activity.component;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garlavo.android.account.common.exception.GarlavoAccountException;
import com.garlavo.android.account.projects.bean.ForgotPasswordResult;
import com.garlavo.android.account.projects.bean.LoginResult;
import com.garlavo.android.sportsnet.K;
import com.garlavo.android.sportsnet.K.LOGIN;
import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.activity.SportsNetBaseActivity;
import com.garlavo.android.sportsnet.bean.account.RogersLoginResult;
import com.garlavo.android.sportsnet.component.CheckGamesService;
import com.garlavo.android.sportsnet.component.SportsNetAccountService;
import com.garlavo.android.sportsnet.util.AccountUtil;
import com.garlavo.android.sportsnet.util.DialogUtil;
import com.garlavo.common.application.extra.Extras;
import com.garlavo.common.component.task.TaskError;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.common.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends SportsNetBaseActivity implements View.OnClickListener {

    /**
     * Email sign-in form; hidden while the forgot-password form is shown and restored by
     * hideForgotPasswordContainer.
     */
    private View mSportsNetContainer;

    /**
     * May be missing from the layout, so every use of it checks for null.
     */
    private View mAccountContainer;

    private View mRogersContainer;

    /**
     * Visible only in forgot-password mode; onClick and hideForgotPasswordContainer toggle it
     * opposite to the sign-in forms.
     */
    private View mForgotPwdContainer;

    /**
     * Disabled once a reset request gets a mapped result code. It is enabled again when the form
     * is reopened or the code is unknown.
     */
    private View mForgotPwdSubmit;

    private EditText mEmalAddress;

    private EditText mSportsnetPwd;

    private EditText mRogersId;

    private EditText mRogersPwd;

    /**
     * Email field of the forgot-password form, separate from the sign-in email field.
     */
    private EditText mForgotPwdEmail;

    /**
     * Optional in the layout; null when page_login_title is absent.
     */
    private TextView mTitle;

    private SportsNetAccountService mAccountService;

    /**
     * Private preferences file named by LOGIN.USERNAME_TABLE, holding the last submitted email
     * under USERNAME and the last online id under USERID.
     */
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_login);
        mAccountService = SportsNetAccountService.getInstance();
        // Must be assigned before initComponent, which reads the saved user name and id from it.
        mSharedPreferences = getSharedPreferences(Extras.key(LOGIN.USERNAME_TABLE),
                Context.MODE_PRIVATE);
        initComponent();
    }

    @Override
    public void onClick(View view) {
        // Set for submit and form-switch buttons so the soft keyboard is hidden after handling;
        // cancel and close leave the keyboard as is.
        boolean isHidKey = false;
        switch (view.getId()) {
            case R.id.page_login_sportsnet_signin:
                requestSportsnetLogin();
                isHidKey = true;
                break;
            case R.id.page_login_sportsnet_forgot:
                // Enters forgot-password mode. Submit is enabled again here because an earlier
                // reset result may have disabled it.
                mRogersContainer.setVisibility(View.GONE);
                mSportsNetContainer.setVisibility(View.GONE);
                if (mAccountContainer != null) {
                    mAccountContainer.setVisibility(View.GONE);
                }

                mForgotPwdContainer.setVisibility(View.VISIBLE);
                mForgotPwdSubmit.setEnabled(true);
                if (mTitle != null) {
                    mTitle.setText(R.string.LOGIN_FORGOT_PASSWORD_TITLE);
                }
                isHidKey = true;
                break;
            case R.id.page_login_rogers_signin:
                requestRogersLogin();
                isHidKey = true;
                break;
            case R.id.page_login_forgot_pwd_submit:
                requestResetPasword();
                isHidKey = true;
                break;
            case R.id.page_login_forgot_pwd_cancel:
                hideForgotPasswordContainer();
                break;
            case R.id.page_login_close:
                // Closes the screen without saving anything or starting a task.
                finish();
                break;
        }
        if (isHidKey) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // With no focused view there is no window token to hide the keyboard from, so the call
            // is skipped.
            if (imm != null && getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * Wires click listeners and caches views. The close button is optional in the layout, so its
     * listener is only set when it exists.
     */
    private void initComponent() {
        findViewById(R.id.page_login_sportsnet_signin).setOnClickListener(this);
        findViewById(R.id.page_login_sportsnet_forgot).setOnClickListener(this);
        findViewById(R.id.page_login_rogers_signin).setOnClickListener(this);
        findViewById(R.id.page_login_forgot_pwd_cancel).setOnClickListener(this);
        mForgotPwdSubmit = findViewById(R.id.page_login_forgot_pwd_submit);
        mForgotPwdSubmit.setOnClickListener(this);
        View closeView = findViewById(R.id.page_login_close);
        if (closeView != null) {
            closeView.setOnClickListener(this);
        }

        mTitle = (TextView) findViewById(R.id.page_login_title);
        mEmalAddress = (EditText) findViewById(R.id.page_login_sportsnet_email);
        // Prefills the last email saved by requestSportsnetLogin, or an empty field if none was
        // saved.
        mEmalAddress.setText(mSharedPreferences.getString(Extras.key(LOGIN.USERNAME), ""));
        mSportsnetPwd = (EditText) findViewById(R.id.page_login_sportsnet_password);
        mRogersId = (EditText) findViewById(R.id.page_login_rogers_id);
        mRogersId.setText(mSharedPreferences.getString(Extras.key(LOGIN.USERID), ""));
        mRogersPwd = (EditText) findViewById(R.id.page_login_rogers_password);
        mRogersContainer = findViewById(R.id.page_login_rogers_container);
        mForgotPwdContainer = findViewById(R.id.page_login_forgot_pwd_container);
        mSportsNetContainer = findViewById(R.id.page_login_sportsnet_container);
        mAccountContainer = findViewById(R.id.page_login_account_container);
        mForgotPwdEmail = (EditText) findViewById(R.id.page_login_forgot_pwd_email);
    }

    private void requestSportsnetLogin() {
        // Validation stops at the first field that fails; that field gets an error and focus, and
        // no task starts.
        String email = checkEmail(mEmalAddress);
        if (!StringUtil.isBlankSpace(email)) {
            String password = checkPassword(mSportsnetPwd);
            if (!StringUtil.isBlankSpace(password)) {

                // The email is saved before the task runs, so it is kept for next time even if
                // sign-in fails; apply writes asynchronously.
                mSharedPreferences.edit()
                        .putString(Extras.key(LOGIN.USERNAME),
                                mEmalAddress.getText().toString().trim()).apply();

                // The password is passed only to the task and is never written to preferences.
                new SportsNetLoginTask(email, password).execute();
            }
        }
    }

    private void requestRogersLogin() {
        String rogersId = checkRogersId(mRogersId);
        if (!StringUtil.isBlankSpace(rogersId)) {
            String password = checkPassword(mRogersPwd);
            if (!StringUtil.isBlankSpace(password)) {

                // Saves the trimmed online id before the task starts, mirroring the email path.
                mSharedPreferences.edit()
                        .putString(Extras.key(LOGIN.USERID), mRogersId.getText().toString().trim()).apply();

                new RogersLoginTask(rogersId, password).execute();
            }
        }
    }

    private void requestResetPasword() {
        // Only an email is required here; no password is checked.
        String email = checkEmail(mForgotPwdEmail);
        if (!StringUtil.isBlankSpace(email)) {
            new SportsNetForgotPwdTask(email).execute();
        }
    }

    private String checkEmail(TextView view) {
        view.setError(null);
        String txt = view.getText().toString().trim();
        if (txt == null || txt.equals("")) {
            view.setError(getString(R.string.LOGIN_REQUIRE_EMAIL));
            view.requestFocus();
            txt = null;
        } else {
            if (!isValidEmail(txt) || txt.contains(" ")) {
                view.setError(getString(R.string.LOGIN_INVALID_EMAIL));
                view.requestFocus();
                txt = null;
            }
        }
        return txt;
    }

    /**
     * Same contract as checkEmail, but it only rejects empty input or inner spaces; no format
     * pattern is applied to the id.
     */
    private String checkRogersId(TextView view) {
        view.setError(null);
        String txt = view.getText().toString().trim();
        if (txt == null || txt.equals("")) {
            view.setError(getString(R.string.LOGIN_REQUIRE_ONLINE_ID));
            view.requestFocus();
            txt = null;
        } else {
            if (txt.contains(" ")) {
                view.setError(getString(R.string.LOGIN_INVALID_EMAIL));
                view.requestFocus();
                txt = null;
            }
        }
        return txt;
    }

    /**
     * After trimming, the password needs at least six characters and no spaces. So "abc12" fails
     * on length and "abc123" passes. " abc12 " also fails, because the outer spaces are dropped
     * before counting.
     */
    private String checkPassword(TextView view) {
        view.setError(null);
        String txt = view.getText().toString().trim();
        if (txt == null || txt.equals("")) {
            view.setError(getString(R.string.LOGIN_REQUIRE_PASSWORD));
            view.requestFocus();
            txt = null;
        } else {
            if (txt.length() < 6 || txt.contains(" ")) {
                view.setError(getString(R.string.LOGIN_INVALID_PASSWORD));
                view.requestFocus();
                txt = null;
            }
        }
        return txt;
    }

    private boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
        Matcher isValidEmail = pattern.matcher(email);
        return isValidEmail.matches();
    }

    /**
     * Reverses the forgot-password switch in onClick by restoring both forms and the login title.
     * Called from cancel and from the dialog shown for a mapped reset code.
     */
    private void hideForgotPasswordContainer() {
        mRogersContainer.setVisibility(View.VISIBLE);
        mSportsNetContainer.setVisibility(View.VISIBLE);
        if (mAccountContainer != null) {
            mAccountContainer.setVisibility(View.VISIBLE);
        }
        mForgotPwdContainer.setVisibility(View.GONE);
        if (mTitle != null) {
            mTitle.setText(R.string.LOGIN_TITLE);
        }
    }

    /**
     * Signs in with an online id; success depends only on the returned code matching
     * CODE_ROGERS_ACCOUNT_LOGIN_SUCCESS.
     */
    private class RogersLoginTask extends PrograssDialogTask<RogersLoginResult> {

        private String mOnlineId;

        private String mPassword;

        public RogersLoginTask(String onlineId, String password) {
            super();
            mOnlineId = onlineId;
            mPassword = password;
            // mDialog already exists because super() built it, so its text can be set here.
            mDialog.setTitle(R.string.COMP_MAIN_TITLE_SETTINGS_SIGNIN);
            mDialog.setMessage(getString(R.string.LOGINING_DIALOG_ROGERS_MESSAGE));
        }

        @Override
        protected RogersLoginResult doInBackground()
                throws NotFoundException, ConnectionException, ParserException {
            return mAccountService.rogersLogin(LoginActivity.this, mOnlineId, mPassword);
        }

        @Override
        protected void onError(TaskError error, boolean deliver) {
            super.onError(error, deliver);
            // Any error other than a connection error gets the generic default message.
            Integer message = R.string.ACCOUNT_ROGERS_CODE_DEFAULT;
            if (error == TaskError.CONNECTION_ERROR) {
                message = R.string.VIDEO_ERR_NETWORK;
            }
            DialogUtil.showAlert(LoginActivity.this, message);
        }

        @Override
        protected void onPostExecute(RogersLoginResult result, boolean deliver) {
            super.onPostExecute(result, deliver);
            String code = result.getCode();
            if (AccountUtil.CODE_ROGERS_ACCOUNT_LOGIN_SUCCESS.equals(code)) {
                // Announces the sign-in with ISLOGIN set to true before the screen closes.
                Intent intent = new Intent(Extras.key(K.BROADCAST.ACTION_ACCOUNT_STATE_CHANGED));
                Bundle bundle = new Bundle();
                bundle.putBoolean(Extras.key(LOGIN.ISLOGIN), true);
                intent.putExtras(bundle);
                sendBroadcast(intent);
                Toast.makeText(LoginActivity.this, R.string.ACCOUNT_CODE_LOGINSUCCESS, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // A code missing from the map falls back to the entry for CODE_ROGERS_UNKNOW.
                Integer codeMessage = AccountUtil.ERROR_CODE_MAP.get(code);
                if (codeMessage == null) {
                    codeMessage = AccountUtil.ERROR_CODE_MAP.get(AccountUtil.CODE_ROGERS_UNKNOW);
                }
                DialogUtil.showAlert(LoginActivity.this, codeMessage);
            }
        }

    }

    /**
     * Requests a password reset for one email. Any code found in ERROR_CODE_MAP counts as a final
     * answer: submit is disabled, and confirming the dialog returns to the sign-in forms.
     */
    private class SportsNetForgotPwdTask extends PrograssDialogTask<ForgotPasswordResult> {

        private String mEmail;

        public SportsNetForgotPwdTask(String email) {
            super();
            mEmail = email;
            mDialog.setTitle(R.string.LOGIN_SUBMIT);
            mDialog.setMessage(getString(R.string.LOGIN_FORGOT_PASSWORD_DIALOG_MSG));
        }

        @Override
        protected ForgotPasswordResult doInBackground()
                throws NotFoundException, ConnectionException, ParserException {
            ForgotPasswordResult result = null;
            // A GarlavoAccountException is only logged, leaving the result null.
            try {
                result = mAccountService.forgotPassword(mEmail);
            } catch (GarlavoAccountException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onError(TaskError error, boolean deliver) {
            super.onError(error, deliver);
            // Errors other than connection errors show the generic reset failure.
            Integer message = R.string.LOGIN_FORGOT_PASSWORD_FAILED;
            if (error == TaskError.CONNECTION_ERROR) {
                message = R.string.VIDEO_ERR_NETWORK;
            }
            DialogUtil.showAlert(LoginActivity.this, message);
        }

        @Override
        protected void onPostExecute(ForgotPasswordResult result, boolean deliver) {
            super.onPostExecute(result, deliver);
            String code = result.getCode();
            Integer codeMessage = AccountUtil.ERROR_CODE_MAP.get(code);
            if (codeMessage != null) {
                DialogUtil.showMessage(LoginActivity.this,
                        codeMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                hideForgotPasswordContainer();
                            }
                        });
                if (mForgotPwdSubmit != null) {
                    mForgotPwdSubmit.setEnabled(false);
                }
            } else {
                // An unmapped code keeps the form open with submit enabled so the user can try
                // again.
                DialogUtil.showMessage(LoginActivity.this, R.string.LOGIN_FORGOT_PASSWORD_FAILED);
                if (mForgotPwdSubmit != null) {
                    mForgotPwdSubmit.setEnabled(true);
                }
            }
        }

    }

    /**
     * Signs in by email and keeps the session only for an account that has a subscription.
     */
    private class SportsNetLoginTask extends PrograssDialogTask<LoginResult> {

        private String mEmail;

        private String mPassword;

        public SportsNetLoginTask(String email, String password) {
            super();
            mEmail = email;
            mPassword = password;
            mDialog.setTitle(R.string.COMP_MAIN_TITLE_SETTINGS_SIGNIN);
            mDialog.setMessage(getString(R.string.LOGINING_DIALOG_MESSAGE));
        }

        @Override
        protected LoginResult doInBackground()
                throws NotFoundException, ConnectionException, ParserException {
            LoginResult loginResult = null;
            try {
                loginResult = mAccountService.login(LoginActivity.this, mEmail, mPassword);
                // Logs out an account that signed in without a subscription. onPostExecute
                // therefore judges success by the service's login state, not by the result code.
                if (loginResult != null && !loginResult.isHasSubscription()) {
                    mAccountService.logout(LoginActivity.this);
                }
            } catch (GarlavoAccountException e) {
                // Account failures become a null result instead of reaching onError.
                loginResult = null;
            }
            return loginResult;
        }

        @Override
        protected void onError(TaskError error, boolean deliver) {
            super.onError(error, deliver);
            Integer message = R.string.ACCOUNT_CODE_LOGINFAILED_SIGIN;
            if (error == TaskError.CONNECTION_ERROR) {
                message = R.string.VIDEO_ERR_NETWORK;
            }
            DialogUtil.showAlert(LoginActivity.this, message);
        }

        @Override
        protected void onPostExecute(LoginResult result, boolean deliver) {
            super.onPostExecute(result, deliver);
            String code = result.getCode();
            // Reads the session state after doInBackground, so a sign-in undone by the
            // subscription logout is handled as a failure.
            if (mAccountService.isAccountLogin()) {
                Intent intent = new Intent(Extras.key(K.BROADCAST.ACTION_ACCOUNT_STATE_CHANGED));
                Bundle bundle = new Bundle();
                bundle.putBoolean(Extras.key(LOGIN.ISLOGIN), true);
                intent.putExtras(bundle);
                sendBroadcast(intent);
                Toast.makeText(LoginActivity.this, R.string.ACCOUNT_CODE_LOGINSUCCESS, Toast.LENGTH_LONG).show();
                // In this file only the email sign-in starts game checking; the online-id path
                // does not.
                CheckGamesService sessionService = CheckGamesService.getInstance();
                sessionService.startCheck();
                finish();
            } else {
                // A code missing from the map falls back to the entry for CODE_UNKNOW.
                Integer message = AccountUtil.ERROR_CODE_MAP.get(code);
                if (message == null) {
                    message = AccountUtil.ERROR_CODE_MAP.get(AccountUtil.CODE_UNKNOW);
                }
                DialogUtil.showMessage(LoginActivity.this, message);
            }
        }

    }

}
