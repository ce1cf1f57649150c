/*
 * Base activity that locks the screen orientation on create, resumes the shared CheckGamesService
 * on every resume, and creates one LayoutInflater lazily. onAccountStateChanged is an empty hook
 * for subclasses. PrograssDialogTask extends BaseTask so that a ProgressDialog owned by this
 * activity is shown before the background work and dismissed on either error or result. Subclasses
 * that override those callbacks must call super, or the dialog stays on screen.
 */
package com.garlavo.android.sportsnet.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.garlavo.android.sportsnet.component.CheckGamesService;
import com.garlavo.android.sportsnet.util.DeviceUtil;
import com.garlavo.common.component.task.TaskError;
import com.garlavo.framework.activity.BaseActivity;

public class SportsNetBaseActivity extends BaseActivity {

    private LayoutInflater mLayoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtil.setRequestedOrientation(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so checking restarts after the app was paused,
        // not only on first launch.
        CheckGamesService.getInstance().resumeCheckIfStoped();
    }

    protected LayoutInflater getInflater() {
        // Built from this activity on the first call and reused by later calls.
        if (mLayoutInflater == null) {
            mLayoutInflater = LayoutInflater.from(this);
        }
        return mLayoutInflater;
    }

    public void onAccountStateChanged(Bundle extras) {
    }

    public abstract class PrograssDialogTask<Result> extends BaseTask<Result> {
        protected ProgressDialog mDialog;

        public PrograssDialogTask() {
            // The dialog is created in the constructor, so subclasses can set its title and
            // message right after calling super().
            mDialog = new ProgressDialog(SportsNetBaseActivity.this);
        }

        @Override
        protected boolean onPreExecute(boolean refresh) {
            if (mDialog != null) {
                mDialog.show();
            }
            return true;
        }

        @Override
        protected void onError(TaskError error, boolean refresh) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Result result, boolean refresh) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

    }
}
