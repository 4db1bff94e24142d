/*
 * Shows a swipeable gallery of remote pictures. onCreate reads from the intent the picture list
 * (maps whose pic entry is a server-relative path) and a start index. GetImageView then downloads
 * each image off the UI thread and, when done, installs SamplePagerAdapter and jumps to the start
 * page. The adapter is static and reads the static bitmaps list, which onCreate replaces on each
 * launch.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drasavia.hunjie.common.UrlInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewPagerActivity extends Activity {

	private static ArrayList<Bitmap> bitmaps = null;
	private ViewPager mViewPager;
	private ArrayList<HashMap<String,String>> pics = null;
	private int num = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mViewPager = new ViewPager(this);
		setContentView(mViewPager);
		Intent intent = getIntent();
		pics = (ArrayList<HashMap<String,String>>) intent.getSerializableExtra("pics");
		num = intent.getIntExtra("num", 0);
		bitmaps = new ArrayList<Bitmap>();
		new GetImageView().execute();
	}

	private class GetImageView extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// Images that fail to download are skipped, so after a failure later pictures shift
			// down one page and num counts within the downloaded list.
			for(int i=0;i<pics.size();i++){
				Bitmap b = UrlInfo.getBitmap("http://api.example:6060/app/localuser/app/"+pics.get(i).get("pic"));
				if(b != null){
					bitmaps.add(b);
				}
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			mViewPager.setAdapter(new SamplePagerAdapter());
			mViewPager.setCurrentItem(num);
		}

	}

	static class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return bitmaps.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Each page is a fresh ImageView added to the container; destroyItem removes it, and
			// isViewFromObject matches by identity because the view itself is the page key.
			ImageView photoView = new ImageView(container.getContext());
			photoView.setImageBitmap(bitmaps.get(position));
			container.addView(photoView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
