/*
 * Gives each support fragment a TaskContext and an ImageTaskContext and drives them from the
 * fragment lifecycle: both are created in onCreate, resumed and paused with the fragment, and
 * destroyed in onDestroy, while only the image context is also started and stopped. Subclasses
 * start work through the inner BaseTask or fetchPersistentImage, both tied to these contexts, and
 * isPaused exposes the flag kept alongside.
 */
package com.garlavo.framework.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.garlavo.common.component.task.Task;
import com.garlavo.common.component.task.TaskContext;
import com.garlavo.common.connection.image.ImageFetcher;
import com.garlavo.common.connection.image.ImageTask;
import com.garlavo.common.connection.image.ImageTaskContext;

/**
 * A support Fragment whose task contexts follow its lifecycle, as BaseActivity's follow the
 * activity's.
 */
public abstract class BaseFragment extends Fragment {

    private final TaskContext mTaskContext = new TaskContext();
    private final ImageTaskContext mImageTaskContext = new ImageTaskContext();
    /**
     * Starts false, so isPaused is false before the first onResume as well.
     */
    private boolean mPaused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On the way up the contexts change before super is called, and on the way down (onPause,
        // onStop, onDestroy) they also change before super, so they are active only inside the
        // span where the fragment itself is.
        mTaskContext.create();
        mImageTaskContext.create();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mImageTaskContext.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared after super.onResume and set at the very start of onPause.
        mPaused = false;
        mTaskContext.resume();
        mImageTaskContext.resume();
    }

    @Override
    public void onPause() {
        mPaused = true;
        mTaskContext.pause();
        mImageTaskContext.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mImageTaskContext.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mTaskContext.destroy();
        mImageTaskContext.destroy();
        super.onDestroy();
    }

    public boolean isPaused() {
        return mPaused;
    }

    public TaskContext getTaskContext() {
        return mTaskContext;
    }

    public ImageTaskContext getImageTaskContext() {
        return mImageTaskContext;
    }

    public void fetchPersistentImage(String uri, View view) {
        // The shared persistent fetcher runs the task, but the task belongs to this fragment's
        // image context.
        ImageFetcher.getPersistentFetcher().execute(ImageTask.obtain(mImageTaskContext, uri, view));
    }

    /**
     * Tasks made with the no-argument constructor are bound to this fragment's task context.
     */
    public abstract class BaseTask<Result> extends Task<Result> {

        public BaseTask() {
            // An inner, non-static class is used so the constructor can reach this fragment's
            // mTaskContext; a BaseTask can only be made through a fragment instance.
            super(mTaskContext);
        }
    }
}
