/*
 * Splash screen that stays visible for at least a set time, then opens the home screen and
 * finishes. Start time, device id and two handlers are set up before creation; when initialization
 * is reported, the remaining splash time decides whether home opens at once or after a delay.
 * Subclasses post messages to either the UI handler or a background LooperThread, and both deliver
 * to one handleMessage with a flag saying which.
 */
package com.garlavo.framework.activity;

import android.os.Handler;
import android.os.Message;

import com.garlavo.common.component.LooperThread;
import com.garlavo.common.util.DeviceUtil;

public abstract class SNBaseSplashActivity extends BaseLauncherActivity {

    public static final long DEFAULT_SPLASH_TIME = 1000;
    public static final long MIN_REST_TIME = 10;
    private long mStartTime;
    private Handler mHandler;
    private LooperThread mLooperThread;
    private String mDeviceId;

    @Override
    void onBeforeCreated() {
        mStartTime = System.currentTimeMillis();

        mDeviceId = DeviceUtil.getDeviceId(this);

        // One callback serves both handlers, so the flag passed to handleMessage comes from
        // comparing the message's target with mHandler.
        final HandlerCallback callback = new HandlerCallback();
        mHandler = new Handler(callback);
        mLooperThread = new LooperThread(callback);
    }

    @Override
    protected void onDestroy() {
        mLooperThread.quit();
        // Drops the delayed home-screen task, so backing out of the splash opens nothing.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void notifyInitialized() {
        super.notifyInitialized();

        // Remaining time is splash time minus elapsed time; e.g. 1000 minus 400 elapsed gives 600,
        // so home opens after 600 ms, while 995 elapsed gives 5, at or below MIN_REST_TIME, and
        // home opens at once.
        final long rest = getSplashTime() - (System.currentTimeMillis() - mStartTime);
        if (rest <= MIN_REST_TIME) {
            openHomeActivity();
            finish();
        } else {
            // start delay task, open home activity and finish sp activity, in delay time.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openHomeActivity();
                    finish();
                }
            }, rest);
        }
    }

    protected long getSplashTime() {
        return DEFAULT_SPLASH_TIME;
    }

    protected void sendMessage(int what, Object obj, boolean ui) {
        final Handler handler = getHandler(ui);
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    protected void sendMessage(Message msg, boolean ui) {
        getHandler(ui).sendMessage(msg);
    }

    protected void sendEmptyMessage(int what, boolean ui) {
        getHandler(ui).sendEmptyMessage(what);
    }

    private Handler getHandler(boolean ui) {
        return (ui ? mHandler : mLooperThread.getHandler());
    }

    protected abstract void openHomeActivity();

    protected abstract void handleMessage(Message msg, boolean ui);

    /**
     * The device id the server config matches (Settings.Secure.ANDROID_ID), read at start.
     */
    public final String getAndroidId() {
        return mDeviceId;
    }

    private class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            SNBaseSplashActivity.this.handleMessage(msg, msg.getTarget() == mHandler);
            // Returning true marks the message as handled, so the Handler does not also call its
            // own handleMessage.
            return true;
        }
    }
}
