package com.drasavia.hunjie.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Labels of the profile and date codes the server sends, indexed by code (0 = not filled in where
 * the code has no other meaning), and what a birthday tells.
 */
public class CommonsFun {

	public static final String[] purpose = { "征婚", "交友", "都可以" };
	public static final String[] time = { "随时", "下班后", "周末" };
	public static final String[] who_pay = { "AA", "男生", "女生" };
	public static final String[] career = { "未填写", "学生", "公务员", "教师", "医生", "工程师", "IT", "销售",
			"金融", "企业管理", "个体经营", "自由职业", "其他" };
	public static final String[] salary = { "未填写", "2000以下", "2000~5000", "5000~10000",
			"10000~20000", "20000以上" };
	public static final String[] education = { "未填写", "高中以下", "大专", "本科", "硕士", "博士以上" };
	public static final String[] house_situation = { "未填写", "有房无贷", "有房有贷", "租房", "与父母同住" };
	public static final String[] car_situation = { "未购车", "已购车" };
	public static final String[] married = { "未填写", "未婚", "离异", "丧偶" };
	public static final String[] marriage_status = { "未填写", "一年内", "两年内", "三年内", "时机成熟就结婚" };
	public static final String[] blood_type = { "未填写", "A型", "B型", "O型", "AB型", "其他" };
	public static final String[] race = { "未填写", "汉族", "壮族", "回族", "满族", "维吾尔族", "苗族", "彝族",
			"土家族", "藏族", "蒙古族", "朝鲜族", "其他" };
	public static final String[] user_height = new String[61];
	static {
		for (int i = 0; i < user_height.length; i++) {
			user_height[i] = (150 + i) + "cm";
		}
	}
	public static final String[] constellationArr = { "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座",
			"天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座" };
	private static final String[] animals = { "鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪" };
	/** The day of each month on which the next sign starts; January's is 水瓶座. */
	private static final int[] signStart = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };

	private static Calendar parse(String date) throws ParseException {
		Calendar c = Calendar.getInstance();
		c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
		return c;
	}

	/** Full years from the birthday (yyyy-MM-dd...) to today. */
	public static int getAgeByBirthday(String date) throws ParseException {
		Calendar birth = parse(date);
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH)
				< birth.get(Calendar.MONTH) * 100 + birth.get(Calendar.DAY_OF_MONTH)) {
			age--;
		}
		return age;
	}

	/** The Chinese zodiac animal of the birth year. */
	public static String getShengXiao(String date) throws ParseException {
		return animals[((parse(date).get(Calendar.YEAR) - 4) % 12 + 12) % 12];
	}

	/** The western constellation of the birthday, one of constellationArr. */
	public static String getXingZuo(String date) throws ParseException {
		Calendar c = parse(date);
		int month = c.get(Calendar.MONTH);
		int sign = c.get(Calendar.DAY_OF_MONTH) >= signStart[month] ? month : month - 1;
		return constellationArr[(sign + 22) % 12];
	}

	/** The index of label in items, or 0 when it is not there. */
	public static int getItem(String label, String[] items) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(label)) {
				return i;
			}
		}
		return 0;
	}
}
