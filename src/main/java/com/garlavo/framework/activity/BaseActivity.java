/*
 * Base activity that ties background tasks and image loading to its own lifecycle and restores
 * application-wide state when the activity is recreated. Each instance owns one TaskContext and
 * one ImageTaskContext, moved through create, start, resume, pause, stop and destroy in step with
 * the activity callbacks. Image tasks are obtained against the image context and handed to one of
 * three shared fetchers, themed, temporary or persistent, whose configurations BaseApplication
 * sets. Saved state goes through BaseApplication.backup on save and restoreIfNeeded on create.
 */
package com.garlavo.framework.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.garlavo.common.component.task.Task;
import com.garlavo.common.component.task.TaskContext;
import com.garlavo.common.connection.image.ImageFetcher;
import com.garlavo.common.connection.image.ImageTask;
import com.garlavo.common.connection.image.ImageTaskContext;
import com.garlavo.framework.application.BaseApplication;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Lives as long as the activity; tasks built through BaseTask's no-argument constructor are
     * bound to it.
     */
    private final TaskContext mTaskContext;
    private final ImageTaskContext mImageTaskContext;

    public BaseActivity() {
        mTaskContext = new TaskContext();
        mImageTaskContext = new ImageTaskContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final BaseApplication application = getBaseApplication();
        // Runs before super.onCreate, which recreates saved fragments, so application config and
        // custom data are back before any of them run; it may end the process if the app was never
        // initialized and there is no saved state.
        application.restoreIfNeeded(savedInstanceState);

        mTaskContext.create();
        mImageTaskContext.create();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final BaseApplication application = getBaseApplication();
        // Stores the server config and custom data alongside the activity's state, so
        // restoreIfNeeded can rebuild them if the process is killed.
        application.backup(outState);
    }

    public final BaseApplication getBaseApplication() {
        return (BaseApplication) getApplication();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mImageTaskContext.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTaskContext.resume();
        mImageTaskContext.resume();
    }

    @Override
    protected void onPause() {
        // Contexts are paused before super.onPause and destroyed before super.onDestroy, the
        // reverse of the create and resume order.
        mTaskContext.pause();
        mImageTaskContext.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mImageTaskContext.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mTaskContext.destroy();
        mImageTaskContext.destroy();
        super.onDestroy();
    }

    public TaskContext getTaskContext() {
        return mTaskContext;
    }

    public ImageTaskContext getImageTaskContext() {
        return mImageTaskContext;
    }

    public ImageTask obtainImageTask() {
        return ImageTask.obtain(mImageTaskContext);
    }

    public void fetchThemedImage(ImageTask task) {
        ImageFetcher.getThemedFetcher().execute(task);
    }

    /**
     * The convenience overloads build a task on this activity's image context; the longer variants
     * also hand a ProgressBar and a resource id to the task.
     */
    public void fetchThemedImage(String uri, View view) {
        fetchThemedImage(ImageTask.obtain(mImageTaskContext, uri, view));
    }

    public void fetchThemedImage(String uri, View view, ProgressBar progress, int resId) {
        fetchThemedImage(ImageTask.obtain(mImageTaskContext, uri, view, progress, resId));
    }

    public void fetchTemporaryImage(ImageTask task) {
        ImageFetcher.getTemporaryFetcher().execute(task);
    }

    public void fetchTemporaryImage(String uri, View view) {
        fetchTemporaryImage(ImageTask.obtain(mImageTaskContext, uri, view));
    }

    public void fetchTemporaryImage(String uri, View view, ProgressBar progress, int resId) {
        fetchTemporaryImage(ImageTask.obtain(mImageTaskContext, uri, view, progress, resId));
    }

    public void fetchPersistentImage(ImageTask task) {
        ImageFetcher.getPersistentFetcher().execute(task);
    }

    public void fetchPersistentImage(String uri, View view) {
        fetchPersistentImage(ImageTask.obtain(mImageTaskContext, uri, view));
    }

    public void fetchPersistentImage(String uri, View view, ProgressBar progress, int resId) {
        fetchPersistentImage(ImageTask.obtain(mImageTaskContext, uri, view, progress, resId));
    }

    /**
     * Inner rather than static, so the no-argument constructor can bind the task to the enclosing
     * activity's task context; the other constructor binds it to the context given.
     */
    public abstract class BaseTask<Result> extends Task<Result> {

        public BaseTask() {
            super(mTaskContext);
        }

        public BaseTask(TaskContext context) {
            super(context);
        }
    }
}
