/*
 * Runs the chat screen for one friend or one group. init reads the target from the intent, binds
 * ChatAdapter to that conversation's shared message list, and starts a background refresh of the
 * friend or group data. Each outgoing message is first added to the history by setMsgAttr, then
 * either sent through the XMPP connection manager or uploaded first by an HttpUploadTask.
 * Background events come back through ChatFragmentHandler, which is registered with MyApp only
 * between onResume and onPause and redraws or patches list rows. Pictures go through a chain of
 * activity results: pick or capture, then confirm, then send.
 */
package com.drasavia.aiwobac.chat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.connection.XMPPConnectionManager;
import com.drasavia.aiwobac.chat.data.FriendInfo;
import com.drasavia.aiwobac.chat.data.GroupInfo;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.chat.message.ChatMessage.MsgDirection;
import com.drasavia.aiwobac.chat.message.ChatMessage.MsgSentState;
import com.drasavia.aiwobac.chat.message.ChatMessage.MsgType;
import com.drasavia.aiwobac.chat.message.PictureMessage;
import com.drasavia.aiwobac.chat.message.TextMessage;
import com.drasavia.aiwobac.chat.message.VoiceMessage;
import com.drasavia.aiwobac.chat.tools.AudioPlayImageView;
import com.drasavia.aiwobac.chat.tools.ChatJson;
import com.drasavia.aiwobac.chat.tools.HttpDownloadTask;
import com.drasavia.aiwobac.chat.tools.HttpUploadTask;
import com.drasavia.aiwobac.chat.tools.RecordButton;
import com.drasavia.aiwobac.chat.tools.Tools;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.ui.fragment.LoginFragment;
import com.xunyuan.tools.TextToFace;
import com.xunyuan.tools.TitleMenuItem;
import com.xunyuan.tools.ui.FaceLayout;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.xunyuan.ui.dialog.ConfirmDialog;
import com.xunyuan.ui.fragment.TitleFragment;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.listener.OnBackAndPostListener;
import com.yusan.lib.photo.BitmapHelper;
import com.yusan.lib.tools.MyToast;
import com.yusan.lib.tools.SystemUtil;
import com.yusan.lib.tools.file.FileHelper;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ChatFragment extends TitleFragment implements OnItemClickListener,OnLongClickListener {
	/**
	 * Request codes for startActivityForResult. Each source request has a matching confirm code,
	 * so onActivityResult can tell the first step of a flow from its confirmation step.
	 */
	private final static int IMAGE_REQUEST_CODE = 1;
	private final static int CAMERA_REQUEST_CODE = 2;
	private final static int PICTURE_CONFIRM_REQUEST_CODE = 3;
	
	private final static int VIDEO_REQUEST_CODE = 11;
	private final static int VIDEO_CAMERA_REQUEST_CODE = 12;
	private final static int VIDEO_CONFIRM_REQUEST_CODE = 13;
	
	/**
	 * The card flow: CARD_REQUEST_CODE returns the chosen username, and CARD_CONFIRM_CODE is the
	 * follow-up request that carries it.
	 */
	private final static int CARD_REQUEST_CODE = 21;
	private final static int CARD_CONFIRM_CODE = 22;
	
	private final static int FORWARD_REQUEST_CODE = 41;
	private final static int FORWARD_CONFIRM_CODE = 42;

	/**
	 * Sent with the login screen from onResume. Any non-OK result for this code closes the chat
	 * activity.
	 */
	private final static int LOGIN_CODE = 31;
	
	/**
	 * Set only by init. It decides the layout choices that depend on chat type: the menu label,
	 * the card picker extra and how incoming head icons and nicknames are resolved.
	 */
	private boolean mIsGroupChat = false;
	private ListView mListView;
	private ChatAdapter mAdapter;
	private EditText mMessage;
	private Button mBtnSendText;
	private FriendInfo mFriendInfo;
	private GroupInfo mGroupInfo;
	private RecordButton mRecordButton;
	private boolean mIsTextInput = true;

	private LinearLayout mLayoutOthers;
	private ImageView mAddOthers;
	private ImageView mTextOrVoice;
	private ImageView mFace;
	private ImageView mPicture;
	private ImageView mVideo;
	private ImageView mCard;
	private FaceLayout mFaceLayout;

	/**
	 * Strong references to every picture bitmap the adapter or handler has drawn. The set is
	 * emptied on clear-history, re-init and low memory.
	 */
	private Set<Bitmap> mImages = new HashSet<Bitmap>();
	/**
	 * Head bitmaps keyed by username, filled when a head-image-loaded event arrives. Cleared
	 * together with mImages.
	 */
	private Map<String, Bitmap> mHeadImages = new HashMap<String, Bitmap>();
	/**
	 * Static so another screen can leave a message here before this fragment starts. init consumes
	 * it when the intent carries an "action" extra and then resets it to null, so each stored
	 * message is forwarded once.
	 */
	public static ChatMessage mForwardMsg = null;
	/**
	 * The message whose bubble was last handled by MESSAGE_CLICKED. Download results act only when
	 * they match it, so a download that finishes for another row does not start playback.
	 */
	private ChatMessage mCurrentClickedMsg = null;
	private String mCardname;
	private Button mAcceptTask;
	/**
	 * The single bottom dialog currently shown, either the picture source dialog or the face
	 * dialog. Every close path dismisses it and nulls it so the next one starts clean.
	 */
	private Dialog mDialog;
	/**
	 * Path of the picture being sent. It has to live in a field because it is set before one
	 * activity launch and read after a later result. For the camera it is chosen before capture.
	 */
	private String mFilePath;
	/**
	 * Sensitive words loaded by getWord from SharedPreferences and checked by substring in
	 * checkWord.
	 */
	private ArrayList<String> wordlist = new ArrayList<String>();
	/**
	 * Created once per fragment. It is passed to send, image and background helpers so their
	 * results are delivered on the main thread to ChatFragmentHandler.
	 */
	public ChatFragmentHandler mHandler = new ChatFragmentHandler(this); 
	@Override
	public View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_chat, null);
	}
	
	/**
	 * Looks up the input and list views and routes their clicks to this fragment. The adapter is
	 * created here but is only attached to the list in init, after the conversation is known.
	 */
	@Override
	public void initView(LayoutInflater inflater, View v) {
		super.initView(inflater, v);
		mLeftIcon.setImageResource(R.drawable.logotitle);
		mBtnSendText = (Button) v.findViewById(R.id.chat_btn_send);
		mBtnSendText.setOnClickListener(this);
		mRecordButton = (RecordButton) v.findViewById(R.id.chat_btn_voice);
		mRecordButton.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
			@Override
			public void onFinishedRecord(String audioPath, long intervalTime) {
				SendVoiceMessage(audioPath,intervalTime);
			}			
		});
		
		mMessage = (EditText) v.findViewById(R.id.chat_message);

		mLayoutOthers = (LinearLayout) v.findViewById(R.id.chat_others);
		mAddOthers = (ImageView) v.findViewById(R.id.chat_add_others);
		mAddOthers.setOnClickListener(this);
		mTextOrVoice = (ImageView) v.findViewById(R.id.chat_text_or_voice);
		mTextOrVoice.setOnClickListener(this);
		
		mFace = (ImageView) v.findViewById(R.id.chat_face);
		mFace.setOnClickListener(this);

		mPicture = (ImageView) v.findViewById(R.id.chat_picture);
		mPicture.setOnClickListener(this);
		
		mVideo = (ImageView) v.findViewById(R.id.chat_video);
		mVideo.setOnClickListener(this);
		
		mCard = (ImageView) v.findViewById(R.id.chat_card);
		mCard.setOnClickListener(this);

		mListView = (ListView) v.findViewById(R.id.chat_listview);
		mListView.setOnItemClickListener(this);
		
		mAdapter = new ChatAdapter(getActivity());
	}

	/**
	 * Resets all per-conversation state before reading the intent, so a reused fragment does not
	 * keep the previous chat's friend, group, pictures or input mode. A group name wins over a
	 * username. If the group is not known to the group manager, the activity closes. If neither
	 * extra is present, both targets stay null, and initList and isDeleted will later close the
	 * screen.
	 */
	private void init(Intent intent) {
		// getWord appends to wordlist without clearing it. Repeated loads only duplicate entries,
		// which does not change checkWord's result.
		getWord();
		mImages.clear();
		mHeadImages.clear();
		mFilePath = null;
		mCardname = null;
		mFaceLayout = null;
		mIsGroupChat = false;
		mFriendInfo = null;
		mGroupInfo = null;
		
		mIsTextInput = true;
		mMessage.setVisibility(View.VISIBLE);
		mBtnSendText.setVisibility(View.VISIBLE);
		mRecordButton.setVisibility(View.GONE);
		mMessage.requestFocus();
		// The edit field gets focus, but the soft keyboard starts hidden until the user taps or
		// switches back to text input.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);			

		String sUsername = intent.getStringExtra("username");
		String sGroupname = intent.getStringExtra("groupname");
		
		if (sGroupname != null) {
			this.mIsGroupChat = true;
			this.mGroupInfo = MyApp.getInstance().mGroupManager.mGroups.get(sGroupname);
			if (this.mGroupInfo == null) {
				Log.e("com.drasavia.parentsmeeting", "ChatActivity.onCreate: mGroupInfo == null, sGroupname = " + sGroupname);
				getActivity().finish();
				return;
			}
			// The group's title is preferred. The raw group name is the fallback when the title is
			// null or empty.
			if ((this.mGroupInfo.mTitle != null) && (this.mGroupInfo.mTitle.length() > 0)) {
				this.setTitle(this.mGroupInfo.mTitle);
			} else {
				this.setTitle(sGroupname);
			}
		} else if (sUsername != null) {
			this.mIsGroupChat = false;
			this.mFriendInfo = MyApp.getInstance().mFriendManager.getOrCreateFriend(sUsername);
		}
		// Menu names are matched by text in onMenuItemClicked, so these labels must stay identical
		// to the strings compared there.
		addMenu("清空聊天记录", R.drawable.delete_icon);
		addMenu(mIsGroupChat ? "群组详情" : "好友详情", R.drawable.ic_menu);

		String action = intent.getStringExtra("action");
		// Forwarding reuses the stored message object. Its date, saved flag, task id and group
		// name are reset so it is stored and sent as a new outgoing message. setMsgAttr then
		// retargets it to this chat. For a picture, the bitmap is reloaded from the database first
		// so the upload has image data.
		if ((action != null) && (mForwardMsg != null)) {
			switch (mForwardMsg.mMsgType) {
			case Picture:
				PictureMessage pictureMessage = (PictureMessage) mForwardMsg;
				pictureMessage.mImage = pictureMessage.loadImageFromDataBase();
				break;
			}
			mForwardMsg.mDate = new Date();
			mForwardMsg.mSaved = false;
			mForwardMsg.mTaskID = -1;
			mForwardMsg.mGroupname = null;
			
			this.setMsgAttr(mForwardMsg);
			this.resendMessage(mForwardMsg);	
			mForwardMsg = null;
		}
		
		// 初始化列表
		mListView.setAdapter(mAdapter);
		// Runs after the adapter is attached, so the posted refresh in loadUsers has a list to
		// redraw.
		loadUsers();
	}
	
	/**
	 * Downloads group members, or the friend's profile and chat-purchase flag, on a worker thread.
	 * It then posts back through mHandler so the title, the buy prompt and the adapter refresh all
	 * happen on the main thread. The buy prompt appears only for a non-system friend whose chat is
	 * not purchased.
	 */
	public void loadUsers() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mGroupInfo != null) {
					mGroupInfo.loadUsers();
				} else if (mFriendInfo != null) {
					mFriendInfo.downloadFriendInfo();
					mFriendInfo.downloadChatBuyed();
				}				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mFriendInfo != null) {
							setTitle(mFriendInfo.getNickname());
							if(!mFriendInfo.isSystemUser() && !mFriendInfo.mChatBuyed)
							   showBuyHintDialog();
						}
						mAdapter.notifyDataSetChanged();
					}					
				});				
			}			
		}).start();
	}

	/**
	 * Points the adapter at the live message list owned by the group or friend object, not at a
	 * copy. Messages added elsewhere to that list show up on the next notifyDataSetChanged. With
	 * no target, the activity closes.
	 */
	public void initList() {
		List<ChatMessage> list;
		if (mGroupInfo != null) {
			list = mGroupInfo.mChatMessageList;
		} else if (mFriendInfo != null) {
			list = mFriendInfo.mChatMessageList;
		} else {
			getActivity().finish();
			return;
		}
		mAdapter.setList(list);
	}
	/**
	 * The fragment framework's data step. It only delegates to init with the fragment's intent.
	 */
	@Override
	public void initData() {
		super.initData();
		init(this.mIntent);
	}
	
	/**
	 * Detail screens receive the friend username or group name together with a "chat_detail"
	 * action extra. The detail entry that is shown depends on the label that init added for the
	 * chat type.
	 */
	@Override
	public void onMenuItemClicked(TitleMenuItem item) {
		if (item.mName.equals("清空聊天记录")) {
			showConfirmDialog();
		} else if (item.mName.equals("好友详情")) {
			Intent intent = new Intent();
			intent.putExtra("mUsername", this.mFriendInfo.mUsername);
			intent.putExtra("mAction", "chat_detail");
			MyFragmentActivity.start(getActivity(),ContactFragment.class, intent);
		} else if (item.mName.equals("群组详情")) {
			Intent intent = new Intent();
			intent.putExtra("groupname", this.mGroupInfo.mGroupName);
			intent.putExtra("mAction", "chat_detail");
			MyFragmentActivity.start(getActivity(),GroupDetailFragment.class, intent);
		}
		super.onMenuItemClicked(item);
	}

	/**
	 * On confirmation, clears the stored history of the current target and drops the drawn
	 * bitmaps. It then rebinds the list, because the target may hold a new list object after
	 * clearing.
	 */
	private void showConfirmDialog() {
		new ConfirmDialog(this.getActivity(), getString(R.string.layout_dialog_delete_message_title), getString(R.string.layout_dialog_delete_message_hint)) {
			@Override
			public boolean onOK() {
				if (mGroupInfo != null) {
					mGroupInfo.clearMessage();
				} else if (mFriendInfo != null) {
					mFriendInfo.clearMessage();
				}
				mImages.clear();
				initList();
				mAdapter.notifyDataSetChanged();
				return true;
			}
		}.show();		
	}
	
	/**
	 * Treats the chat as gone when the manager no longer maps the name to this exact instance. A
	 * replaced object counts the same as a removed one, so the screen never keeps editing a stale
	 * FriendInfo or GroupInfo. It also returns true when neither target was set.
	 */
	public boolean isDeleted() {
		boolean isDeleted = false;
		if (mGroupInfo != null) {
			GroupInfo group = MyApp.getInstance().mGroupManager.mGroups.get(mGroupInfo.mGroupName);
			if ((group == null) || (group != mGroupInfo)) {
				isDeleted = true;
			}
		} else if (mFriendInfo != null) {
			FriendInfo friend = MyApp.getInstance().mFriendManager.mFriends.get(mFriendInfo.mUsername);
			if ((friend == null) || (friend != mFriendInfo)) {
				isDeleted = true;
			}
		} else {
			isDeleted = true;
		}
		return isDeleted;
	}
	
	/**
	 * The handler is registered only once the connection has loaded data, and the shared
	 * current-list pointer is set, so events arriving while the chat is visible refresh this list.
	 * If there is no connection or data yet, the login screen is opened, and its non-OK result
	 * finishes the activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (isDeleted()) {
			getActivity().finish();
		} else {
			XMPPConnectionManager manager = MyApp.getXMPPConnectionManager();
			if ((manager != null) && (manager.mDataLoaded == true)) {
				// 更新聊天Activity的 handler
				MyApp.setHandler(mHandler);
				mLayoutOthers.setVisibility(View.GONE);
				initList();
				Tools.mCurrentChatMessageList = mAdapter.mList;
				if (mAdapter.getCount() > 0) {
					if (MyApp.mService != null) {
						// Passes the newest message to the service, which is the last item of the
						// adapter list.
						MyApp.mService.cancelNotification((ChatMessage) mAdapter.getItem(mAdapter.getCount() - 1));
					}
				}
				mAdapter.notifyDataSetChanged();
			} else {
				// 需要登陆
				MyFragmentActivity.startForResult(getActivity(),LoginFragment.class, LOGIN_CODE);
			}
		}
	}
	/**
	 * Undoes what onResume registered, so events arriving while the chat is hidden are not
	 * delivered to this fragment.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MyApp.setHandler(null);
		Tools.mCurrentChatMessageList = null;
	}

	/**
	 * The delay lets the list finish laying out after notifyDataSetChanged before it selects the
	 * last row. The handler events use 20 ms.
	 */
	public void ScrollToBottom(int time) {
		try {
			mHandler.postDelayed(new Runnable() {
	    		@Override
	    		public void run() {
	    			mListView.setSelection(mAdapter.getCount() - 1);					
	    		}    			
	    	},time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Sets the chatting flag on whichever target is active. A group takes precedence when both are
	 * set.
	 */
	private void setChating(boolean isChatting) {
		if (mGroupInfo != null) {
			mGroupInfo.mIsChating = isChatting;
		} else	if (mFriendInfo != null) {
			mFriendInfo.mIsChating = isChatting;
		}
	}
	/**
	 * Sends the delete request on a worker thread and removes the group locally only when the
	 * reply's "result" is 1. The admin name is the part of the local username before "@".
	 */
	public void DeleteGroup(){
		if(mGroupInfo!=null)
		{
			String s;
			// The group name sent is the segment after the first underscore when one exists,
			// otherwise the whole name. Examples: "x_42" sends "42", "x_42_y" sends "42", "x42"
			// sends "x42".
			String[] splitNames = mGroupInfo.mGroupName.split("_");
			if (splitNames.length > 1) 
				s = splitNames[1];
			else 
				s = splitNames[0];

			new Thread(new Runnable() {									
				@Override
				public void run() {
					String sUrlDelGroup = "http://api.example:6060/app/localuser/chat/api.php?m=user&a=delGroup&adminname="+
				    		MyApp.getInstance().mUserInfoManager.mUsername.split("@")[0]+"&groupname="+s;
				    ChatJson json = new ChatJson(sUrlDelGroup);
				    Map<String, Object> result = json.manage();
				    if(result != null){
					   if ((Integer) result.get("result") == 1) {
						  MyApp.getInstance().mGroupManager.delGroup(mGroupInfo.mGroupName);
					   }
				    }			       										
				}															
			}).start();

		}
	}
	/**
	 * One click handler for the input bar and the failed-send markers. Every branch except the
	 * text/voice toggle also closes the extras panel.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chat_btn_send) {
			// The whole text is checked before sending. A match shows a warning and keeps the text
			// in the field.
			if(!checkWord(mMessage.getText().toString())){
				showWarning("您发送的信息中含有敏感词汇，请检查后再发送!");
				return;
			}
			mLayoutOthers.setVisibility(View.GONE);
			sendText(mMessage.getText().toString());
		} else if (v.getId() == R.id.chat_text_or_voice) {
			mLayoutOthers.setVisibility(View.GONE);
			// Switches between typing and voice recording. The keyboard is forced open when
			// switching to text and hidden when switching to voice, and the toggle icon is swapped
			// accordingly.
			mIsTextInput = !mIsTextInput;
			if (mIsTextInput) {
				mMessage.setVisibility(View.VISIBLE);
				mBtnSendText.setVisibility(View.VISIBLE);
				mRecordButton.setVisibility(View.GONE);
				mTextOrVoice.setImageResource(R.drawable.button7talk_a);
				mMessage.requestFocus();
				
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
						InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				mMessage.setVisibility(View.GONE);
				mBtnSendText.setVisibility(View.GONE);
				mRecordButton.setVisibility(View.VISIBLE);
				mTextOrVoice.setImageResource(R.drawable.button7type_a);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
			}
		} else if (v.getId() == R.id.chat_add_others) {
			if (mLayoutOthers.getVisibility() == View.GONE) {
				mLayoutOthers.setVisibility(View.VISIBLE);
			} else {
				mLayoutOthers.setVisibility(View.GONE);
			}
		} else if (v.getId() == R.id.chat_picture) {
			mLayoutOthers.setVisibility(View.GONE);
			showPictureDialog();
		} else if (v.getId() == R.id.chat_video) {
			mLayoutOthers.setVisibility(View.GONE);
		} else if (v.getId() == R.id.chat_card) {
			mLayoutOthers.setVisibility(View.GONE);
			Intent intentForContact = new Intent();
			if (mIsGroupChat)
				intentForContact.putExtra("selectContactForGroup", mGroupInfo.mGroupName);
			else
			 	intentForContact.putExtra("selectContactForUser", mFriendInfo.getUsername());				 
			MyFragmentActivity.startForResult(getActivity(), ContactListFragment.class, intentForContact, CARD_REQUEST_CODE);
		} else if (v.getId() == R.id.chat_face) {
			mLayoutOthers.setVisibility(View.GONE);
			showFaceDialog();
		} else if (v instanceof ImageView) {
			Object o = v.getTag();
			if ((o != null) && (o instanceof Integer)) {
				int position = (Integer) o;
				ChatMessage msg = (ChatMessage) mAdapter.getItem(position);
				if (msg != null) {
					showResentConfirmDialog(msg);
				}
			}
		}
		super.onClick(v);
	}

	/**
	 * Confirm dialog for resending one failed message. OK dismisses the dialog before calling
	 * resendMessage, which re-uploads the file when needed and otherwise sends directly.
	 */
	private void showResentConfirmDialog(final ChatMessage msg) {
		if (msg != null) {
			final Dialog dialog = new Dialog(getActivity(),R.style.mydialog);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.dialog_confirm_old, null);

			TextView title = (TextView) dialogView.findViewById(R.id.dialog_confirm_title);
			title.setText(getString(R.string.layout_dialog_resent_message_title));

			TextView hint = (TextView) dialogView.findViewById(R.id.dialog_confirm_hint);
			hint.setText(getString(R.string.layout_dialog_resent_message_hint));

			dialog.setContentView(dialogView);

			Button ok = (Button) dialogView.findViewById(R.id.dialog_confirm_ok);
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog != null) {
						dialog.dismiss();
					}
					resendMessage(msg);
				}
			});

			Button cancel = (Button) dialogView.findViewById(R.id.dialog_confirm_cancel);
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});

			dialog.show();
		}
	}
	
	/**
	 * The bubble's tag is the row position, set in getView. The position is captured here because
	 * the delete handler runs later. Text messages also offer copy; the other types offer delete
	 * only.
	 */
	@Override
	public boolean onLongClick(View v) {
		int position = (Integer) v.getTag();
		final ChatMessage msg = (ChatMessage) mAdapter.getItem(position);
		final int iPosition = position;	
		if (msg != null) {
			String[] items;
			if (msg.mMsgType == MsgType.Voice) {
				items = new String[] { getString(R.string.src_message_delete) };
			} else if(msg.mMsgType == MsgType.Text){
				items = new String[] { getString(R.string.src_message_delete),"复制" };
			} else {
				items = new String[] { getString(R.string.src_message_delete)};
			}

			AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(TextToFace.replace(msg.getSummary()))
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						msg.delete();
						// mAdapter.mList is the conversation's own list, so removing the row here
						// also removes it from the friend or group history held in memory.
						// msg.delete() handles storage.
						mAdapter.mList.remove(iPosition);
						mAdapter.notifyDataSetChanged();
						break;
					case 1:
						SystemUtil.copy(((TextMessage) msg).mMessageContent, getActivity());
						Toast.makeText(getActivity(), "文本已复制到剪切板", Toast.LENGTH_SHORT).show();
					default:
						break;
					}					
				}			
			}).setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
			dialog.show();
		}
		return true;
	}
	
	/**
	 * Tapping any row closes the extras panel and any open picture or face dialog.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		mLayoutOthers.setVisibility(View.GONE);
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/**
	 * Adapter over the conversation's message list. It has three row layouts, in, out and system,
	 * chosen by message direction. Because a recycled row always has the same direction, getView
	 * inflates only when convertView is null and then resets every child view, since a recycled
	 * row may still show another message's content.
	 */
	class ChatAdapter extends BaseAdapter {
		private List<ChatMessage> mList;
		private Context mContext;
		private LayoutInflater mInflater;

		public ChatAdapter(Activity activity) {
			mContext = activity;
		}

		public void setList(List<ChatMessage> list) {
			mList = list;
		}
		
		@Override
		public int getCount() {
			return (mList == null) ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return ((mList != null) && (position >= 0) && (position < mList.size())) ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The view type is the direction ordinal and the type count is the number of directions.
		 * The list therefore recycles rows only between messages of the same direction, and the
		 * inflate switch in getView can rely on that.
		 */
		@Override
		public int getItemViewType(int position) {
			ChatMessage msg = (ChatMessage) getItem(position);
			return (msg == null) ? 0 : msg.mMsgDirection.ordinal();
		}

		@Override
		public int getViewTypeCount() {
			return MsgDirection.values().length;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row draw clears the unread counter and saves it. Showing any message of the
			// conversation marks it read.
			if((mGroupInfo != null) && (mGroupInfo.mNewMessage != 0)) {
				mGroupInfo.mNewMessage = 0;
				mGroupInfo.mSaved = false;
				try {
					mGroupInfo.saveToDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if((mFriendInfo != null) && (mFriendInfo.mNewMessage != 0)) {
				mFriendInfo.mNewMessage = 0;
				mFriendInfo.mSaved = false;
				mFriendInfo.saveToDatabase();
			}
			final ChatMessage message = (ChatMessage) getItem(position);
			if (message != null) {
				if (convertView == null) {
					mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					switch (message.mMsgDirection) {
					case in:
						convertView = mInflater.inflate(R.layout.item_chat_in, null);
						break;
					case out:
						convertView = mInflater.inflate(R.layout.item_chat_out, null);
						break;
					case system:
						convertView = mInflater.inflate(R.layout.item_chat_system, null);
						break;
					}
				}
				// Date-only strings are compared to decide the time format. A message from today
				// shows "HH:mm:ss"; an older one shows the full date and time.
				SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
				SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
				String today = sdfDate.format(new Date());
				String msgDate = sdfDate.format(message.mDate);				
				switch (message.mMsgDirection) {
				case in:
				{
					TextView chat_in_time = (TextView) convertView.findViewById(R.id.chat_in_time);
					chat_in_time.setVisibility(View.VISIBLE);//初始化为显示出来
					// The time label is hidden when the previous row, of any direction, is less
					// than a minute older. Example: previous at 10:00:00 and this at 10:00:45
					// gives 45000 < 60000, so it is hidden. At 10:01:05 the gap is 65000, so it is
					// shown.
					if(position>0)
					{
						ChatMessage last = (ChatMessage) getItem(position - 1);
						long delt = message.mDate.getTime()-last.mDate.getTime();
						if((delt) < 60000){
							chat_in_time.setVisibility(View.GONE);
						}
					}
					//如果是今天发送的消息，则只显示时间，否则显示时间+日期
					String sIn = today.equals(msgDate) ? sdfTime.format(message.mDate) : sdfDateTime.format(message.mDate);
					chat_in_time.setText(sIn);

					TextView chat_in_msg = (TextView) convertView.findViewById(R.id.chat_in_msg);
					chat_in_msg.setVisibility(View.GONE);
					
					AudioPlayImageView chat_in_voice_image = (AudioPlayImageView) convertView.findViewById(R.id.chat_in_voice_image);
					chat_in_voice_image.setTag(null);
					chat_in_voice_image.setVisibility(View.GONE);

					ImageView chat_in_image = (ImageView) convertView.findViewById(R.id.chat_in_image);
					chat_in_image.setTag(null);
					chat_in_image.setVisibility(View.GONE);

					ImageView chat_in_video_play = (ImageView) convertView.findViewById(R.id.chat_in_video_play);
					chat_in_video_play.setVisibility(View.GONE);

					TextView chat_in_voice_duration = (TextView) convertView.findViewById(R.id.chat_in_voice_duration);
					chat_in_voice_duration.setVisibility(View.GONE);
					
					TextView chat_in_voice_padding = (TextView) convertView.findViewById(R.id.chat_in_voice_padding);
					chat_in_msg.setVisibility(View.GONE);
					chat_in_voice_padding.setText("");
					
					ProgressBar chat_in_progressbar = (ProgressBar) convertView.findViewById(R.id.chat_in_progressbar);
					chat_in_progressbar.setVisibility(View.GONE);
					
					LinearLayout chat_in_card = (LinearLayout) convertView.findViewById(R.id.chat_in_card);
					chat_in_card.setVisibility(View.GONE);

					// 防止上次未完成的后台任务的 ProgressBar 与当前待设置的 ProgressBar 重复
					HttpDownloadTask downloadTask = (HttpDownloadTask) chat_in_progressbar.getTag();
					// A recycled progress bar can still be tagged with another message's download
					// task. That task's reference is dropped so it stops updating a bar that now
					// belongs to a different row.
					if ((downloadTask != null) && (downloadTask != message.mDownloadTask)) {
						if (downloadTask.getProgressBar() == chat_in_progressbar) {
							downloadTask.mProgressBar = null;
						}
					}
					
					// 更新上次未完成的后台任务的 ProgressBar
					chat_in_progressbar.setTag(null);
					// The current message's running task is attached to this bar, and the bar is
					// tagged with it so the next reuse can detach it.
					if (message.mDownloadTask != null) {
						chat_in_progressbar.setVisibility(View.VISIBLE);					
						message.mDownloadTask.setProgressBar(chat_in_progressbar);
						chat_in_progressbar.setTag(message.mDownloadTask);
					}

					FrameLayout chat_in_bubble = (FrameLayout) convertView.findViewById(R.id.chat_in_bubble);
					chat_in_bubble.setTag(position);
					// Incoming content is replaced by a locked notice when the friend is not a
					// system user and the chat is not purchased. Tapping the bubble then opens the
					// purchase prompt instead of the message's own click handling.
					if(mFriendInfo != null && !mFriendInfo.isSystemUser() && !mFriendInfo.mChatBuyed)
					{
						chat_in_msg.setText("消息已锁定，开通会员或者购买红豆，永久免费聊天！");
						chat_in_msg.setVisibility(View.VISIBLE);
						chat_in_bubble.setOnClickListener(new OnClickListener(){
                           @Override
						   public void onClick(View arg0) {
								showBuyHintDialog();
						   }							
					    });						
					}
					else
					{
					    chat_in_bubble.setOnClickListener(message);
					    chat_in_bubble.setOnLongClickListener(ChatFragment.this);
					    
					    switch (message.mMsgType) {
					    case Text:
					    	TextMessage textMessage = (TextMessage) message;
					    	chat_in_msg.setText(TextToFace.replace(textMessage.mMessageContent));
					    	chat_in_msg.setVisibility(View.VISIBLE);
					    	break;			

					    case Voice:
					    	VoiceMessage voiceMessage = (VoiceMessage) message;	
					    	chat_in_voice_image.setVisibility(View.VISIBLE);
					    	chat_in_voice_image.setVoiceMessage(voiceMessage);
					    	chat_in_voice_image.setTag(voiceMessage);
					       
					    	// The duration is turned into whole seconds for the label. Above 2
					    	// seconds the bubble is widened with one "PP" pair per second, capped
					    	// at 10 pairs. Example: 3000 ms gives 3 and "PPPPPP"; 12000 ms gives
					    	// 12, capped to 10 pairs (20 characters).
					    	int iDuration = Math.round(voiceMessage.mDuration / 1000);
					    	chat_in_voice_duration.setText(iDuration + "\"");
					    	chat_in_voice_duration.setVisibility(View.VISIBLE);
					       
					    	if (iDuration > 2) {
					    		chat_in_voice_padding.setVisibility(View.VISIBLE);
					    		int iPaddingNumber = iDuration;
					    		if (iPaddingNumber > 10) {
					    			iPaddingNumber = 10;
					    		}
					    		StringBuilder sPadding = new StringBuilder();
					    		for (int i = 0; i < iPaddingNumber; ++i) {
					    			sPadding.append("PP");
					    		}
					    		chat_in_voice_padding.setText(sPadding);
					    	}
					    	break;
			   
					    case Picture:
					    	PictureMessage pictureMessage = (PictureMessage) message;
					    	// When the bitmap is not yet available, the view shows a placeholder
					    	// and is tagged with the message. The IMAGE_LOADED handler later finds
					    	// the view by that tag and sets the real image.
					    	Bitmap image = pictureMessage.getImage(mHandler);
					    	if (image != null) {
					    		setImageViewSize(chat_in_image, image);
					    		mImages.add(image);
					    		Drawable drawable = new BitmapDrawable(getResources(), image);
					    		chat_in_image.setImageDrawable(drawable);
					    	} else {
					    		chat_in_image.setTag(pictureMessage);
					    		chat_in_image.setImageResource(R.drawable.button7img_a);
					    	}
					    	chat_in_image.setVisibility(View.VISIBLE);
					    	break;
					    }
					}			    	

					TextView friendNickname = (TextView) convertView.findViewById(R.id.chat_in_nickname);
					friendNickname.setVisibility(View.GONE);
					//判断是否是群聊
					ImageView friendHeadImage = (ImageView) convertView.findViewById(R.id.chat_in_head_icon);
					friendHeadImage.setTag(null);
					friendHeadImage.setImageResource(R.drawable.head_icon_02);
					
					// In a group, mFrom is the sender's name inside the group, so the member is
					// looked up by that name. Any failure is swallowed and leaves the default head
					// icon with no nickname. The nickname is shown only when the group's alias
					// switch is "1".
					if (mIsGroupChat) {
						try {
							//如果是群聊，则message中的message.mFrom是发送者在群中的名称而非username
							//通过mFrom来找到userInfo
							UserInfo userInfo = mGroupInfo.getUserInfoByName(message.mFrom);
							if (userInfo != null) {
								MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(userInfo.mPhotoUrl), null).showImage(friendHeadImage, 1003, this);
								//判断是否使用群别名							    
								if(mGroupInfo.mRemote.mAliasSwitch.equals( "1")){
									friendNickname.setText(userInfo.getGroupNickname());
									friendNickname.setVisibility(View.VISIBLE);
								}	
							}
						} catch (Exception e) {
						}						
						//如果是群聊，点击头像后打开好友资料页
						FriendInfo friend = MyApp.getInstance().mFriendManager.getGroupFriend(message.mFrom);
						friendHeadImage.setOnClickListener(friend);
					} else {
						//如果是好友聊天，则message.mFrom就是mFriendInfo的username
						//此时点击头像，直接跳到好友详情
						friendHeadImage.setOnClickListener(new OnClickListener(){		
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setAction("com.drasavia.aiwoba.action.UserProfile");
								intent.putExtra("username", mFriendInfo.mUsername);
								startActivity(intent);
							}				    				
						});
						MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(mFriendInfo.mPhotoUrl), null).showImage(friendHeadImage, 1003, this);
					}
				}
				break;
				
				case out:
				{
					TextView chat_out_time = (TextView) convertView.findViewById(R.id.chat_out_time);
					chat_out_time.setVisibility(View.VISIBLE);
					if(position>0)
					{
						ChatMessage last = (ChatMessage) getItem(position - 1);
						long delt = message.mDate.getTime()-last.mDate.getTime();
						if((delt) < 60000){
							chat_out_time.setVisibility(View.GONE);
						}
					}
					String sOut = today.equals(msgDate) ? sdfTime.format(message.mDate) : sdfDateTime.format(message.mDate);
					chat_out_time.setText(sOut);

					TextView chat_out_msg = (TextView) convertView.findViewById(R.id.chat_out_msg);
					chat_out_msg.setVisibility(View.GONE);
					
					AudioPlayImageView chat_out_voice_image = (AudioPlayImageView) convertView.findViewById(R.id.chat_out_voice_image);
					chat_out_voice_image.setTag(null);
					chat_out_voice_image.setVisibility(View.GONE);

					ImageView chat_out_image = (ImageView) convertView.findViewById(R.id.chat_out_image);
					chat_out_image.setTag(null);
					chat_out_image.setVisibility(View.GONE);

					ImageView chat_out_video_play = (ImageView) convertView.findViewById(R.id.chat_out_video_play);
					chat_out_video_play.setVisibility(View.GONE);

					TextView chat_out_voice_duration = (TextView) convertView.findViewById(R.id.chat_out_voice_duration);
					chat_out_voice_duration.setVisibility(View.GONE);
					
					TextView chat_out_voice_padding = (TextView) convertView.findViewById(R.id.chat_out_voice_padding);
					chat_out_msg.setVisibility(View.GONE);
					chat_out_voice_padding.setText("");
					
					ProgressBar chat_out_progressbar = (ProgressBar) convertView.findViewById(R.id.chat_out_progressbar);
					chat_out_progressbar.setVisibility(View.GONE);

					LinearLayout chat_out_card = (LinearLayout) convertView.findViewById(R.id.chat_out_card);
					chat_out_card.setVisibility(View.GONE);

					// 防止上次未完成的后台任务的 ProgressBar 与当前待设置的 ProgressBar 重复
					HttpUploadTask uploadTask = (HttpUploadTask) chat_out_progressbar.getTag();
					// Same detach step as for incoming rows, but for upload tasks on outgoing
					// rows.
					if ((uploadTask != null) && (uploadTask != message.mUploadTask)) {
						if (uploadTask.getProgressBar() == chat_out_progressbar) {
							uploadTask.mProgressBar = null;
						}
					}
					
					// 更新上次未完成的后台任务的 ProgressBar
					chat_out_progressbar.setTag(null);
					if (message.mUploadTask != null) {
						chat_out_progressbar.setVisibility(View.VISIBLE);					
						chat_out_progressbar.setTag(message.mUploadTask);
						message.mUploadTask.setProgressBar(chat_out_progressbar);
					}
                    //气泡
					FrameLayout chat_out_bubble = (FrameLayout) convertView.findViewById(R.id.chat_out_bubble);
					chat_out_bubble.setOnClickListener(message);
					chat_out_bubble.setOnLongClickListener(ChatFragment.this);
					chat_out_bubble.setTag(position);
					
					ImageView chat_out_sent_fail = (ImageView) convertView.findViewById(R.id.chat_out_sent_fail);
					chat_out_sent_fail.setVisibility(View.GONE);
					
					// Only failed sends show the retry marker. It carries the row position so
					// onClick can find the message to resend.
					if (message.mSent == MsgSentState.sentfail) {
						chat_out_sent_fail.setVisibility(View.VISIBLE);
						chat_out_sent_fail.setTag(position);
						chat_out_sent_fail.setOnClickListener(ChatFragment.this);
					}

					switch (message.mMsgType) {
					case Text:
						TextMessage textMessage = (TextMessage) message;
						chat_out_msg.setText(TextToFace.replace(textMessage.mMessageContent));
						chat_out_msg.setVisibility(View.VISIBLE);
						break;			

					case Voice:
						VoiceMessage voiceMessage = (VoiceMessage) message;	
						chat_out_voice_image.setVisibility(View.VISIBLE);
						chat_out_voice_image.setVoiceMessage(voiceMessage);
						chat_out_voice_image.setTag(voiceMessage);
						
						int iDuration = Math.round(voiceMessage.mDuration / 1000);
						chat_out_voice_duration.setText(iDuration + "\"");
						chat_out_voice_duration.setVisibility(View.VISIBLE);
						
						if (iDuration > 2) {
							chat_out_voice_padding.setVisibility(View.VISIBLE);
							int iPaddingNumber = iDuration;
							if (iPaddingNumber > 10) {
								iPaddingNumber = 10;
							}
							StringBuilder sPadding = new StringBuilder();
							for (int i = 0; i < iPaddingNumber; ++i) {
								sPadding.append("PP");
							}
							chat_out_voice_padding.setText(sPadding);
						}
						break;
						
					case Picture:
						PictureMessage pictureMessage = (PictureMessage) message;
						Bitmap image = pictureMessage.getImage(mHandler);
						if (image != null) {
							setImageViewSize(chat_out_image, image);
							mImages.add(image);
							Drawable drawable = new BitmapDrawable(getResources(), image);
							chat_out_image.setImageDrawable(drawable);
						} else {
							chat_out_image.setImageResource(R.drawable.button7img_a);
							chat_out_image.setTag(pictureMessage);
						}
						chat_out_image.setVisibility(View.VISIBLE);
						break;
						
					}

					// The user's own head icon, loaded from the profile photo URL. Tapping it
					// opens the profile screen for the local user.
					ImageView myHeadImage = (ImageView) convertView.findViewById(R.id.chat_out_head_icon);
					myHeadImage.setOnClickListener(new OnClickListener(){		
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setAction("com.drasavia.aiwoba.action.UserProfile");
							intent.putExtra("username", MyApp.mUserInfo.mUsername);
							startActivity(intent);
						}				    				
					});
					MyApp.mHeadIconCache.getImageLoader(MyApp.mUrlConstruct.getFullUrl(MyApp.mUserInfo.mPhotoUrl), null).showImage(myHeadImage, 1003, this);
				}
				break;
				
				// System rows only show the text of a TextMessage. They have no time label, bubble
				// or click handling.
				case system:
					TextView chat_system_msg = (TextView) convertView.findViewById(R.id.item_chat_system_message);
					TextMessage textMessage = (TextMessage) message;
					chat_system_msg.setText(textMessage.mMessageContent);
					break;
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Sizes the view to the bitmap's pixel dimensions multiplied by the screen density. Example: a
	 * 120x90 bitmap at density 2.0 becomes a 240x180 view.
	 */
	public void setImageViewSize(ImageView view, Bitmap bitmap) {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = (int) (bitmap.getWidth() * dm.density);
		int height = (int) (bitmap.getHeight() * dm.density);
		LayoutParams para = view.getLayoutParams();
		para.height = height;
		para.width = width;
		view.setLayoutParams(para);
	}

	/**
	 * Bottom dialog offering camera, gallery or cancel. Each button dismisses mDialog first. The
	 * result comes back in onActivityResult under CAMERA_REQUEST_CODE or IMAGE_REQUEST_CODE.
	 */
	private void showPictureDialog() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_picture, null);
		
		Button camera = (Button) dialogView.findViewById(R.id.picture_dialog_camera);
		camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The capture path is chosen and stored before the camera starts, because the
				// camera writes to that file and returns no path. CAMERA_REQUEST_CODE then
				// confirms whatever mFilePath holds.
				mFilePath = FileHelper.createPictureFilePath(MyApp.mUserInfo.mUsername);
				intentFromCapture.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mFilePath)));
				startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
			}
		});
		
		Button disk = (Button) dialogView.findViewById(R.id.picture_dialog_disk);
		disk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				Intent intentFromGallery = new Intent();
				intentFromGallery.setType("image/*"); // 设置文件类型
				intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
			}
			
		});
		
		Button cancel = (Button) dialogView.findViewById(R.id.picture_dialog_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}			
		});
		
		mDialog = new Dialog(getActivity(),R.style.mydialog);
		mDialog.setContentView(dialogView);
		
		Window window = mDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog is 95% of the display width. Example: 1080 px gives Math.round(1026.0) = 1026
		// px.
		lp.width = (int) Math.round(getActivity().getWindowManager().getDefaultDisplay().getWidth() * 0.95);
		window.setAttributes(lp);

		mDialog.show();
		
	}

	/**
	 * The face picker is seeded with the current input text. OK sends the picker's text after the
	 * same sensitive-word check as the send button. Cancel copies the picker's text back into the
	 * input field with faces rendered and puts the cursor at its end.
	 */
	private void showFaceDialog() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_face, null);

		mFaceLayout = (FaceLayout) dialogView.findViewById(R.id.face_facelayout);
		mFaceLayout.setMessage(mMessage.getText().toString());

		mDialog = new Dialog(getActivity(),R.style.mydialog);
		mDialog.setContentView(dialogView);

		Button ok = (Button) dialogView.findViewById(R.id.face_ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!checkWord(mFaceLayout.getMessage())){
					showWarning("您发送的信息中含有敏感词汇，请检查后再发送!");
					return;
				}
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				sendText(mFaceLayout.getMessage());
				mMessage.setText("");
				mFaceLayout = null;
			}
		});

		Button cancel = (Button) dialogView.findViewById(R.id.face_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				// The cursor position uses the raw text length, not the length of the replaced
				// text, so the raw text is read before mMessage is changed.
				String sMessage = mFaceLayout.getMessage();
				mMessage.setText(TextToFace.replace(sMessage));
				mMessage.setSelection(sMessage.length());
				mFaceLayout = null;
			}
		});

		Window window = mDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int) Math.round(getActivity().getWindowManager().getDefaultDisplay().getWidth() * 0.95);
		window.setAttributes(lp);

		mDialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results run the request handling and reach super. A cancelled or failed login
		// closes the chat, while other non-OK results are ignored.
		if (resultCode == Activity.RESULT_OK) { 
			switch (requestCode) { 
			case IMAGE_REQUEST_CODE: 
				if (data != null) { 
					Uri uri = data.getData(); // 获得图片的uri 
	
					String[] proj = { MediaStore.Images.Media.DATA }; 
					//好像是android多媒体数据库的封装接口，具体的看Android文档 
					Cursor actualimagecursor = getActivity().managedQuery(uri, proj, null, null, null); 
					// The gallery path is resolved through the media DATA column. A missing cursor
					// or an empty result stops the flow without sending.
					if (actualimagecursor == null) 
						break;
					// 按我个人理解 这个是获得用户选择的图片的索引值 
					int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
					// 将光标移至开头 ， 
					if (!actualimagecursor.moveToFirst()) 
						break;
					// 最后根据索引值获取图片路径 
					mFilePath = actualimagecursor.getString(actual_image_column_index); 
					// a provider without a file path gives nothing to send
					if (mFilePath != null) 
						startPhotoConfirm();
				} 
				break;
				
			// The camera result relies on the mFilePath stored before capture, so no intent data
			// is read here.
			case CAMERA_REQUEST_CODE:
				startPhotoConfirm();
				break;
		   // The confirm screen's OK result leads to the picture actually being compressed and
		   // sent.
		   case PICTURE_CONFIRM_REQUEST_CODE:
			   if(resultCode==Activity.RESULT_OK)
			    sendPicture();					
				break;
				
		   case VIDEO_REQUEST_CODE:
			   if (data != null) { 
				   Uri uri = data.getData(); 

				   String[] proj = { MediaStore.Images.Media.DATA }; 
				   Cursor actualvideocursor = getActivity().managedQuery(uri, proj, null, null, null); 
				   int actual_video_column_index = actualvideocursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
				   actualvideocursor.moveToFirst(); 
				   mFilePath = actualvideocursor.getString(actual_video_column_index); 
				   startVideoConfirm();
			   } 
			   break;
		   case VIDEO_CAMERA_REQUEST_CODE:
			   if (data != null) { 
				   Uri uri = data.getData(); 

				   String[] proj = { MediaStore.Images.Media.DATA }; 
				   Cursor actualvideocursor = getActivity().managedQuery(uri, proj, null, null, null); 
				   int actual_video_column_index = actualvideocursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
				   actualvideocursor.moveToFirst(); 
				   mFilePath = actualvideocursor.getString(actual_video_column_index); 
				   startVideoConfirm();
			   } 
			   break;
		   case CARD_REQUEST_CODE:
			   if(data!=null)
			   {
				  mCardname = data.getStringExtra("username");
				  // A returned username starts the card confirmation step. Without one, the method
				  // returns early and super.onActivityResult is not called.
				  if(mCardname!=null)
				  {
					  Intent intentForContact = new Intent();
					  intentForContact.putExtra("cardname", mCardname);
					  if (mIsGroupChat)
					    intentForContact.putExtra("groupname", mGroupInfo.mGroupName);
					  else
						intentForContact.putExtra("friendname", mFriendInfo.getUsername());
					  startActivityForResult(intentForContact, CARD_CONFIRM_CODE);		   
				  }
				  else
					  return;
			   }
				break;
		   }		  
		   super.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == LOGIN_CODE) {
			getActivity().finish();
		}
	} 

	/**
	 * Hands the chosen path to the picture confirm activity. Its OK result comes back as
	 * PICTURE_CONFIRM_REQUEST_CODE.
	 */
	public void startPhotoConfirm() {
		Intent intent = new Intent();
		intent.putExtra("SendFilePath", mFilePath);
		intent.setClass(getActivity(), ConfirmPictureActivity.class);
		startActivityForResult(intent, PICTURE_CONFIRM_REQUEST_CODE);
	}	
	
	public void startVideoConfirm() {
		Intent intent = new Intent();
		intent.putExtra("SendFilePath", mFilePath);
		startActivityForResult(intent, VIDEO_CONFIRM_REQUEST_CODE);
	}	
	
	/**
	 * Null or empty text is ignored. Otherwise the input is cleared, the message is added to the
	 * history, sent, and the list is redrawn and scrolled to the end.
	 */
	public void sendText(String sMessage) {
		if ((sMessage != null) && (!sMessage.equals(""))) {
			TextMessage textMessage = new TextMessage();
			textMessage.mMessageContent = sMessage;
			mMessage.setText("");
			this.setMsgAttr(textMessage);
			this.sendMessage(textMessage);
			updateView();
		}
	}
	
	//设置消息来源,并添加到聊天记录
	private void setMsgAttr(ChatMessage msg) {
		// Every message built here is outgoing. For a group, both the group name and the recipient
		// are the group name. The message is added to the target's history here, before any send
		// or upload starts, so it is listed right away.
		msg.mMsgDirection = MsgDirection.out;
		if (mGroupInfo != null) {
			msg.mGroupname = mGroupInfo.mGroupName;
			msg.mTo = mGroupInfo.mGroupName;
			mGroupInfo.addNewMessage(msg,false);
		} else if (mFriendInfo != null) {
			msg.mTo = mFriendInfo.getUsername();
			mFriendInfo.addNewMessage(msg);
		}		
	}

	/**
	 * Closes the screen if the target was removed or replaced. Otherwise it rebinds the current
	 * list, redraws and jumps to the newest row.
	 */
	private void updateView() {
		if (isDeleted()) {
			getActivity().finish();
			return;
		}
		this.initList();
		mAdapter.notifyDataSetChanged();
		mListView.setSelection(mAdapter.getCount() - 1);
	}
	
	/**
	 * Messages with a file go through an upload task first. The rest go straight to the connection
	 * manager. SendVoiceMessage makes the same choice.
	 */
	private void resendMessage(ChatMessage msg) {
		if (msg.needUploadFile()) {
			msg.mUploadTask = new HttpUploadTask(msg);
			msg.mUploadTask.execute("uploading");
		} else {
			this.sendMessage(msg);
		}
	}
		
	/**
	 * Sending runs on the manager's thread and reports back through mHandler. With no manager the
	 * message stays in the history unsent.
	 */
	private void sendMessage(ChatMessage msg) {
		XMPPConnectionManager manager = MyApp.getXMPPConnectionManager();
		if (manager != null) {
			manager.sendMessageByThread(mHandler, msg);
		}
	}
	
	/**
	 * The photo is first compressed to a file within 1024x1024. A thumbnail within
	 * PictureMessage's maximum size is then decoded, scaled and given rounded corners. The file
	 * path is what the upload uses, while the bitmap is kept for display, both directly and
	 * through a soft reference.
	 */
	public void sendPicture() {
		int reqWidth =1024;
		int reqHeight =1024;
		mFilePath = BitmapHelper.compressPhoto(mFilePath,reqWidth,reqHeight,1003);
		Bitmap image = BitmapHelper.decodeSampledBitmapFromPath(mFilePath,PictureMessage.MAX_WIDTH,PictureMessage.MAX_HEIGHT,1003);
		image = BitmapHelper.sacleBitmap(image,PictureMessage.MAX_WIDTH,PictureMessage.MAX_HEIGHT);
		image = BitmapHelper.toRoundCorner(image, PictureMessage.CORNER_RADIUS);
		PictureMessage pictureMessage = new PictureMessage();
		pictureMessage.mImage = image;
		pictureMessage.mPath = mFilePath;
		pictureMessage.mViewImage = new SoftReference<Bitmap>(image);
		setMsgAttr(pictureMessage);
		pictureMessage.mUploadTask = new HttpUploadTask(pictureMessage);
		pictureMessage.mUploadTask.execute("uploading");
		updateView();
	}

	/**
	 * Called by the record button with the recorded file and its length, which is stored as the
	 * message duration.
	 */
	public void SendVoiceMessage(String filePath,long intervalTime) {
		VoiceMessage msg = new VoiceMessage();
		msg.mPath = filePath;
		msg.mDuration = intervalTime;
		setMsgAttr(msg);		
		if (msg.needUploadFile()) {
			msg.mUploadTask = new HttpUploadTask(msg);
			msg.mUploadTask.execute("uploading");
		} else {
			this.sendMessage(msg);
		}
		updateView();
	}
	/**
	 * Options are built from the user's point balance. Paying is offered only with points above 0,
	 * and earning points only when either completion or auth points is 0. The click handler
	 * compares the chosen text instead of its index because the option list varies. Example: 0
	 * points with both other counters nonzero leaves only the upgrade option. The hint reads
	 * mFriendInfo, so the shown callers invoke this only in friend chats.
	 */
	public void showBuyHintDialog(){
		if(this.getActivity() != null)
		{
			List<String> itemList = new ArrayList<String>();
			if(MyApp.mUserInfo.mPoints > 0) itemList.add("支付红豆");
			if(MyApp.mUserInfo.mCompletePoints == 0 || MyApp.mUserInfo.mAuthPoints==0)
				itemList.add("完善资料领红豆");
			itemList.add("换取红豆/升级会员");
			final String[] items = itemList.toArray(new String[itemList.size()]);
			String hint = "现有"+MyApp.mUserInfo.mPoints+"颗红豆, 与"+mFriendInfo.getNickname()+"聊天需消耗1颗, 是否继续?";
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(hint)
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(items[which].equals("支付红豆"))
					{
					   if(MyApp.mUserInfo.mPoints > 0) payPoints(); 
					}
					else if(items[which].equals("完善资料领红豆"))
					{
					   Intent intent = new Intent();
					   intent.setAction("com.drasavia.aiwoba.action.FreepaymentActivity");
					   startActivity(intent);	
					}
					else if(items[which].equals("换取红豆/升级会员"))
					{
					   Intent intent = new Intent();
					   intent.setAction("com.drasavia.aiwoba.action.LevelActivity");
					   startActivity(intent);					
					}
				}			
			}).setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
			dialog.show();
		}
	}
    
	/**
	 * Runs the purchase on a worker thread. The background part posts the friend's username to the
	 * chat purchase endpoint, refreshes the friend's purchase flag, and returns true. The post
	 * part then decreases the local point count and redraws, so locked rows unlock when the flag
	 * is now set.
	 */
	public void payPoints() {
		mHandler.excuteByThread(getActivity(),"正在支付",new OnBackAndPostListener(){
			@Override
			public void postExecute(Object result, Exception e) {
				if(result!=null)
				{
					MyToast.show(getActivity(), "支付成功");
					MyApp.mUserInfo.mPoints--;
				}
				else if(e!=null)
				{
				    MyToast.showFailure(getActivity(), e.getMessage());
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public Object doinBackground(Object arg0) throws MyException {
				Map<String,String> map = new HashMap<String ,String>();
				map.put("tgt_username", mFriendInfo.mUsername);
				MyJson json = new MyJson();
				json.postInfo("http://api.example:6060/app/localuser/chat/api.php?m=user&a=buyChat", map);
				mFriendInfo.downloadChatBuyed();				
				return true;
			}			
		});			
	}	
    /**
     * Drops only the references this fragment holds to drawn bitmaps. Views that already show them
     * keep their drawables.
     */
    @Override
   	public void onLowMemory() {
   		super.onLowMemory();
   		mHeadImages.clear();
   		mImages.clear();
   	}
       
   	/**
   	 * Null or empty text always passes. Otherwise any stored word found as a substring rejects the
   	 * text. Example: with "ab" stored, "xaby" fails and "xay" passes.
   	 */
   	public boolean checkWord(String word){
   	    if(word == null || "".equals(word))
   	    	return true;
           for(int i = 0; i< wordlist.size(); i++){
          	 String string = wordlist.get(i);
               if(word.contains(string)){
                      return false;
               }
           }

		return true;
   	}        

   	/**
   	 * Reads "size" entries stored under "word0", "word1" and so on from the "word" preferences. An
   	 * entry that is missing adds a fixed placeholder string.
   	 */
   	public void getWord(){
   	   SharedPreferences sp = getActivity().getSharedPreferences("word", 0);
   	   int size = sp.getInt("size", 0);
   	   for(int i=0; i< size; i++){       	   
   		   String string = sp.getString("word"+i, "xxx");        	   
   		   wordlist.add(string);
   	   }
   	}
   	  
   	public void showWarning(String waring){
   		AlertDialog alert= new AlertDialog.Builder(getActivity()).setMessage(waring).setPositiveButton("确定",new DialogInterface.OnClickListener() {
   	        @Override
   	        public void onClick(DialogInterface dialog, int which) {		            
   	            dialog.dismiss();
   	        }
   	    }).show();    		
   	}
	
	/**
	 * Holds the fragment through a WeakReference, so queued messages do not keep a finished
	 * fragment alive. Each message is dropped when the fragment has been collected.
	 */
	private static class ChatFragmentHandler extends MyMsgHandler {
		WeakReference<ChatFragment> mFragment;  
		
	    ChatFragmentHandler(ChatFragment fragment) {  
	    	mFragment = new WeakReference<ChatFragment>(fragment);  
	    }

	    @Override
	    public void handleMessage(Message msg) {
	    	final ChatFragment fragment = mFragment.get();
	        if (fragment != null) {
	        	switch (msg.what) {
	        	case DOWNLOADING_FILE:
					fragment.initList();
					fragment.mAdapter.notifyDataSetChanged();
					break;

	        	case SEND_MESSAGE_SUCCESS:
	        		fragment.mAdapter.notifyDataSetChanged();
					fragment.ScrollToBottom(20);
	        		break;

	        	case SEND_MESSAGE_FAIL:
	        		fragment.mAdapter.notifyDataSetChanged();
					fragment.ScrollToBottom(20);
	        		break;
					
				// Shows a loaded head image on every list view tagged with that FriendInfo.
				// findViewWithTag returns one view at a time, so each tag is cleared after use;
				// without that the loop would never end.
				case HEAD_IMAGE_LOADED_SUCCESS:					
					FriendInfo friend = (FriendInfo) msg.obj;
					if (friend != null) {
						Bitmap headImage = friend.mHeadImage.get();
						if (headImage != null) {
							Drawable drawable = new BitmapDrawable(fragment.getResources(), headImage);
							fragment.mHeadImages.put(friend.getUsername(), headImage);
							ImageView headImageView = (ImageView) fragment.mListView.findViewWithTag(friend);
							while (headImageView != null) {
								headImageView.setImageDrawable(drawable);
								headImageView.setTag(null);
								headImageView = (ImageView) fragment.mListView.findViewWithTag(friend);
							}
						}
					}
					break;

				// Both load results close the chat activity.
				case LOAD_DATA_SUCCESS:
				case LOAD_DATA_FAIL:
					fragment.getActivity().finish();
					break;					
					
				case RECEIVE_MESSAGE:
					fragment.initList();
					fragment.mAdapter.notifyDataSetChanged();	
					fragment.ScrollToBottom(20);
					break;
					
				// A finished download acts only for the message last handled by MESSAGE_CLICKED. A
				// voice message starts playing and a picture opens its confirm activity. Downloads
				// for other rows change nothing here.
				case DOWNLOAD_FILE_SUCCESS: {
					ChatMessage chatMessage = (ChatMessage) msg.obj;
					if (chatMessage == null) {
						break;
					}
					switch (chatMessage.mMsgType) {
					case Voice: {
						View view = fragment.mListView.findViewWithTag(chatMessage);
						if ((view != null) && (view instanceof AudioPlayImageView)) {								
							AudioPlayImageView audioView = (AudioPlayImageView) view;
							if (fragment.mCurrentClickedMsg == chatMessage) {
								audioView.setVoiceMessage((VoiceMessage) chatMessage);
								audioView.startPlay();
							}
						}
						break; }
						
					case Picture: {
						if (fragment.mCurrentClickedMsg == chatMessage) {
							PictureMessage pictureMessage = (PictureMessage) chatMessage;
							pictureMessage.startConfirmActivity(fragment.getActivity());
						}
						break; }
						
					default:
						break;
					}
					break; }
					
				// After a failed download, the view tagged with the message is hidden if it is a
				// ProgressBar.
				case DOWNLOAD_FILE_FAIL: {
					ChatMessage chatMessage = (ChatMessage) msg.obj;
					if (chatMessage != null) {
						View view = fragment.mListView.findViewWithTag(chatMessage);
						if ((view != null) && (view instanceof ProgressBar)) {
							// 通知 View 不需要显示进度条了
							ProgressBar progressBar = (ProgressBar) view;
							progressBar.setVisibility(ProgressBar.GONE);
						}
					}
					break; }
					
				// The view tagged with the picture message has its tag removed before use, so a
				// later event for the same message cannot match it again. It is then sized and
				// filled from the soft-referenced bitmap if that bitmap is still alive.
				case IMAGE_LOADED_SUCCESS: {
					ChatMessage chatMessage = (ChatMessage) msg.obj;
					if ((chatMessage != null) && (chatMessage.mMsgType == MsgType.Picture)) {
						View view = fragment.mListView.findViewWithTag(chatMessage);
						if ((view != null) && (view instanceof ImageView)) {
							view.setTag(null);
							PictureMessage pictureMessage = (PictureMessage) chatMessage;
							ImageView imageView = (ImageView) view;
							Bitmap image = pictureMessage.mViewImage.get();
							if (image != null) {
								fragment.setImageViewSize(imageView, image);
								fragment.mImages.add(image);
								Drawable drawable = new BitmapDrawable(fragment.getResources(), image);
								imageView.setImageDrawable(drawable);
							}
						}
					}
					break; }
					
				case IMAGE_LOADED_FAIL: {
					ChatMessage chatMessage = (ChatMessage) msg.obj;
					if ((chatMessage != null) && (chatMessage.mMsgType == MsgType.Picture)) {
						View view = fragment.mListView.findViewWithTag(chatMessage);
						if ((view != null) && (view instanceof ImageView)) {
							view.setTag(null);
						}
					}
					break; }
					
				// First stops the voice that is playing for the previously clicked message.
				// Clicking the same voice while it plays only stops it and returns, so the current
				// message is kept. Any other click becomes the current message, and a voice
				// message then starts playing if its view is on screen.
				case MESSAGE_CLICKED: {		
					ChatMessage chatMessage = (ChatMessage) msg.obj;
					if (chatMessage != null) {
						if (fragment.mCurrentClickedMsg != null) {
							switch (fragment.mCurrentClickedMsg.mMsgType) {
							case Voice:
								AudioPlayImageView audioView = (AudioPlayImageView) fragment.mListView.findViewWithTag(fragment.mCurrentClickedMsg);
								if (audioView != null) {
									if ((fragment.mCurrentClickedMsg == chatMessage) && audioView.mIsPlaying) {
										// 再次点击正在播放的语音只停止播放
										audioView.stopPlay();
										return;
									}
									audioView.stopPlay();
								}
								break;
							}
						}
						
						// 切换当前单击项
						fragment.mCurrentClickedMsg = chatMessage;
						switch (chatMessage.mMsgType) {
						case Voice:
							AudioPlayImageView audioView = (AudioPlayImageView) fragment.mListView.findViewWithTag(chatMessage);
							if (audioView != null) {
								audioView.startPlay();
							}
							break;
						}
					}
					break; }					
	        	}
	      }
	    }
	}
}
