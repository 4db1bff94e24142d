/*
 * Searches the friend list as the user types and shows the matches over a translucent list that
 * turns white once results exist. Each edit reaches afterTextChanged, which calls filterData;
 * filterData asks searchFriend for matching friends and hands them to the adapter. onResume
 * replays the last text, so returning to the screen refreshes the results. FfAdapter binds each
 * result by looking its name up again in the app-wide friend or group map. A tap clears the unread
 * count, then opens the chat or another screen chosen by user type.
 */
package com.drasavia.aiwobac.ui.fragment;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.data.ChatInfo;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.data.GroupInfo;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.chat.tools.ViewHolderChat;
import com.drasavia.aiwobac.chat.ui.ChatFragment;
import com.xunyuan.adapter.AbsListViewAdapter;
import com.xunyuan.tools.TextToFace;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.fragment.ListTitleFragment;
import com.yusan.lib.tools.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FilterFragment extends ListTitleFragment implements TextWatcher
{
    // ------------------------------------------------- 内部变量
    public EditText mEtFilter;
    /**
     * Last text that was filtered. Because it starts as the empty string, the first onResume
     * empties the list, and afterTextChanged compares against it to skip repeat searches.
     */
    private String mLastSearchText = "";

    // ------------------------------------------------- 重写

    //------------------- 加载页面
    @Override
    public View inflateView ( LayoutInflater inflater )
    {
        // Inflated with no parent, so no container supplies layout parameters for the root.
        return inflater.inflate ( R.layout.fragment_filter , null );
    }

    //------------------- 设置标题
    @Override
    public String getTitleText ()
    {
        // The title is empty; initView puts the logo in the left icon instead.
        return "";
    }

    //--------------- 初始化
    @Override
    public void initView ( LayoutInflater inflater , View rootView )
    {
        super.initView ( inflater , rootView );

        mEtFilter =(EditText)rootView.findViewById ( R.id.filter );
        // Registering this fragment as the watcher is what routes every edit to afterTextChanged,
        // and the focus request puts the cursor in the box at once.
        mEtFilter.addTextChangedListener ( this );
        mEtFilter.requestFocus ();

        mLeftIcon.setImageResource ( R.drawable.logotitle );
    }

    //-------------- resume
    @Override
    public void onResume ()
    {
        super.onResume ();
        // Refilters with the remembered text, so friends added or changed while away show up; with
        // empty text this just clears the list.
        filterData ( mLastSearchText );
    }

    //---------------- TextWatcher
    @Override
    public void beforeTextChanged ( CharSequence s , int start , int count , int after )
    {

    }

    @Override
    public void onTextChanged ( CharSequence s , int start , int before , int count )
    {
    }

    @Override
    public void afterTextChanged ( Editable edit )
    {
        String inputString = edit.toString ();
        // Only changed text triggers a search, so setting the same text again does no work; the
        // remembered text is updated before filtering starts.
        if ( inputString != null && inputString.equals ( mLastSearchText ) )
        {

        }
        else
        {
            mLastSearchText = inputString;
            filterData ( inputString );
        }
    }

    public void filterData( String inputString )
    {
        // Nothing happens before the adapter exists, so an early call is dropped; the next
        // onResume replays mLastSearchText.
        if ( mAdapter != null )
        {
            // Empty input shows no rows on a half-transparent background. Any other input shows
            // its matches on white, even when there are none.
            if ( inputString == null || inputString.equals ( "" ) )
            {
                mAdapter.setList ( null );
                mAdapter.notifyDataSetChanged();

                mListView.setBackgroundResource ( R.color.half_transparent );
            }
            else
            {
                List < ChatInfo > filteredItems = searchFriend ( inputString );

                mAdapter.setList ( ( List ) filteredItems );
                mAdapter.notifyDataSetChanged();

                mListView.setBackgroundResource ( R.color.white );
            }
        }
    }

    public List<ChatInfo> searchFriend ( String inputString)
    {
        // Stays null for null or empty input, so callers get either null or a list that may be
        // empty; filterData never passes empty text here.
        List<ChatInfo> items = null;
        if ( inputString == null|| inputString.equals ( "" ) )
        {

        }
        else
        {
            try
            {
                // Upper-cased with the default locale before matching, and FriendInfo.isMatch
                // decides how the text is compared. If upper-casing fails, the original text is
                // used.
                inputString = inputString.toUpperCase ( Locale.getDefault () );
            }
            catch (Exception e )
            {}
            items = new ArrayList < ChatInfo > ();
            try
            {
                // Reads the shared friend map directly. Any exception while iterating ends the
                // loop, and the friends collected so far are returned.
                for ( FriendInfo friend: MyApp.getInstance().mFriendManager.mFriends.values () )
                {
                    if ( friend.isMatch ( inputString ) )
                    {
                        // Each match becomes a friend-type ChatInfo holding only the username; the
                        // adapter fetches the rest of the friend's data when the row is drawn.
                        ChatInfo chatInfo = new ChatInfo ( ChatInfo.ChatType.friend, friend.mUsername );
                        items.add ( chatInfo );
                    }
                }
            }
            catch (Exception e )
            {}

        }
        return items;
    }

    // 新建adapter
    @Override
    public AbsListViewAdapter instantAdapter ()
    {
        return new FfAdapter ( mListView );
    }

    public class FfAdapter extends LtfAdapter
    {

        public FfAdapter ( AbsListView absListView )
        {
            super( absListView );
        }

        // ---------------------------------------------------------------- 重写

        // ---------------- 返回item layout
        @Override
        public View inflateDataView ( LayoutInflater inflater , int position , View view , ViewGroup parent )
        {
            // Inflated against the parent without attaching, so the row gets the list's layout
            // parameters.
            return inflater.inflate ( R.layout.item_friend , parent , false );
        }

        // ----------------- 设置ViewHolder
        @Override
        public ViewHolder instantDataViewHolder ( int position , View view , ViewGroup parent )
        {
            return new ViewHolderChat ();
        }

        // ------------------获取item view
        @Override
        public View setDataViews ( Object item , ViewHolder viewHolder , int position , View view , ViewGroup parent )
        {
            // Only ViewHolderChat holders are filled in here; any other holder goes straight to
            // the superclass binding.
            if ( viewHolder instanceof ViewHolderChat )
            {
                ViewHolderChat holder = (ViewHolderChat) viewHolder;
                ChatInfo chatInfo = (ChatInfo)item;

                switch ( chatInfo.mChatType )
                {
                    // 好友
                    case friend:
                    {
                        // The friend is looked up again at bind time, so the row shows the current
                        // nickname, photo and unread count rather than data captured when
                        // searching.
                        FriendInfo friendInfo = MyApp.getInstance ().mFriendManager.mFriends.get ( chatInfo.mName );
                        if ( friendInfo != null )
                        {
                            holder.mName.setText ( friendInfo.getNickname () );

                            // System users get the app icon. Others first show a placeholder,
                            // which the head-icon cache loader replaces with the photo fetched
                            // from the full URL.
                            if ( friendInfo.isSystemUser () )
                            {
                                holder.mHeadImage.setImageResource ( R.drawable.ic_launcher );
                            }
                            else
                            {
                                holder.mHeadImage.setImageResource ( R.drawable.head_icon_02 );
                                MyApp.mHeadIconCache.getImageLoader ( MyApp.mUrlConstruct.getFullUrl ( friendInfo.mPhotoUrl ) , null ).showImage ( holder.mHeadImage , 1003 , this );
                            }

                            // 最后一条消息
                            int msgListSize = friendInfo.mChatMessageList.size ();

                            // The newest message is the last list entry. With no messages, the
                            // message text and time fields are left as they were.
                            if ( msgListSize > 0 )
                            {
                                ChatMessage lastMsg = friendInfo.mChatMessageList.get ( msgListSize - 1 );

                                // Ordinary friends whose chat has not been bought see only the
                                // abbreviated text from getOmit. System users and bought chats see
                                // the summary, with emoticon text converted by TextToFace.
                                if ( !friendInfo.isSystemUser () && !friendInfo.mChatBuyed )
                                {
                                    holder.mLastMessageInfo.setText ( lastMsg.getOmit ( true ) );
                                }
                                else
                                {
                                    holder.mLastMessageInfo.setText ( TextToFace.replace ( lastMsg.getSummary () ) );
                                }

                                holder.mLastMessageTime.setText ( getDisplayDate ( lastMsg.mDate ) );
                            }

                            // 新消息提示
                            if ( friendInfo.mNewMessage > 0 )
                            {
                                holder.mMessageNumber.setVisibility ( View.VISIBLE );
                                holder.mMessageNumber.setText ( String.valueOf ( friendInfo.mNewMessage ) );
                            }
                        }
                        else
                        {
                            // A friend missing from the map returns the view unchanged and skips
                            // the superclass binding.
                            return view;
                        }
                    }
                    break;

                    // 群
                    case group:
                    {
                        GroupInfo groupInfo = MyApp.getInstance ().mGroupManager.mGroups.get ( chatInfo.mName );
                        if ( groupInfo != null )
                        {
                            // A non-empty group title is shown in preference to the group name.
                            if ( groupInfo.mTitle != null && groupInfo.mTitle.length () > 0 )
                            {
                                holder.mName.setText ( groupInfo.mTitle );
                            }
                            else
                            {
                                holder.mName.setText ( groupInfo.mGroupName );
                            }

                            holder.mHeadImage.setImageResource ( R.drawable.groups );

                            // 最后一条消息
                            int msgListSize = groupInfo.mChatMessageList.size ();

                            if ( msgListSize > 0 )
                            {
                                ChatMessage lastMsg = groupInfo.mChatMessageList.get ( msgListSize - 1 );

                                // The sender's group nickname is put in front of the summary
                                // before emoticon conversion.
                                holder.mLastMessageInfo.setText ( TextToFace.replace( lastMsg.getGroupNickname ( groupInfo ) + lastMsg.getSummary () ) );
                                holder.mLastMessageTime.setText ( getDisplayDate ( lastMsg.mDate ) );
                            }

                            // 新消息提示
                            if ( groupInfo.mNewMessage > 0 )
                            {
                                holder.mMessageNumber.setVisibility ( View.VISIBLE );
                                holder.mMessageNumber.setText ( String.valueOf ( groupInfo.mNewMessage ) );
                            }
                        }
                        else
                        {
                            return view;
                        }
                    }
                    break;
                }
            }
            return super.setDataViews ( item , viewHolder , position , view , parent );
        }

        // ------------------ item 点击监听
        @Override
        public void onDataItemClick ( Object item , ViewHolder viewHolder , AdapterView < ? > parent , View view , int position , long id )
        {
            Intent intent = new Intent ();

            ChatInfo chatInfo = (ChatInfo)item;

            switch ( chatInfo.mChatType )
            {
                case friend:
                {
                    FriendInfo friendInfo = MyApp.getInstance ().mFriendManager.mFriends.get ( chatInfo.mName );
                    if ( friendInfo != null )
                    {
                        // The unread count is reset and saved only when it is non-zero, so tapping
                        // a friend with nothing unread writes nothing to the database.
                        if ( friendInfo.mNewMessage != 0 )
                        {
                            friendInfo.mNewMessage = 0;
                            friendInfo.mSaved = false;
                            friendInfo.saveToDatabase ();
                        }

                        // These three user types open other screens by intent action and return
                        // early, so they never reach the chat. Any other type falls through to the
                        // chat screen.
                        switch ( friendInfo.mUserType )
                        {
                            case 1005:
                            {
                                intent.setAction ( "com.drasavia.aiwoba.action.LookYueHuiActivity" );
                                intent.putExtra ( "username" , friendInfo.mUsername );
                                startActivity ( intent );
                                return;
                            }

                            case 1007:
                            {
                                intent.setAction ( "com.drasavia.aiwoba.action.LoginUserForActivity" );
                                intent.putExtra ( "type" , 0 );
                                startActivity ( intent );
                                return;
                            }

                            case 1001:
                            {
                                intent.setAction ( "com.drasavia.aiwoba.action.LoginUserForActivity" );
                                intent.putExtra ( "type" , 2 );
                                startActivity ( intent );
                                return;
                            }
                        }
                    }
                    // Reached for ordinary friends and for a name no longer in the friend map;
                    // either way the chat is keyed by that name.
                    intent.putExtra ( "username" , chatInfo.mName );
                }
                break;

                case group:
                {
                    // Groups skip the unread reset and open the chat keyed by group name.
                    intent.putExtra ( "groupname" , chatInfo.mName );
                }
                break;
            }
            // Both branches share this launch of ChatFragment, carrying the extras set above.
            MyFragmentActivity.start ( getActivity () , ChatFragment.class , intent );
        }

        // ---------------------------------------------- 获得显示时间
        public String getDisplayDate ( Date lastDate )
        {
            String date = "";
            // A null date gives an empty string, leaving the time field blank.
            if ( lastDate == null )
            {

            }
            else
            {
                Calendar calNow = Calendar.getInstance ( Locale.getDefault () );

                // Builds today's midnight with the Date constructor that counts years from 1900
                // and months from zero. The calendar month is already zero-based, so only the year
                // is shifted.
                int year = calNow.get ( Calendar.YEAR ) - 1900;
                int month = calNow.get ( Calendar.MONTH );
                int day = calNow.get ( Calendar.DAY_OF_MONTH );

                Date nowDate = new Date ( year , month , day , 0 , 0 , 0 );

                // Messages after today's midnight show just the time in 12-hour form with an AM/PM
                // marker, so 14:05 shows as 02:05 PM in an English locale. A message at exactly
                // midnight or earlier shows month, day and a 24-hour time.
                if ( lastDate.after ( nowDate ) )
                {
                    SimpleDateFormat df = new SimpleDateFormat ( "hh:mm aa" , Locale.getDefault () );
                    date = df.format ( lastDate );
                }
                else
                {
                    SimpleDateFormat df = new SimpleDateFormat ( "MM-dd HH:mm" , Locale.getDefault () );
                    date = df.format ( lastDate );
                }
            }
            return date;
        }
    }
}
