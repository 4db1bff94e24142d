/*
 * Data holder for one person's full detail record, with contact, background and location fields
 * all held as strings. These cover height, age and salary too, so numeric use needs parsing first.
 */
package com.drasavia.hunjie.bean;

import java.util.ArrayList;
import java.util.HashMap;

public class DanshenDetail {
	public String id;
	public String username;
	/**
	 * labels and pics both start as empty lists of string maps, so callers can add to them without
	 * a null check; the scalar fields start null.
	 */
	public ArrayList<HashMap<String, String>> labels = new ArrayList<HashMap<String, String>>();
	public ArrayList<HashMap<String, String>> pics = new ArrayList<HashMap<String, String>>();
	public String nickname;
	public String from_type;
	public String from_username;
	public String desc;
	public String label;
	public String interesters;
	public String create_time;
	public String interested;
	public String sex;
	public String height;
	public String weixin;
	public String qq;
	public String weibo;
	public String email;
	public String phone;
	public String animal_sign;
	public String constellation;
	public String age;
	public String birthplace;
	public String race;
	public String blood_type;
	public String married;
	public String education;
	public String graduated_from;
	public String career;
	public String salary;
	public String house_situation;
	public String car_situation;
	public String country;
	public String city;
	public String district;
	public String address;
}
