/*
 * Launch activity that shows no layout of its own. It starts the start-page pager with three
 * drawable pages and then finishes itself.
 */
package com.drasavia.aiwobac.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;

import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.ui.fragment.StartPagerFragment;
import com.xunyuan.ui.activity.MyFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        startPagerFragment();
        // Finishing right after starting the pager keeps this empty activity off the back stack,
        // so back from the pager leaves the app.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    /**
     * 运行起始页面
     */
    public void startPagerFragment()
    {
		Intent intent = new Intent();
		{
			List<Integer> list = new ArrayList<Integer>();
			list.add(R.drawable.start_page_1);
			list.add(R.drawable.start_page_2);
			list.add(R.drawable.start_page_3);
			// The cast holds because the list was created as an ArrayList.
			intent.putIntegerArrayListExtra("mPhotoResIdList", (ArrayList<Integer>) list);
			// The scale type is sent as its enum ordinal, so the receiver must read it back
			// against the same ImageView.ScaleType order.
			intent.putExtra("mScaleType",ImageView.ScaleType.CENTER_CROP.ordinal());

			intent.putExtra("mAutoScroll",true);
			MyFragmentActivity.start(this,StartPagerFragment.class,intent);
		}
    }
}
