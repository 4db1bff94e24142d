package com.drasavia.aiwobac.ui.fragment;

import com.xunyuan.ui.fragment.ListTitleFragment;

/**
 * Declares no members; all behavior comes from ListTitleFragment.
 */
public class FriendCicleFragment extends ListTitleFragment
{
}
