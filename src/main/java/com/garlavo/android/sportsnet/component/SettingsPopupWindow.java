/*
 * Drop-down settings popup anchored under a view, offering sign-in or sign-out, links whose URLs
 * come from ConfigManager keys, a version line and a score-display switch. initSettings() must run
 * first, because it inflates the content, keeps the account label in mAccountView and registers
 * this class as the click and checked-change listener. A click either starts LoginActivity, runs
 * LogOutTask or opens a link, and the popup is then dismissed. The switch and a finished logout
 * report their changes through broadcasts on the activity. show(), update() and
 * onAccountStateChanged() refresh the label from the shared SportsNetAccountService singleton.
 */
package com.garlavo.android.sportsnet.component;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garlavo.android.account.common.exception.GarlavoAccountException;
import com.garlavo.android.account.projects.bean.LogoutResult;
import com.garlavo.android.sportsnet.K;
import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.activity.component.LoginActivity;
import com.garlavo.android.sportsnet.util.DeviceUtil;
import com.garlavo.android.sportsnet.util.DialogUtil;
import com.garlavo.android.sportsnet.util.SettingsUtil;
import com.garlavo.android.sportsnet.widget.Switch;
import com.garlavo.common.application.extra.Extras;
import com.garlavo.common.component.task.Task;
import com.garlavo.common.component.task.TaskError;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.framework.activity.BaseActivity;
import com.garlavo.framework.application.config.ConfigManager;

