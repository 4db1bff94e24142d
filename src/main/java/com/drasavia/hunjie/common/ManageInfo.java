/*
 * Turns server JSON strings into user beans. Profile responses carry an object under "data".
 * saveUserInfo copies it into the shared MainActivity.loginUser, while jsonUserInfo builds a
 * separate User from it. The other methods walk the array under "list" and append one bean per
 * entry to a list the caller supplies, or fold entries into a single bean. The search and date
 * parsers compare each entry's id with loginUser.id, so the login user must be filled in, for
 * example by saveUserInfo, before they run. Pictures become string maps with four keys each.
 */
package com.drasavia.hunjie.common;

import android.content.Context;
import android.util.Log;

import com.drasavia.huijie.MainActivity;
import com.drasavia.hunjie.bean.DanShenUser;
import com.drasavia.hunjie.bean.SearchUser;
import com.drasavia.hunjie.bean.User;
import com.drasavia.hunjie.bean.YueHuiUser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageInfo {

    /**
     * Overwrites the shared login user's fields in place from the "data" object. Each key is read
     * with getString, so a missing key throws JSONException partway through. loginUser then keeps
     * the values already set and its old values for the rest. The password comes from the
     * argument, not from the response.
     */
    public static void saveUserInfo(String str, Context context, String password) throws JSONException {
        JSONObject jsonObject = new JSONObject(str);
        jsonObject = jsonObject.getJSONObject("data");
        MainActivity.loginUser.setId(jsonObject.getString("id"));
        MainActivity.loginUser.setUsername(jsonObject.getString("username"));
        MainActivity.loginUser.setPassword(password);
        MainActivity.loginUser.setNickname(jsonObject.getString("nickname"));
        MainActivity.loginUser.setSex(jsonObject.getString("sex"));
        MainActivity.loginUser.setBirthday(jsonObject.getString("birthday"));
        MainActivity.loginUser.setBirthplace(jsonObject.getString("birthplace"));
        MainActivity.loginUser.setRace(jsonObject.getString("race"));
        MainActivity.loginUser.setBlood_type(jsonObject.getString("blood_type"));
        MainActivity.loginUser.setHeight(jsonObject.getString("height"));
        MainActivity.loginUser.setMarried(jsonObject.getString("married"));
        MainActivity.loginUser.setMarriage_status(jsonObject.getString("marriage_status"));
        MainActivity.loginUser.setDesc(jsonObject.getString("desc"));
        MainActivity.loginUser.setEducation(jsonObject.getString("education"));
        MainActivity.loginUser.setGraduated_from(jsonObject.getString("graduated_from"));
        MainActivity.loginUser.setSalary(jsonObject.getString("salary"));
        MainActivity.loginUser.setCountry(jsonObject.getString("country"));
        MainActivity.loginUser.setProvince(jsonObject.getString("province"));
        MainActivity.loginUser.setCity(jsonObject.getString("city"));
        MainActivity.loginUser.setDistrict(jsonObject.getString("district"));
        MainActivity.loginUser.setAddress(jsonObject.getString("address"));
        MainActivity.loginUser.setCareer(jsonObject.getString("career"));
        MainActivity.loginUser.setRealname_auth(jsonObject.getString("realname_auth"));
        MainActivity.loginUser.setVideo_auth(jsonObject.getString("video_auth"));
        MainActivity.loginUser.setHouse_situation(jsonObject.getString("house_situation"));
        MainActivity.loginUser.setHouse_auth(jsonObject.getString("house_auth"));
        MainActivity.loginUser.setCar_situation(jsonObject.getString("car_situation"));
        MainActivity.loginUser.setCar_auth(jsonObject.getString("car_auth"));
        MainActivity.loginUser.setPhone(jsonObject.getString("phone"));
        // The "*_bind" keys feed the matching *_auth setters here, for phone and likewise for
        // email, qq and weibo. jsonUserInfo stores the same keys in fields named *_bind.
        MainActivity.loginUser.setPhone_auth(jsonObject.getString("phone_bind"));
        MainActivity.loginUser.setEmail(jsonObject.getString("email"));
        MainActivity.loginUser.setEmail_auth(jsonObject.getString("email_bind"));
        MainActivity.loginUser.setQq(jsonObject.getString("qq"));
        MainActivity.loginUser.setQq_auth(jsonObject.getString("qq_bind"));
        MainActivity.loginUser.setQq_token(jsonObject.getString("qq_token"));
        MainActivity.loginUser.setWeibo(jsonObject.getString("weibo"));
        MainActivity.loginUser.setWeibo_auth(jsonObject.getString("weibo_bind"));
        MainActivity.loginUser.setWeibo_token(jsonObject.getString("weibo_token"));
        MainActivity.loginUser.setTgt_min_age(jsonObject.getString("tgt_min_age"));
        MainActivity.loginUser.setTgt_max_age(jsonObject.getString("tgt_max_age"));
        MainActivity.loginUser.setTgt_min_height(jsonObject.getString("tgt_min_height"));
        MainActivity.loginUser.setTgt_max_height(jsonObject.getString("tgt_max_height"));
        MainActivity.loginUser.setTgt_city(jsonObject.getString("tgt_city"));
        MainActivity.loginUser.setTgt_district(jsonObject.getString("tgt_district"));
        MainActivity.loginUser.setTgt_identity(jsonObject.getString("tgt_identity"));
        MainActivity.loginUser.setTgt_house(jsonObject.getString("tgt_house"));
        MainActivity.loginUser.setTgt_married(jsonObject.getString("tgt_married"));
        MainActivity.loginUser.setTgt_education(jsonObject.getString("tgt_education"));
        MainActivity.loginUser.setTgt_salary(jsonObject.getString("tgt_salary"));
        MainActivity.loginUser.setTgt_birthplace(jsonObject.getString("tgt_birthplace"));
        MainActivity.loginUser.setLast_visit(jsonObject.getString("last_visit"));
        MainActivity.loginUser.setLast_longitude(jsonObject.getString("last_longitude"));
        MainActivity.loginUser.setLast_latitude(jsonObject.getString("last_latitude"));
        MainActivity.loginUser.setUser_type(jsonObject.getString("user_type"));
        MainActivity.loginUser.setVip_expire_date(jsonObject.getString("vip_expire_date"));
        MainActivity.loginUser.setPoints(jsonObject.getString("points"));
        MainActivity.loginUser.setScores(jsonObject.getString("scores"));
        MainActivity.loginUser.setComplete_points(jsonObject.getString("complete_points"));
        MainActivity.loginUser.setAuth_points(jsonObject.getString("auth_points"));
        MainActivity.loginUser.setCreate_time(jsonObject.getString("create_time"));
        // Pictures are stored as the raw JSONArray. jsonUserInfo instead converts them into maps.
        MainActivity.loginUser.setPics(jsonObject.getJSONArray("pics"));
    }

    /**
     * Builds a new User and leaves loginUser untouched. Compared with saveUserInfo, it does not
     * read province, career or a password. It does also read the relationship values
     * interest_users, fans, is_fans and viewers. Any missing key throws JSONException, and no User
     * is returned.
     */
    public static User jsonUserInfo(String str) throws JSONException {
        JSONObject jsonObject = new JSONObject(str);
        jsonObject = jsonObject.getJSONObject("data");
        User user = new User();
        user.id = jsonObject.getString("id");
        user.username = jsonObject.getString("username");
        user.nickname = jsonObject.getString("nickname");
        user.sex = jsonObject.getString("sex");
        user.birthday = jsonObject.getString("birthday");
        user.birthplace = jsonObject.getString("birthplace");
        user.race = jsonObject.getString("race");
        user.blood_type = jsonObject.getString("blood_type");
        user.height = jsonObject.getString("height");
        user.married = jsonObject.getString("married");
        user.marriage_status = jsonObject.getString("marriage_status");
        user.desc = jsonObject.getString("desc");
        user.education = jsonObject.getString("education");
        user.graduated_from = jsonObject.getString("graduated_from");
        user.salary = jsonObject.getString("salary");
        user.country = jsonObject.getString("country");
        user.city = jsonObject.getString("city");
        user.district = jsonObject.getString("district");
        user.address = jsonObject.getString("address");


        user.realname_auth = jsonObject.getString("realname_auth");
        user.video_auth = jsonObject.getString("video_auth");
        user.house_situation = jsonObject.getString("house_situation");
        user.house_auth = jsonObject.getString("house_auth");
        user.car_situation = jsonObject.getString("car_situation");
        user.car_auth = jsonObject.getString("car_auth");
        user.phone = jsonObject.getString("phone");
        user.phone_bind = jsonObject.getString("phone_bind");
        user.email = jsonObject.getString("email");
        user.email_bind = jsonObject.getString("email_bind");
        user.qq = jsonObject.getString("qq");
        user.qq_bind = jsonObject.getString("qq_bind");
        user.qq_token = jsonObject.getString("qq_token");
        user.weibo = jsonObject.getString("weibo");
        user.weibo_bind = jsonObject.getString("weibo_bind");
        user.weibo_token = jsonObject.getString("weibo_token");
        user.tgt_min_age = jsonObject.getString("tgt_min_age");
        user.tgt_max_age = jsonObject.getString("tgt_max_age");
        user.tgt_min_height = jsonObject.getString("tgt_min_height");
        user.tgt_max_height = jsonObject.getString("tgt_max_height");
        user.tgt_city = jsonObject.getString("tgt_city");
        user.tgt_district = jsonObject.getString("tgt_district");
        user.tgt_identity = jsonObject.getString("tgt_identity");
        user.tgt_house = jsonObject.getString("tgt_house");
        user.tgt_married = jsonObject.getString("tgt_married");
        user.tgt_education = jsonObject.getString("tgt_education");
        user.tgt_salary = jsonObject.getString("tgt_salary");
        user.tgt_birthplace = jsonObject.getString("tgt_birthplace");
        user.last_visit = jsonObject.getString("last_visit");
        user.last_longitude = jsonObject.getString("last_longitude");
        user.last_latitude = jsonObject.getString("last_latitude");
        user.user_type = jsonObject.getString("user_type");
        user.vip_expire_date = jsonObject.getString("vip_expire_date");
        user.points = jsonObject.getString("points");
        user.scores = jsonObject.getString("scores");
        user.complete_points = jsonObject.getString("complete_points");
        user.auth_points = jsonObject.getString("auth_points");
        user.create_time = jsonObject.getString("create_time");
        user.interest_users = jsonObject.getString("interest_users");
        user.fans = jsonObject.getString("fans");
        user.is_fans = jsonObject.getString("is_fans");
        user.viewers = jsonObject.getString("viewers");
        // Each picture object becomes a map with id, username, pic and create_time, appended in
        // array order. This relies on a new User already holding a list in pics. An empty array
        // leaves that list empty.
        JSONArray pics = jsonObject.getJSONArray("pics");
        for (int i = 0; i < pics.length(); i++) {
            JSONObject jsonpic = pics.getJSONObject(i);
            HashMap<String, String> map = new HashMap<>();
            map.put("id", jsonpic.getString("id"));
            map.put("username", jsonpic.getString("username"));
            map.put("pic", jsonpic.getString("pic"));
            map.put("create_time", jsonpic.getString("create_time"));
            user.pics.add(map);
        }
        return user;
    }


    /**
     * Appends search results from the "list" array to the caller's list. Unlike the other parsers,
     * it catches JSONException and only logs it. Entries appended before a bad entry stay in the
     * list, and the entries after it are not read.
     */
    public static void jsonMessage(String str, ArrayList<SearchUser> list) {
        try {
            JSONObject jsonObject = new JSONObject(str);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int i = 0; i < jsonArray.length(); i++) {
                SearchUser user = new SearchUser();
                JSONObject userjson = jsonArray.getJSONObject(i);
                // Skips the logged-in user's own entry. loginUser.id must be non-null here, or
                // this call fails.
                if(MainActivity.loginUser.id.equals(userjson.getString("id"))){
                    continue;
                }
                user.id = userjson.getString("id");
                user.username = userjson.getString("username");
                user.nickname = userjson.getString("nickname");
                user.sex = userjson.getString("sex");
                user.birthday = userjson.getString("birthday");
                user.height = userjson.getString("height");
                user.desc = userjson.getString("desc");
                user.realname_auth = userjson.getString("realname_auth");
                user.video_auth = userjson.getString("video_auth");
                user.house_auth = userjson.getString("house_auth");
                user.car_auth = userjson.getString("car_auth");
                user.phone_bind = userjson.getString("phone_bind");
                user.email_bind = userjson.getString("email_bind");
                user.qq_bind = userjson.getString("qq_bind");
                user.weibo_bind = userjson.getString("weibo_bind");
                user.last_visit = userjson.getString("last_visit");
                user.last_longitude = userjson.getString("last_longitude");
                user.last_latitude = userjson.getString("last_latitude");
                user.user_type = userjson.getString("user_type");
                // isNull is true for both a missing key and a JSON null, so either case gives a
                // distance of "0".
                if(!userjson.isNull("distance")) {
                    user.distance = userjson.getString("distance");
                }else {
                    user.distance = "0";
                }
                // An entry whose pics is missing or null is dropped entirely rather than added
                // without pictures. Example: three entries, where one is the login user and one
                // has null pics, add only one user.
                if (!userjson.isNull("pics")) {
                    JSONArray pics = userjson.getJSONArray("pics");

                    for (int jj = 0; jj < pics.length(); jj++) {
                        JSONObject json = pics.getJSONObject(jj);
                        HashMap<String,String> map = new HashMap<>();
                        map.put("id",json.getString("id"));
                        map.put("username",json.getString("username"));
                        map.put("pic",json.getString("pic"));
                        map.put("create_time",json.getString("create_time"));
                        user.pics.add(map);
                    }
                    list.add(user);
                }else{
                    continue;
                }
            }
        } catch (JSONException e) {
            Log.i("icjexception", e.getMessage());
        }
    }

    /**
     * Appends date posts from "list" to the caller's list, skipping the login user's own entry. A
     * JSONException propagates to the caller, and the entries appended before the failure remain
     * in the list.
     */
    public static void jsonYuehui(String str, ArrayList<YueHuiUser> list) throws JSONException {
            JSONObject jsonObject = new JSONObject(str);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int i = 0; i < jsonArray.length(); i++) {
                YueHuiUser user = new YueHuiUser();
                JSONObject userjson = jsonArray.getJSONObject(i);
                if(MainActivity.loginUser.id.equals(userjson.getString("id"))){
                    continue;
                }
                user.id = userjson.getString("id");
                user.username = userjson.getString("username");
                user.desc = userjson.getString("desc");
                user.purpose = userjson.getString("purpose");
                user.way = userjson.getString("way");
                user.time = userjson.getString("time");
                user.who_pay = userjson.getString("who_pay");
                user.create_time = userjson.getString("create_time");
                // nickname and birthday may be missing or null, so they fall back to an empty
                // string and a zero date. The other scalar keys are required.
                if(userjson.isNull("nickname")){
                    user.nickname = "";
                }else {
                    user.nickname = userjson.getString("nickname");
                }
                if(userjson.isNull("birthday")){
                    user.birthday = "0000-00-00";
                }else {
                    user.birthday = userjson.getString("birthday");
                }
                // Unlike jsonMessage, an entry without pictures is still added, with an empty pics
                // list.
                if (!userjson.isNull("pics")) {

                    JSONArray pics = userjson.getJSONArray("pics");
                    for (int jj = 0; jj < pics.length(); jj++) {
                        JSONObject json = pics.getJSONObject(jj);
                        HashMap<String,String> map = new HashMap<>();
                        map.put("id",json.getString("id"));
                        map.put("username",json.getString("username"));
                        map.put("pic",json.getString("pic"));
                        map.put("create_time",json.getString("create_time"));
                        user.pics.add(map);
                    }

                }

                list.add(user);

            }

    }
    /**
     * Reuses one YueHuiUser for every entry in "list". The scalar fields end up holding the last
     * entry's values, while pics collects the pictures of every entry. An empty list returns a
     * bean with no fields set. This version also reads "interested" and does not filter out the
     * login user. nickname, birthday and pics are required, so a missing one throws JSONException.
     */
    public static YueHuiUser jsonYuehui(String str) throws JSONException {
            JSONObject jsonObject = new JSONObject(str);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            YueHuiUser user = new YueHuiUser();

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject userjson = jsonArray.getJSONObject(i);
                user.id = userjson.getString("id");
                user.username = userjson.getString("username");
                user.desc = userjson.getString("desc");
                user.purpose = userjson.getString("purpose");
                user.way = userjson.getString("way");
                user.time = userjson.getString("time");
                user.who_pay = userjson.getString("who_pay");
                user.create_time = userjson.getString("create_time");
                user.nickname = userjson.getString("nickname");
                user.interested = userjson.getString("interested");
                user.birthday = userjson.getString("birthday");
                // getJSONArray fails on a null or missing pics value, so every entry here must
                // carry a pictures array.
                JSONArray pics = userjson.getJSONArray("pics");

                for (int jj = 0; jj < pics.length(); jj++) {
                    JSONObject json = pics.getJSONObject(jj);
                    HashMap<String,String> map = new HashMap<>();
                    map.put("id",json.getString("id"));
                    map.put("username",json.getString("username"));
                    map.put("pic",json.getString("pic"));
                    map.put("create_time",json.getString("create_time"));
                    user.pics.add(map);
                }

            }
        return user;
    }

    /**
     * Appends one bean per "list" entry to the caller's list. Unlike the search and date parsers,
     * it keeps entries whose id equals the login user's. An entry with null or missing pics is
     * still added, with no pictures. A JSONException propagates, and the entries appended before
     * it remain in the list.
     */
    public static void jsonDanShen(String str, ArrayList<DanShenUser> list) throws JSONException {

            JSONObject jsonObject = new JSONObject(str);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int i = 0; i < jsonArray.length(); i++) {
                DanShenUser user = new DanShenUser();
                JSONObject userjson = jsonArray.getJSONObject(i);
                user.id = userjson.getString("id");
                user.username = userjson.getString("username");
                user.nickname = userjson.getString("nickname");
                user.sex = userjson.getString("sex");
                user.height = userjson.getString("height");
                // age is read directly as a string from the response. It is not derived from a
                // birthday as the other beans would need.
                user.age  = userjson.getString("age");
                user.desc = userjson.getString("desc");
                user.from_username = userjson.getString("from_username");
                user.label = userjson.getString("label");
                user.create_time = userjson.getString("create_time");
                user.interesters = userjson.getString("interesters");
                user.interested = userjson.getString("interested");
                if (!userjson.isNull("pics")) {

                    JSONArray pics = userjson.getJSONArray("pics");

                    for (int jj = 0; jj < pics.length(); jj++) {
                        JSONObject json = pics.getJSONObject(jj);
                        HashMap<String,String> map = new HashMap<>();
                        map.put("id",json.getString("id"));
                        // These picture maps carry recommend_id where the other parsers store
                        // username, so code reading the maps must use that key for this bean.
                        map.put("recommend_id",json.getString("recommend_id"));
                        map.put("pic",json.getString("pic"));
                        map.put("create_time",json.getString("create_time"));
                        user.pics.add(map);
                    }

                }
                list.add(user);
            }

    }
}
