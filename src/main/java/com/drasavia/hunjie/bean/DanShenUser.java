/*
 * Data holder for one listed user: every scalar, even age and height, is a string, and the picture
 * list starts empty rather than null.
 */
package com.drasavia.hunjie.bean;

import java.util.ArrayList;
import java.util.HashMap;

public class DanShenUser {
	public String id;
	public String username;
	public String nickname;
	public String label;
	public String desc;
	public String interesters;
	public String create_time;
	public String from_username;
	public String sex;
	public String height;
	public String age;
	public String interested;
	public ArrayList<HashMap<String, String>> pics = new ArrayList<HashMap<String, String>>();
}
