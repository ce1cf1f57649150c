package com.garlavo.android.sportsnet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlavo.common.application.extra.Extras;
import com.garlavo.framework.K;
import com.garlavo.framework.application.config.Page;
import com.garlavo.framework.fragment.BaseFragment;

public abstract class SportsNetBaseFragment
        extends BaseFragment
{

    protected String mPageId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(getArguments() != null)
        {
            // The page comes from the fragment arguments. mPageId stays null when there are no
            // arguments or no page under that key.
            Page page = (Page) getArguments().get(Extras.key(K.PARAMS.PAGE));
            if(page != null)
            {
                mPageId = page.getId();
            }
        }
    }

    /**
     * Return the layout resource of fragment.
     * 
     * @return The layout resource.
     */
    protected abstract int getLayout();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayout(), container, false);
        onFinishCreateView(view, savedInstanceState);
        return view;
    }

    /**
     * When finish execute {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}, this method will be called. Please use this method
     * for view initialization instead of {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * 
     * @param view The created view or layout.
     * @param savedInstanceState The saved state passed to {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     */
    protected void onFinishCreateView(View view, Bundle savedInstanceState)
    {

    }

    /**
     * A null bundle triggers no callback. Missing flags read as false, so an empty bundle reports
     * logged out and not kicked out.
     */
    public void onAccountStateChanged(Bundle data) 
    {
        if(data != null)
        {
            boolean isLogin = data.getBoolean(Extras.key(com.garlavo.android.sportsnet.K.LOGIN.ISLOGIN));
            boolean isKickOut = data.getBoolean(Extras.key(com.garlavo.android.sportsnet.K.LOGIN.ISKICKOUT), false);
            onAccountStateChanged(isLogin, isKickOut);
        }
    }
    
    protected void onAccountStateChanged(boolean isLogin, boolean isKickOut)
    {
    }

    /**
     * Fragments are not full screen unless a subclass overrides this.
     */
    public boolean isFullScreen(){
        return false;
    }

    public void exitFullScreen(){

    }

}
