/*
 * Shows a paging intro screen in portrait mode whose button opens MainPageActivity and remembers,
 * under "is_viewed", that the intro has been seen. On later launches it jumps to MainPageActivity
 * by itself after two seconds, unless the back key or a page change has set isCanceled first. The
 * button layout appears once the last page is reached.
 */
package com.drasavia.aiwobac.ui.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;

import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.ui.activity.MainPageActivity;
import com.xunyuan.ui.fragment.PhotoPagerTitleFragment;
import com.yusan.lib.tools.SharedPreferencesHelper;

public class StartPagerFragment extends PhotoPagerTitleFragment {
    /**
     * Set by the back key or by moving to a page that is not the last; once true, the delayed jump
     * does nothing.
     */
    private boolean isCanceled = false;

    @Override
    public void refreshViewWhenInit() {
        super.refreshViewWhenInit();
        setTitleVisiblity(View.GONE);
        mOk.setText("进入"+getResources().getString(R.string.app_name));
        mOk.setOnClickListener(this);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //设置屏幕方向

        // Only a user who has already passed the intro gets the timed jump; first-time users must
        // tap the button.
        boolean isViewed = SharedPreferencesHelper.getBoolean(getActivity(), "is_viewed", false);
        if (isViewed) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The activity check skips the jump if the fragment has been detached during
                    // the 2000 ms wait.
                    if (!isCanceled && getActivity() != null) {
                        getActivity().startActivity(new Intent(getActivity(), MainPageActivity.class));
                        getActivity().finish();
                    }
                }
            }, 2000);
        }
    }

    /**
     * Back sets the cancel flag and ends the whole process, and false is returned for every key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isCanceled = true;
            System.exit(0);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ppwt_ok_layout || v.getId() == R.id.ppwt_ok) {
            // The flag is saved before leaving, so the next launch uses the timed jump.
            SharedPreferencesHelper.saveBoolean(getActivity(), "is_viewed", true);
            getActivity().startActivity(new Intent(getActivity(), MainPageActivity.class));
            getActivity().finish();
        }
        super.onClick(v);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Any move away from the final page cancels the automatic jump, so a returning user
        // browsing the pages is not pulled away.
        if (mAdapter.mCurrentPositon + 1 != mAdapter.getCount()) {
            isCanceled = true;
        }
        if (isLastPage()) {
            showOkLayout();
        }
    }

    public void showOkLayout() {
        // The visibility check keeps repeated selections of the last page from setting the same
        // state again.
        if (getActivity() != null && mOkLayout.getVisibility() != View.VISIBLE) {
            mOkLayout.setVisibility(View.VISIBLE);
        }
    }
}
