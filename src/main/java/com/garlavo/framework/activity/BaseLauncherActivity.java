package com.garlavo.framework.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garlavo.framework.application.BaseApplication;
import com.garlavo.framework.application.BaseCustomData;

import java.util.HashMap;

/**
 * The launcher's base. Unlike BaseActivity it restores nothing: it starts the application's launch
 * stages, which the subclass then moves on through the notify methods.
 */
public abstract class BaseLauncherActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onBeforeCreated();
        getBaseApplication().notifyApplicationLaunched();
        onCreate();
    }

    void onBeforeCreated() {
    }

    protected abstract void onCreate();

    public final BaseApplication getBaseApplication() {
        return (BaseApplication) getApplication();
    }

    protected void notifyServerConfigLoaded(HashMap<String, String> params) {
        getBaseApplication().notifyServerConfigLoaded(params);
    }

    protected void notifyCustomDataCreated(BaseCustomData data) {
        getBaseApplication().notifyCustomDataCreated(data);
    }

    protected void notifyInitialized() {
        getBaseApplication().notifyInitialized();
    }
}
