package com.drasavia.hunjie.bean;

import android.support.v4.app.Fragment;

/** Base of the matchmaking list pages shown in MainActivity's pager. */
public abstract class BaseFragment extends Fragment {
}
