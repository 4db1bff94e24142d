/*
 * Holds the views of one chat-list row: findViews looks them up from the row layout, and init
 * returns them to a blank state. findViews must run before init, because init uses every field it
 * sets.
 */
package com.drasavia.aiwobac.chat.tools;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.aiwobac.R;
import com.yusan.lib.tools.ViewHolder;

public class ViewHolderChat extends ViewHolder {

    public ImageView mHeadImage;
    public TextView mMessageNumber;
    public TextView mName;
    public TextView mLastMessageInfo;
    public TextView mLastMessageTime;

    @Override
    public void init() {
        // The tag is cleared along with the drawable, so the image view keeps no data from a
        // previous row.
        mHeadImage.setTag(null);
        mHeadImage.setImageDrawable(null);
        // GONE rather than INVISIBLE, so a hidden unread count takes no space in the row.
        mMessageNumber.setVisibility(View.GONE);
        mName.setText("");
        mLastMessageInfo.setText("");
        mLastMessageTime.setText("");
    }

    @Override
    public void findViews(View convertView) {
        mHeadImage = (ImageView) convertView.findViewById(R.id.friend_headImage);
        mMessageNumber = (TextView) convertView.findViewById(R.id.friend_message_number);
        mName = (TextView) convertView.findViewById(R.id.friend_name);
        mLastMessageInfo = (TextView) convertView.findViewById(R.id.friend_lastMessageInfo);
        mLastMessageTime = (TextView) convertView.findViewById(R.id.friend_lastMessageTime);
    }
}
