/*
 * Turns server JSON responses into the app's data objects: version info, a verification code,
 * users, children, chat groups, and comments with nested replies and photos. The readers that take
 * a node name work on the inherited jsonObj, while the JSONObject overloads parse a single
 * element, so each list reader walks a named array and hands every entry to the matching
 * single-element reader. Each field is read in its own try block, with id-like fields reported
 * through throwAlways and the rest through throwWhenDebug.
 */
package com.drasavia.aiwobac.tools;

import com.drasavia.aiwobac.chat.data.RemoteGroupInfo;
import com.drasavia.aiwobac.data.ChildInfo;
import com.drasavia.aiwobac.data.CommentInfo;
import com.drasavia.aiwobac.data.PhotoInfo;
import com.drasavia.aiwobac.data.UserInfo;
import com.yusan.lib.exception.MyDebugException;
import com.yusan.lib.exception.MyException;
import com.yusan.lib.network.JsonHelper;
import com.yusan.lib.tools.NewVersionInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyJson extends JsonHelper {

	/**
	 * A missing or empty appinfo array goes to the outer catch; the inner catches report the ver
	 * and updatelink reads separately.
	 */
	public NewVersionInfo getVersionInfo() throws MyException {
		NewVersionInfo info = new NewVersionInfo();
		try {
			JSONArray array = jsonObj.getJSONArray("appinfo");
			// Only the first appinfo entry is read; any later entries are ignored.
			JSONObject object = array.getJSONObject(0);
			try {
				info.mVersionName = object.getString("ver");
			} catch (Exception e) {
				new MyDebugException(e).throwAlways();
			}
			try {
				info.mUrl = object.getString("updatelink");
			} catch (Exception e) {
				new MyDebugException(e).throwAlways();
			}
		} catch (Exception e) {
			new MyDebugException(e).throwAlways();
		}
		return info;
	}

	/***
	 * 获取验证码
	 * 
	 * @return 验证码
	 * @throws MyException
	 */
	public String getVerificationCode() throws MyException {
		String code = null;
		try {
			// Reads the top-level code field of the response held in jsonObj.
			code = jsonObj.getString("code");
		} catch (Exception e) {
			new MyDebugException(e).throwAlways();
		}
		return code;
	}

	public List<UserInfo> getUserInfoList(String node) throws MyException {
		List<UserInfo> result = new ArrayList<UserInfo>();
		try {
			JSONArray array = jsonObj.getJSONArray(node);
			// Entries are parsed in array order, and the same loop shape is used by the other list
			// readers below; if one entry fails and throwWhenDebug returns, the entries already
			// added stay in the result.
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				UserInfo subItem = getUserInfo(object);
				result.add(subItem);
			}
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug(jsonObj, node, new String[] {
					"", "null" });
		}
		return result;
	}

	public UserInfo getUserInfo(String node) throws MyException {
		JSONObject object = null;
		try {
			// If the node is missing, object stays null and is still passed on, so the overload's
			// try-wrapped reads fail one by one and report through their catches.
			object = jsonObj.getJSONObject(node);
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		return getUserInfo(object);
	}

	public UserInfo getUserInfo(JSONObject object) throws MyException {
		UserInfo result = new UserInfo();

		try {
			// id is the only user field reported through throwAlways; every other field here goes
			// through throwWhenDebug.
			result.mId = object.getString("id");
		} catch (Exception e) {
			new MyDebugException(e).throwAlways();
		}
		try {
			result.mUsername = object.getString("username");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mUserType = object.getString("user_type");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mNickname = object.getString("nickname");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mPassword = object.getString("real_password");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mSex = object.getString("sex");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		// What the user info form shows and sends back on save.
		result.mBirthday = getString(object, "birthday");
		result.mQQ = getString(object, "qq");
		result.mCity = getString(object, "city");
		result.mEmail = getString(object, "email");
		result.mAddress = getString(object, "address");
		result.mPhone = getString(object, "phone");
		try {
			// Only the first picture's pic value becomes the profile photo; an empty pics array
			// fails here and leaves mPhotoUrl unset.
			JSONArray array = object.getJSONArray("pics");
			JSONObject picObject = array.getJSONObject(0);
			result.mPhotoUrl = getString(picObject, "pic");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			// The purchase flag arrives as an integer: only 1 sets mChatBuyed, so 0 or 2 both give
			// false.
			int chatBuyedInt = object.getInt("subtype_1_buyed");
			result.mChatBuyed = (chatBuyedInt == 1);
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mPoints = object.getInt("points");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mCompletePoints = object.getInt("complete_points");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mAuthPoints = object.getInt("auth_points");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}

		return result;
	}

	public List<ChildInfo> getChildInfoList(String node) throws MyException {
		List<ChildInfo> result = new ArrayList<ChildInfo>();
		try {
			// Same pattern as getUserInfoList, with each entry handed to getChildInfo.
			JSONArray array = jsonObj.getJSONArray(node);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				ChildInfo subItem = getChildInfo(object);
				result.add(subItem);
			}
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug(jsonObj, node, new String[] {
					"", "null" });
		}
		return result;
	}

	public ChildInfo getChildInfo(JSONObject object) throws MyException {
		ChildInfo result = new ChildInfo();

		try {
			result.mId = object.getString("id");
		} catch (Exception e) {
			new MyDebugException(e).throwAlways();
		}
		try {
			result.mChildName = object.getString("childname");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mSchool = object.getString("school");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			// The JSON keys do not match the field names here: class fills mGrade, and care below
			// fills mInterest.
			result.mGrade = object.getString("class");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mBirthday = object.getString("birthday");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mSex = object.getString("sex");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mInterest = object.getString("care");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mHealth = object.getString("health");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mPhotoUrl = object.getString("photo");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		return result;
	}

	public List<RemoteGroupInfo> getGroupInfoList(String node)
			throws MyException {
		List<RemoteGroupInfo> result = new ArrayList<RemoteGroupInfo>();
		try {
			JSONArray array = jsonObj.getJSONArray(node);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				RemoteGroupInfo subItem = getGroupInfo(object);
				result.add(subItem);
			}
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug(jsonObj, node, new String[] {
					"", "null" });
		}
		return result;
	}

	public RemoteGroupInfo getGroupInfo(JSONObject object) throws MyException {
		RemoteGroupInfo result = new RemoteGroupInfo();

		try {
			// groupname and title both report through throwAlways, unlike the remaining group
			// fields.
			result.mGroupname = object.getString("groupname");
		} catch (Exception e) {
			new MyDebugException(e).throwAlways();
		}
		try {
			result.mTitle = object.getString("title");
		} catch (Exception e) {
			new MyDebugException(e).throwAlways();
		}
		try {
			result.mTopic = object.getString("topic");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mCity = object.getString("city");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mCounty = object.getString("county");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mSubject = object.getString("subject");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			// The disc key fills mDescription.
			result.mDescription = object.getString("disc");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mAdmin = object.getString("admin");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mStatus = object.getString("status");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mAlert = object.getString("alert");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mAlias = object.getString("alias");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mAliasSwitch = object.getString("aliasswitch");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mCollect = object.getString("collect");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		return result;
	}

	/**
	 * The jsonObj parameter hides the inherited field, which lets getCommentInfo call this on a
	 * single comment element to read its own subcomment array.
	 */
	public List<CommentInfo> getCommentInfoList(JSONObject jsonObj, String node)
			throws MyException {
		List<CommentInfo> result = new ArrayList<CommentInfo>();
		try {
			JSONArray array = jsonObj.getJSONArray(node);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CommentInfo subItem = getCommentInfo(object);
				result.add(subItem);
			}
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug(jsonObj, node, new String[] {
					"", "null" });
		}
		return result;
	}

	public CommentInfo getCommentInfo(JSONObject object) throws MyException {
		CommentInfo result = new CommentInfo();
		try {
			result.mId = object.getString("id");
		} catch (Exception e) {
			new MyDebugException(e).throwAlways();
		}
		try {
			result.mUsername = object.getString("username");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			// The name key fills mNickname, and commtime below fills mTime, the string that
			// CommentInfo.compare orders by.
			result.mNickname = object.getString("name");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mUserPhotoUrl = object.getString("pic");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mParentId = object.getString("parent_id");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mReplyTo = object.getString("replyto");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mDisc = object.getString("disc");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mTime = object.getString("commtime");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		// Photos and replies are read from this comment element itself, and the reply list
		// recurses through getCommentInfoList, so reply depth follows the response; when
		// throwWhenDebug returns, a missing array yields an empty list rather than null.
		result.mPhotoUrlList = getPhotoInfoList(object, "pics");
		result.mCommentList = getCommentInfoList(object, "subcomment");
		return result;
	}

	public List<PhotoInfo> getPhotoInfoList(JSONObject jsonObj, String node)
			throws MyException {
		List<PhotoInfo> result = new ArrayList<PhotoInfo>();
		try {
			JSONArray array = jsonObj.getJSONArray(node);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				PhotoInfo subItem = getPhotoInfo(object);
				result.add(subItem);
			}
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug(jsonObj, node, new String[] {
					"", "null" });
		}
		return result;
	}

	public PhotoInfo getPhotoInfo(JSONObject object) throws MyException {
		PhotoInfo result = new PhotoInfo();
		try {
			result.mId = object.getString("id");
		} catch (Exception e) {
			new MyDebugException(e).throwAlways();
		}
		try {
			// comment_id fills mParentId, tying the photo to the comment it belongs to.
			result.mParentId = object.getString("comment_id");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		try {
			result.mPhotoUrl = object.getString("pic");
		} catch (Exception e) {
			new MyDebugException(e).throwWhenDebug();
		}
		return result;
	}

	/**
	 * The result stays 0 unless the read succeeds; a missing key, or a value that is not a number,
	 * goes to throwAlways.
	 */
	public int getInt(JSONObject object, String key) throws MyException {
		int result = 0;
		try {
			result = object.getInt(key);
		} catch (Exception e) {
			new MyDebugException(e).throwAlways();
		}
		return result;
	}

}
