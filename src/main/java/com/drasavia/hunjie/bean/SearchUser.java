/*
 * Data holder for one search result row: profile basics, last-seen position and the auth and bind
 * markers, all as strings, with a picture list that starts empty.
 */
package com.drasavia.hunjie.bean;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchUser {
	public String id;
	public String username;
	public String nickname;
	public String birthday;
	public String desc;
	public String sex;
	/**
	 * Kept as a string, so sorting or comparing by distance needs parsing first.
	 */
	public String distance;
	public String last_visit;
	public String last_longitude;
	public String last_latitude;
	public String user_type;
	public String realname_auth;
	public String video_auth;
	public String house_auth;
	public String phone_bind;
	public String car_auth;
	public String email_bind;
	public String qq_bind;
	public String weibo_bind;

	public String height;
	public ArrayList<HashMap<String, String>> pics = new ArrayList<HashMap<String, String>>();
}
