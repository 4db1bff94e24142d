/*
 * Holds one reply with string fields and a picture list of string maps that starts empty, not
 * null.
 */
package com.drasavia.hunjie.bean;

import java.util.ArrayList;
import java.util.HashMap;

public class Comments {
	public String id;
	public String recommend_id;
	public String nickname;
	public String username;
	public String tgt_username;
	public String create_time;
	public String desc;
	public ArrayList<HashMap<String, String>> pics = new ArrayList<HashMap<String, String>>();
}
