/*
 * Shows a single fragment described by a Page parcelled into the launching intent's extras, and
 * finishes when the page or the fragment cannot be produced. The fragment class comes from the
 * "videoFragment" config value looked up with the page id. It is created by reflection with the
 * optional arguments bundle and replaces the container's contents. Application state goes through
 * BaseApplication: it is restored in onCreate and backed up in onSaveInstanceState. A receiver for
 * account-state broadcasts passes each broadcast's extras to the fragment until onDestroy
 * unregisters it.
 */
package com.garlavo.android.sportsnet.activity.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.garlavo.android.sportsnet.K;
import com.garlavo.android.sportsnet.R;
import com.garlavo.android.sportsnet.activity.SportsNetBaseActivity;
import com.garlavo.android.sportsnet.fragment.SportsNetBaseFragment;
import com.garlavo.common.application.extra.Extras;
import com.garlavo.common.util.ReflectHelper;
import com.garlavo.framework.application.BaseApplication;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.framework.application.config.Page;

public class SingleFragmentActivity extends SportsNetBaseActivity {
    /**
     * Created in onCreate and released in onDestroy.
     */
    private BroadcastReceiver mAccountChangeReceiver;

    /**
     * Null until initFragment succeeds; the receiver checks for that.
     */
    private SportsNetBaseFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_single);
        BaseApplication baseApplication = getBaseApplication();
        // Runs before the fragment is created, using the same bundle that onSaveInstanceState
        // fills through backup.
        baseApplication.restoreIfNeeded(savedInstanceState);

        // finish() does not leave onCreate, so the receiver below is still registered, and
        // onDestroy releases it.
        if (!initFragment(getIntent().getExtras())) {
            finish();
        }

        // Register receiver to listen to account change.
        mAccountChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                // fragment stays null when creation failed, so broadcasts are then ignored.
                if (fragment != null) {
                    fragment.onAccountStateChanged(bundle);
                }
            }
        };
        registerReceiver(mAccountChangeReceiver, new IntentFilter(Extras.key(K.BROADCAST.ACTION_ACCOUNT_STATE_CHANGED)));
    }

    @Override
    protected void onDestroy() {
        if (mAccountChangeReceiver != null) {
            unregisterReceiver(mAccountChangeReceiver);
            mAccountChangeReceiver = null;
        }
        super.onDestroy();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BaseApplication baseApplication = getBaseApplication();
        baseApplication.backup(outState);
    }

    /**
     * @param extras
     * @return true - fragment has been created and attached.<br/>
     * false - fragment could not be created; the caller finishes the activity.
     */
    private boolean initFragment(Bundle extras) {
        if (extras == null) {
            return false;
        }

        Page page = extras.getParcelable(Extras.key(K.SINGLE_FRAGMENT.PAGE));
        if (page == null) {
            return false;
        }

        // Restore the embedded fragment component.
        Bundle arguments = extras.getBundle(Extras.key(K.SINGLE_FRAGMENT.ARGUMENTS));
        try {
            // A failed lookup or creation, or a failed cast, is a RuntimeException, so each one
            // leads to a false return.
            fragment = (SportsNetBaseFragment) ReflectHelper.createFragment(ConfigManager.getValue("videoFragment", page.getId()), arguments);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out any fragment already in the container.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        // commit only schedules the transaction, so the fragment is attached after onCreate goes
        // on.
        fragmentTransaction.commit();
        return true;
    }
}
