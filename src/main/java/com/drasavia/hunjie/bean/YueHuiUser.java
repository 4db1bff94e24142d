/*
 * Data holder for one listed entry, with string fields for time, way, who pays and purpose, plus a
 * picture list that starts empty.
 */
package com.drasavia.hunjie.bean;

import java.util.ArrayList;
import java.util.HashMap;

public class YueHuiUser {
	public String id;
	public String username;
	public ArrayList<HashMap<String, String>> pics = new ArrayList<HashMap<String, String>>();
	public String nickname;
	public String desc;
	public String interested;
	public String time;
	public String way;
	public String who_pay;
	public String purpose;
	public String create_time;
	public String birthday;
}
