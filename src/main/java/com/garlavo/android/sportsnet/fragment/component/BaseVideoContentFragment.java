/*
 * Base video fragment that receives update requests from sport content fragments by acting as
 * their listener.
 */
package com.garlavo.android.sportsnet.fragment.component;

import com.garlavo.android.sportsnet.fragment.SportsNetBaseFragment;

public abstract class BaseVideoContentFragment extends SportsNetBaseFragment
        implements BaseSportContentFragment.OnUpdateContentListener
{

}