public class SettingsPopupWindow extends PopupWindow implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private BaseActivity mActivity;
    private SportsNetAccountService mAccount;
    /**
     * Sign-in or sign-out item; stays null until initSettings() runs, so show() and
     * onAccountStateChanged() depend on that call having been made.
     */
    private TextView mAccountView;
    /**
     * Set by show() and read by update(); while null, update() does nothing.
     */
    private View mAnchorView;

    public SettingsPopupWindow(BaseActivity activity) {
        super(activity);
        mActivity = activity;
        // Shared singleton, so login state changed through the same instance elsewhere is seen
        // here.
        mAccount = SportsNetAccountService.getInstance();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The same item signs in or out: when neither login path is active it opens
            // LoginActivity, otherwise LogOutTask runs in the background.
            case R.id.comp_main_title_settings_signin: {
                if (!mAccount.isAccountLogin()) {
                    mActivity.startActivity(new Intent(mActivity, LoginActivity.class));
                } else {
                    new LogOutTask().execute();
                }
            }
            break;
            case R.id.comp_main_title_settings_faqs:
                openLink("faqURL");
                break;
            case R.id.comp_main_title_settings_privacy_policy:
                openLink("privacyURL");
                break;
            case R.id.comp_main_title_settings_team_of_use:
                openLink("tosURL");
                break;
            case R.id.comp_main_title_settings_garlavo_logo:
                openLink("garlavoLink");
                break;
        }
        // openLink() has already dismissed for the link items, so this check stops dismiss()
        // running on a closed popup; the sign-in item is dismissed here.
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Intent intent;
        switch (buttonView.getId()) {
            // Only the score switch is handled, and the choice is saved before
            // ACTION_SCORE_CHANGED is sent, so anything reading SettingsUtil on receipt sees the
            // new value.
            case R.id.main_title_bar_score_switch:
                SettingsUtil.setDisplayScores(mActivity, isChecked);
                intent = new Intent(Extras.key(K.BROADCAST.ACTION_SCORE_CHANGED));
                mActivity.sendBroadcast(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes the label after a login change; for example, an account with given name Alex
     * formats SIGNOUT with "Alex - ", while the isRogersLogin() path passes an empty string.
     */
    public void onAccountStateChanged() {
        if (mAccount != null && mAccount.isAccountLogin()) {
            String userName = "";
            if (!mAccount.isRogersLogin()) {
                userName = mAccount.getLoginResult().getGivenName() + " - ";
            }
            mAccountView.setText(mActivity.getString(R.string.COMP_MAIN_TITLE_SETTINGS_SIGNOUT, userName));
        } else {
            mAccountView.setText(mActivity.getString(R.string.COMP_MAIN_TITLE_SETTINGS_SIGNIN));
        }
    }

    /**
     * Sets the same label as onAccountStateChanged(), then anchors below anchorView using offsets
     * from dimension resources. The anchor is kept so update() can reopen at the same spot.
     */
    public void show(View anchorView) {
        if (mAccount != null && mAccount.isAccountLogin()) {
            String userName = "";
            if (!mAccount.isRogersLogin()) {
                userName = mAccount.getLoginResult().getGivenName() + " - ";
            }
            mAccountView.setText(mActivity.getString(R.string.COMP_MAIN_TITLE_SETTINGS_SIGNOUT, userName));
        } else {
            mAccountView.setText(mActivity.getString(R.string.COMP_MAIN_TITLE_SETTINGS_SIGNIN));
        }
        mAnchorView = anchorView;
        showAsDropDown(anchorView, pixel(R.dimen.comp_settings_popup_window_xoff),
                pixel(R.dimen.comp_settings_popup_window_yoff));
    }

    /**
     * Reopens instead of resizing in place: dismissing and showing again also refreshes the
     * account label; a hidden popup, or one never shown, is left untouched.
     */
    @Override
    public void update() {
        if (mAnchorView != null && isShowing()) {
            dismiss();
            show(mAnchorView);
        }
    }

    public void initSettings() {
        // Inflated with a null parent, so the root's layout params are ignored and the popup size
        // comes from setWidth and setHeight below.
        LinearLayout contentView = (LinearLayout) mActivity.getLayoutInflater().inflate(
                R.layout.comp_main_title_settings_popup, null, false);
        mAccountView = (TextView) contentView.findViewById(R.id.comp_main_title_settings_signin);
        mAccountView.setOnClickListener(this);
        contentView.findViewById(R.id.comp_main_title_settings_faqs).setOnClickListener(this);
        contentView.findViewById(R.id.comp_main_title_settings_privacy_policy).setOnClickListener(this);
        contentView.findViewById(R.id.comp_main_title_settings_team_of_use).setOnClickListener(this);
        contentView.findViewById(R.id.comp_main_title_settings_garlavo_logo).setOnClickListener(this);

        TextView versionView = (TextView) contentView.findViewById(R.id.comp_main_title_settings_version);
        // The version string resource is formatted with the app version name and the device id.
        String version = mActivity.getString(R.string.COMP_MAIN_TITLE_SETTINGS_VERSION,
                DeviceUtil.getAppVersionName(mActivity), DeviceUtil.getDeviceId(mActivity));
        versionView.setText(version);

        setWidth(pixel(R.dimen.comp_settings_popup_window_width));
        setHeight(pixel(R.dimen.comp_settings_popup_window_height));
        setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.comp_set_popup_window_bg));
        // The background drawable is set before these flags because PopupWindow needs one to close
        // on touches outside the window.
        setOutsideTouchable(true);
        setFocusable(true);
        setContentView(contentView);

        // The switch is looked up in the activity's layout first and only then in the popup
        // content, so whichever copy is found gets styled and listened to.
        Switch scoreSwitch = (Switch) mActivity.findViewById(R.id.main_title_bar_score_switch);
        if (scoreSwitch == null) {
            scoreSwitch = (Switch) contentView.findViewById(R.id.main_title_bar_score_switch);
        }
        initScoreSwith(scoreSwitch);
    }

    private int pixel(int id) {
        return mActivity.getResources().getDimensionPixelSize(id);
    }

    /**
     * Looks up the URL by config key and opens it with ACTION_VIEW; any exception from the lookup,
     * the parse or a missing handler is caught, so the popup is dismissed either way.
     */
    private void openLink(String key) {
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigManager.getValue(key))));
        } catch (Exception e) {
        }
        dismiss();
    }

    /**
     * The checked state is restored from the saved setting before the listener is attached, so
     * this initial setChecked() does not save again or send a broadcast.
     */
    private void initScoreSwith(Switch scoreSwitch) {
        Resources resources = mActivity.getResources();
        scoreSwitch.setTextOn(resources.getString(R.string.COMMON_SWITCH_ON));
        scoreSwitch.setTextOff(resources.getString(R.string.COMMON_SWITCH_OFF));
        scoreSwitch.setThumbDrawable(resources.getDrawable(R.drawable.comp_main_title_bar_switch_thumb));
        scoreSwitch.setTrackColor(resources.getColor(R.color.comp_main_title_score_switch_track));
        scoreSwitch.setSwitchTextColor(resources.getColor(R.color.comp_main_title_score_switch_text));

        scoreSwitch.setSwitchPadding(
                pixel(resources, R.dimen.comp_main_title_score_switch_padding));
        scoreSwitch.setSwitchPixelTextSize(
                pixel(resources, R.dimen.comp_main_title_score_switch_text_size));
        scoreSwitch.setSwitchMaxWidth(
                pixel(resources, R.dimen.comp_main_title_score_switch_max_width));
        scoreSwitch.setSwitchMinHeight(
                pixel(resources, R.dimen.comp_main_title_score_switch_min_height));
        scoreSwitch.setThumbMinWidth(
                pixel(resources, R.dimen.comp_main_title_score_switch_thumb_min_width));

        scoreSwitch.setChecked(SettingsUtil.isDisplayScores(mActivity));

        scoreSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Static overload that takes Resources explicitly; gives the same result as pixel(int).
     */
    private static int pixel(Resources resources, int id) {
        return resources.getDimensionPixelSize(id);
    }

    /**
     * Signs out in the background behind a progress dialog, which both onError and onPostExecute
     * dismiss.
     */
    private class LogOutTask extends Task<LogoutResult> {

        private ProgressDialog mDialog;

        public LogOutTask() {
            super(mActivity.getTaskContext());
        }

        @Override
        protected boolean onPreExecute(boolean refresh) {
            mDialog = ProgressDialog.show(mActivity, mActivity
                    .getString(R.string.COMP_MAIN_TITLE_SETTINGS_SIGNOUT_TITLE), mActivity
                    .getString(R.string.LOGOUT_DIALOG_MESSAGE));
            return true;
        }

        /**
         * On the isRogersLogin() path, a successful rogersLogout() returns an empty LogoutResult
         * at once. If that logout reports false, or on the other login path, logout(mActivity)
         * runs instead. A GarlavoAccountException is printed and yields null.
         */
        @Override
        protected LogoutResult doInBackground() throws NotFoundException, ConnectionException,
                ParserException {
            LogoutResult result = null;
            try {
                if (mAccount.isRogersLogin()) {
                    boolean isRogersLogout = mAccount.rogersLogout();
                    if (isRogersLogout) {
                        return new LogoutResult();
                    }
                }
                result = mAccount.logout(mActivity);
            } catch (GarlavoAccountException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onError(TaskError error, boolean refresh) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // Shows a failure alert; nothing here changes the account state.
            DialogUtil.showAlert(mActivity, R.string.ACCOUNT_CODE_LOGOUTFAILED);
        }

        @Override
        protected void onPostExecute(LogoutResult result, boolean refresh) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // Success is judged by the account state rather than by the result, which may be null.
            // Only when the account is logged out are the toast shown and
            // ACTION_ACCOUNT_STATE_CHANGED broadcast with the login flag set to false.
            if (!mAccount.isAccountLogin()) {
                Toast.makeText(mActivity, R.string.ACCOUNT_CODE_LOGOUTSUCCESS, Toast.LENGTH_LONG)
                        .show();
                //send broadcast is account state changed.
                Intent intent = new Intent(Extras.key(
                        K.BROADCAST.ACTION_ACCOUNT_STATE_CHANGED));
                Bundle bundle = new Bundle();
                bundle.putBoolean(Extras.key(K.LOGIN.ISLOGIN), false);
                intent.putExtras(bundle);
                mActivity.sendBroadcast(intent);
            }
        }
    }
}
