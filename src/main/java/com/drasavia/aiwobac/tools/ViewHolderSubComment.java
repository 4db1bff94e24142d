/*
 * Reuses the friend-circle comment holder for nested replies. It adds a divider line that init
 * hides, removes the body padding and hides the comment button. Photos are shown in a horizontal
 * strip that opens the photo viewer on tap.
 */
package com.drasavia.aiwobac.tools;

import android.view.View;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.data.PhotoInfo;
import com.yusan.lib.listener.OnImageClickListener;
import com.yusan.lib.photo.ImageShowHelper;

import java.util.List;

public class ViewHolderSubComment extends ViewHolderFriendCicle{
	public View mLine;
	
	@Override
	public void init()
	{
		super.init();
		mIvComment.setVisibility(View.GONE);
		mLine.setVisibility(View.GONE);
	}
	
	@Override
	public void findViews(View parent)
	{
		super.findViews(parent);
		mLine = parent.findViewById(R.id.line);
		// Padding is cleared here instead of in init because findViews runs once per row view.
		mLlBody.setPadding(0, 0, 0, 0);
	}
	
	@Override
	public void showPhoto()
	{
		// When the photo list is null or empty, this method does not change the photo row's
		// visibility.
		if(mComment.mPhotoUrlList != null && mComment.mPhotoUrlList.size() > 0)//显示图片
		{
			mLlPhoto.setVisibility(View.VISIBLE);
			ImageShowHelper.showImageHorizontal(MyApp.mImageCache, MyApp.mUrlConstruct,mLlPhoto, PhotoInfo.listToString(mComment.mPhotoUrlList), 80, new OnImageClickListener()
			{
				
				@Override
				public void OnImageClick(List<String> list,int index)
				{
					// The clicked image list and index are passed on, so the viewer opens on the
					// tapped photo.
					showPhotoFragment(list,index);
				}
			});
		}
	}
}
