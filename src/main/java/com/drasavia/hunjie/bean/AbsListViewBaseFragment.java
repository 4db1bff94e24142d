/*
 * Abstract fragment base that keeps a pull list view reference, two pause flags that default to no
 * pause on scroll and pause on fling, and the state key names for those flags.
 */
package com.drasavia.hunjie.bean;

import com.drasavia.hunjie.View.RTPullListView;

public abstract class AbsListViewBaseFragment extends BaseFragment {

    protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
	protected RTPullListView searchListView;
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;
    @Override
    public void onResume() {
        super.onResume();
    }
}
