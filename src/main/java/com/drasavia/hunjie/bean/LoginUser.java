/*
 * Holds the signed-in user's profile as public string fields and mirrors each setter into the
 * private SharedPreferences file "LoginUserInfo". The constructor opens that file and keeps one
 * editor. Every setter updates the field in memory and stages the same value under a key in that
 * editor, and nothing reaches storage until shareCommit is called. The class only writes
 * preferences: fields start null and are never loaded back from the file here. Assigning a public
 * field directly skips the editor, and the picture list is not persisted at all.
 */
package com.drasavia.hunjie.bean;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginUser {
	public String num;
	public String id;
	public String username;
	public String nickname;
	public String sex;
	public String age;
	public String constellation;
	public String birthday;
	public String birthplace;
	public String race;
	public String blood_type;
	public String height;
	public String married;
	public String marriage_status;
	public String desc;
	public String education;
	public String graduated_from;
	public String career;
	public String salary;
	public String country;
	public String province;
	public String city;
	public String district;
	public String address;
	public String user_type;
	public String vip_expire_date;
	public String points;
	public String scores;
	public String complete_points;
	public String auth_points;
	public String create_time;
	public String realname_auth;
	public String video_auth;
	public String house_situation;
	public String house_auth;
	public String car_situation;
	public String car_auth;
	public String phone_bind;
	public String phone;
	public String email_bind;
	public String email;
	public String qq_bind;
	public String qq;
	public String qq_token;
	public String weibo_bind;
	public String weibo;
	public String weibo_token;
	public String tgt_min_age;
	public String tgt_max_age;
	public String tgt_min_height;
	public String tgt_max_height;
	public String tgt_city;
	public String tgt_district;
	public String tgt_identity;
	public String tgt_house;
	public String tgt_married;
	public String tgt_education;
	public String tgt_salary;
	public String tgt_birthplace;
	public String last_visit;
	public String last_longitude;
	public String last_latitude;
	/**
	 * Stored as a plain string under the key "cookie". It is separate from the static CookieStore
	 * in Constant, and nothing here links the two.
	 */
	public String cookie;
	public String password;
	/**
	 * Unlike the other bean classes, this list starts null and is only built by setPics, so
	 * reading it before that call yields null.
	 */
	public ArrayList<HashMap<String, String>> pics;
	private SharedPreferences sharedP;
	/**
	 * Created once in the constructor and reused, so values staged by all setters build up in one
	 * batch until shareCommit.
	 */
	private SharedPreferences.Editor editor;
	private Context context;

	/**
	 * Requires a non-null Context. MODE_PRIVATE keeps the "LoginUserInfo" file private to the app.
	 * Two LoginUser instances each get their own editor over the same file, so for keys both
	 * staged, whichever commits last wins.
	 */
	public LoginUser(Context context) {
		super();
		this.context = context;
		this.sharedP = this.context.getSharedPreferences(
				"LoginUserInfo", Context.MODE_PRIVATE);
		this.editor = sharedP.edit();
	}
	/**
	 * Writes every value staged since construction or since the previous commit, in one
	 * synchronous write on the calling thread. The boolean result of commit is not passed back to
	 * the caller.
	 */
	public void shareCommit() {
		this.editor.commit();
	}
	/**
	 * Only stages removal of every key; the file is untouched until shareCommit. On commit,
	 * Android applies the clear before any puts in the same batch. So shareClear, then setters,
	 * then shareCommit leaves just the newly set keys. The in-memory fields keep their values.
	 */
	public void shareClear() {
		this.editor.clear();
	}
	/**
	 * Each setter follows the same two steps: set the field, then stage the value under a key
	 * equal to the field name. Passing null to putString acts as removing that key.
	 */
	public void setNum(String num) {
		this.num = num;
		this.editor.putString("num", num);
	}

	public void setId(String id) {
		this.id = id;
		this.editor.putString("id", id);
	}

	public void setUsername(String username) {
		this.username = username;
		this.editor.putString("username", username);
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
		this.editor.putString("nickname", nickname);
	}

	public void setSex(String sex) {
		this.sex = sex;
		this.editor.putString("sex", sex);
	}

	public void setAge(String age) {
		this.age = age;
		this.editor.putString("age", age);
	}

	public void setConstellation(String constellation) {
		this.constellation = constellation;
		this.editor.putString("constellation", constellation);
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
		this.editor.putString("birthday", birthday);
	}

	public void setBirthplace(String birthplace) {
		this.birthplace = birthplace;
		this.editor.putString("birthplace", birthplace);
	}

	public void setRace(String race) {
		this.race = race;
		this.editor.putString("race", race);
	}

	public void setBlood_type(String blood_type) {
		this.blood_type = blood_type;
		this.editor.putString("blood_type", blood_type);
	}

	public void setHeight(String height) {
		this.height = height;
		this.editor.putString("height", height);
	}

	public void setMarried(String married) {
		this.married = married;
		this.editor.putString("married", married);
	}

	public void setMarriage_status(String marriage_status) {
		this.marriage_status = marriage_status;
		this.editor.putString("marriage_status", marriage_status);
	}

	public void setDesc(String desc) {
		this.desc = desc;
		this.editor.putString("desc", desc);
	}

	public void setEducation(String education) {
		this.education = education;
		this.editor.putString("education", education);
	}

	public void setGraduated_from(String graduated_from) {
		this.graduated_from = graduated_from;
		this.editor.putString("graduated_from", graduated_from);
	}

	public void setCareer(String career) {
		this.career = career;
		this.editor.putString("career", career);
	}

	public void setSalary(String salary) {
		this.salary = salary;
		this.editor.putString("salary", salary);
	}

	public void setCountry(String country) {
		this.country = country;
		this.editor.putString("country", country);
	}

	public void setCity(String city) {
		this.city = city;
		this.editor.putString("city", city);
	}

	public void setDistrict(String district) {
		this.district = district;
		this.editor.putString("district", district);
	}

	public void setAddress(String address) {
		this.address = address;
		this.editor.putString("address", address);
	}

	public void setRealname_auth(String realname_auth) {
		this.realname_auth = realname_auth;
		this.editor.putString("realname_auth", realname_auth);
	}

	public void setVideo_auth(String video_auth) {
		this.video_auth = video_auth;
		this.editor.putString("video_auth", video_auth);
	}

	public void setHouse_situation(String house_situation) {
		this.house_situation = house_situation;
		this.editor.putString("house_situation", house_situation);
	}

	public void setHouse_auth(String house_auth) {
		this.house_auth = house_auth;
		this.editor.putString("house_auth", house_auth);
	}

	public void setCar_situation(String car_situation) {
		this.car_situation = car_situation;
		this.editor.putString("car_situation", car_situation);
	}

	public void setCar_auth(String car_auth) {
		this.car_auth = car_auth;
		this.editor.putString("car_auth", car_auth);
	}

	public void setPhone(String phone) {
		this.phone = phone;
		this.editor.putString("phone", phone);
	}

	/**
	 * The value goes into the field phone_bind but is staged under the key "phone_auth", so code
	 * reading the file must use that key. The email, qq and weibo auth setters split the same way.
	 */
	public void setPhone_auth(String phone_auth) {
		this.phone_bind = phone_auth;
		this.editor.putString("phone_auth", phone_auth);
	}

	public void setEmail(String email) {
		this.email = email;
		this.editor.putString("email", email);
	}

	public void setEmail_auth(String email_auth) {
		this.email_bind = email_auth;
		this.editor.putString("email_auth", email_auth);
	}

	public void setQq(String qq) {
		this.qq = qq;
		this.editor.putString("qq", qq);
	}

	public void setQq_auth(String qq_auth) {
		this.qq_bind = qq_auth;
		this.editor.putString("qq_auth", qq_auth);
	}

	public void setQq_token(String qq_token) {
		this.qq_token = qq_token;
		this.editor.putString("qq_token", qq_token);
	}

	public void setWeibo(String weibo) {
		this.weibo = weibo;
		this.editor.putString("weibo", weibo);
	}

	public void setWeibo_auth(String weibo_auth) {
		this.weibo_bind = weibo_auth;
		this.editor.putString("weibo_auth", weibo_auth);
	}

	public void setWeibo_token(String weibo_token) {
		this.weibo_token = weibo_token;
		this.editor.putString("weibo_token", weibo_token);
	}

	/**
	 * The tgt_ setters store the target criteria exactly as given; nothing checks that a min value
	 * is below its max.
	 */
	public void setTgt_min_age(String tgt_min_age) {
		this.tgt_min_age = tgt_min_age;
		this.editor.putString("tgt_min_age", tgt_min_age);
	}

	public void setTgt_max_age(String tgt_max_age) {
		this.tgt_max_age = tgt_max_age;
		this.editor.putString("tgt_max_age", tgt_max_age);
	}

	public void setTgt_min_height(String tgt_min_height) {
		this.tgt_min_height = tgt_min_height;
		this.editor.putString("tgt_min_height", tgt_min_height);
	}

	public void setTgt_max_height(String tgt_max_height) {
		this.tgt_max_height = tgt_max_height;
		this.editor.putString("tgt_max_height", tgt_max_height);
	}

	public void setTgt_city(String tgt_city) {
		this.tgt_city = tgt_city;
		this.editor.putString("tgt_city", tgt_city);
	}

	public void setTgt_district(String tgt_district) {
		this.tgt_district = tgt_district;
		this.editor.putString("tgt_district", tgt_district);
	}

	public void setTgt_identity(String tgt_identity) {
		this.tgt_identity = tgt_identity;
		this.editor.putString("tgt_identity", tgt_identity);
	}

	public void setTgt_house(String tgt_house) {
		this.tgt_house = tgt_house;
		this.editor.putString("tgt_house", tgt_house);
	}

	public void setTgt_married(String tgt_married) {
		this.tgt_married = tgt_married;
		this.editor.putString("tgt_married", tgt_married);
	}

	public void setTgt_education(String tgt_education) {
		this.tgt_education = tgt_education;
		this.editor.putString("tgt_education", tgt_education);
	}

	public void setTgt_salary(String tgt_salary) {
		this.tgt_salary = tgt_salary;
		this.editor.putString("tgt_salary", tgt_salary);
	}

	public void setTgt_birthplace(String tgt_birthplace) {
		this.tgt_birthplace = tgt_birthplace;
		this.editor.putString("tgt_birthplace", tgt_birthplace);
	}

	public void setLast_visit(String last_visit) {
		this.last_visit = last_visit;
		this.editor.putString("last_visit", last_visit);
	}

	public void setLast_longitude(String last_longitude) {
		this.last_longitude = last_longitude;
		this.editor.putString("last_longitude", last_longitude);
	}

	public void setLast_latitude(String last_latitude) {
		this.last_latitude = last_latitude;
		this.editor.putString("last_latitude", last_latitude);
	}

	public void setUser_type(String user_type) {
		this.user_type = user_type;
		this.editor.putString("user_type", user_type);
	}

	public void setVip_expire_date(String vip_expire_date) {
		this.vip_expire_date = vip_expire_date;
		this.editor.putString("vip_expire_date", vip_expire_date);
	}

	public void setPoints(String points) {
		this.points = points;
		this.editor.putString("points", points);
	}

	public void setScores(String scores) {
		this.scores = scores;
		this.editor.putString("scores", scores);
	}

	public void setComplete_points(String complete_points) {
		this.complete_points = complete_points;
		this.editor.putString("complete_points", complete_points);
	}

	public void setAuth_points(String auth_points) {
		this.auth_points = auth_points;
		this.editor.putString("auth_points", auth_points);
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
		this.editor.putString("create_time", create_time);
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
		this.editor.putString("cookie", cookie);
	}
	public void setPassword(String password) {
		this.password = password;
		this.editor.putString("password", password);
	}
	public void setProvince(String province) {
		this.province = province;
		this.editor.putString("province", province);
	}
    /**
     * Builds a new list on each call, reading "id" and "pic" as strings from each array element. A
     * null array throws NullPointerException, and an empty array leaves an empty list. At the
     * first element that is not an object or lacks either key, the loop stops. Earlier maps are
     * kept and the failing one is dropped, because add runs only after both puts succeed. For
     * example, with three elements where the second lacks "pic", the list ends with one map.
     * Nothing here touches the editor.
     */
    public void setPics(JSONArray picsJ) {
        this.pics = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < picsJ.length(); i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            try {
                map.put("id",picsJ.getJSONObject(i).getString("id"));
                map.put("pic",picsJ.getJSONObject(i).getString("pic"));
                this.pics.add(map);
            } catch (JSONException e) {
                break;
            }
        }
    }
}
