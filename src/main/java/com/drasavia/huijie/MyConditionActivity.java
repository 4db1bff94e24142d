/*
 * Lets the user edit partner-search criteria and save them to the server. initData copies the
 * stored criteria from MainActivity.loginUser into fields and labels. Each case in click opens a
 * picker whose callback updates the matching field and label together. The confirm button runs
 * EditProfileAsync, which posts the fields. Only when the server reports result 1 does
 * changeUserInfo write them back into loginUser and close the screen. For ranges, 0 means no limit
 * on that side; list choices store the picked index, where index 0 is 不限.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.common.UrlInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class MyConditionActivity extends Activity {

	private TextView tv_age = null;
	private TextView tv_address = null;
	private TextView tv_height = null;
	private TextView tv_education = null;
	private TextView tv_birthdayplace = null;
	private TextView tv_shenfen = null, tv_house = null, tv_salary = null,
			tv_marriage = null;
	/**
	 * Array order defines the stored code, and initData maps the same codes back to text. For
	 * example, picking 离异 in marriagelist stores 2, and on the next load 2 is shown as 离异. The
	 * have array serves both the identity and the house pickers.
	 */
	private String[] have = { "不限", "有" };
	private String[] educationlist = { "不限", "高中以下", "大专", "本科", "硕士", "博士以上" };
	private String[] salarylist = { "不限", "2000以下", "2000~5000", "5000~10000",
			"10000~20000", "20000以上" };
	private String[] marriagelist = { "不限", "未婚", "离异", "丧偶" };
	/**
	 * A value of 0 means that side of the range is unbounded.
	 */
	private int min_age = 0, max_age = 0;
	private int min_height = 0, max_height = 0;
	private int auth_shenfen = 0;// 身份
	private int house = 0;// 房产
	private int marriage = 0;// 婚姻
	private int education = 0;// 教育
	private int salary = 0;
	private String address_shi = "", address_qu = "";// 地址
	private String birthdayplace = "";// 出生地

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mycondition);
		initView();
		initData();

	}

	/**
	 * Integer.parseInt throws NumberFormatException when any stored target value is null or not
	 * numeric, and nothing here catches it, so the screen would fail in onCreate.
	 */
	private void initData() {
		// 年龄
		min_age = Integer.parseInt(MainActivity.loginUser.tgt_min_age);
		max_age = Integer.parseInt(MainActivity.loginUser.tgt_max_age);
		// 身高
		min_height = Integer.parseInt(MainActivity.loginUser.tgt_min_height);
		max_height = Integer.parseInt(MainActivity.loginUser.tgt_max_height);
		// 地址
		address_shi = MainActivity.loginUser.tgt_city;
		address_qu = MainActivity.loginUser.tgt_district;
		// 身份
		auth_shenfen = Integer.parseInt(MainActivity.loginUser.tgt_identity);// 身份
		house = Integer.parseInt(MainActivity.loginUser.tgt_house);// 房产
		marriage = Integer.parseInt(MainActivity.loginUser.tgt_married);// 婚姻
		education = Integer.parseInt(MainActivity.loginUser.tgt_education);// 教育
		salary = Integer.parseInt(MainActivity.loginUser.tgt_salary);
		birthdayplace = MainActivity.loginUser.tgt_birthplace;// 出生地

		// 年龄
		if (min_age == 0 && max_age == 0) {
			tv_age.setText("不限");
		} else if (min_age == 0 && max_age != 0) {
			tv_age.setText(max_age + "岁以下");
		} else if (min_age != 0 && max_age == 0) {
			tv_age.setText(min_age + "岁以上");
		} else if (min_age != 0 && max_age != 0) {
			tv_age.setText(min_age + "~" + max_age + "岁");
		}
		// 身高
		if (min_height == 0 && max_height == 0) {
			tv_height.setText("不限");
		} else if (min_height == 0 && max_height != 0) {
			tv_height.setText(max_height + "CM以下");
		} else if (min_height != 0 && max_height == 0) {
			tv_height.setText(min_height + "CM以上");
		} else if (min_height != 0 && max_height != 0) {
			tv_height.setText(min_height + "~" + max_height + "CM");
		}
		// 地址
		if (!"".equals(address_shi)) {
			tv_address.setText(address_shi + " " + address_qu);
		}
		// 房产
		if (1 == house) {
			tv_house.setText("有");
		}
		// 婚姻
		if (1 == marriage) {
			tv_marriage.setText("未婚");
		} else if (2 == marriage) {
			tv_marriage.setText("离异");
		} else if (3 == marriage) {
			tv_marriage.setText("丧偶");
		}
		// 教育
		if (1 == education) {
			tv_education.setText("高中以下");
		} else if (2 == education) {
			tv_education.setText("大专");
		} else if (3 == education) {
			tv_education.setText("本科");
		} else if (4 == education) {
			tv_education.setText("硕士");
		} else if (5 == education) {
			tv_education.setText("博士以上");
		}
		// 收入
		if (1 == salary) {
			tv_salary.setText("2000以下");
		} else if (2 == salary) {
			tv_salary.setText("2000~5000");
		} else if (3 == salary) {
			tv_salary.setText("5000~10000");
		} else if (4 == salary) {
			tv_salary.setText("10000~20000");
		} else if (5 == salary) {
			tv_salary.setText("20000以上");
		}
		// 出生地
		if (!"".equals(birthdayplace)) {
			tv_birthdayplace.setText(birthdayplace);
		}
	}

	private void initView() {
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_age = (TextView) findViewById(R.id.tv_age);
		tv_height = (TextView) findViewById(R.id.tv_height);
		tv_shenfen = (TextView) findViewById(R.id.tv_shenfen);
		tv_house = (TextView) findViewById(R.id.tv_house);
		tv_education = (TextView) findViewById(R.id.tv_education);
		tv_salary = (TextView) findViewById(R.id.tv_salary);
		tv_marriage = (TextView) findViewById(R.id.tv_marriege);
		tv_birthdayplace = (TextView) findViewById(R.id.tv_birthdayplace);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			this.finish();
			break;
		// Only the city and district are kept for the address; the province passed to the callback
		// is discarded here.
		case R.id.tv_address_lb:
			DialogChoicePlace dp = new DialogChoicePlace(this,
					new DialogChoicePlace.OnCustomDialogListener() {
						public void back(String province, String city,
								String district) {
							address_shi = city;
							address_qu = district;
							tv_address.setText(city + " " + district);
						}
					});
			dp.show();
			break;
		// The age picker returns two strings in which 不限 stands for an open bound. For example,
		// left "不限" and right "30" sets min 0 and max 30 and shows "30岁以下". Any other value goes
		// through parseInt.
		case R.id.tv_age_lb: {
			DialogChoice agedialog = new DialogChoice(this, "age",
					new DialogChoice.OnCustomDialogListener() {
						public void back(String left, String right) {
							if ("不限".equals(left) && "不限".equals(right)) {
								min_age = 0;
								max_age = 0;
								tv_age.setText("不限");
							} else if ("不限".equals(left)
									&& !"不限".equals(right)) {
								min_age = 0;
								max_age = Integer.parseInt(right);
								tv_age.setText(right + "岁以下");
							} else if (!"不限".equals(left)
									&& "不限".equals(right)) {
								min_age = Integer.parseInt(left);
								max_age = 0;
								tv_age.setText(left + "岁以上");
							} else if (!"不限".equals(left)
									&& !"不限".equals(right)) {
								min_age = Integer.parseInt(left);
								max_age = Integer.parseInt(right);
								tv_age.setText(left + "~" + right + "岁");
							}
						}
					});
			agedialog.show();
			break;
		}
		// This uses the same open-bound rules as age, applied to height with the "shengao" picker
		// and "CM" labels.
		case R.id.tv_height_lb: {
			DialogChoice heightdialog = new DialogChoice(this, "shengao",
					new DialogChoice.OnCustomDialogListener() {
						public void back(String left, String right) {
							if ("不限".equals(left) && "不限".equals(right)) {
								min_height = 0;
								max_height = 0;
								tv_height.setText("不限");
							} else if ("不限".equals(left)
									&& !"不限".equals(right)) {
								min_height = 0;
								max_height = Integer.parseInt(right);
								tv_height.setText(right + "CM以下");
							} else if (!"不限".equals(left)
									&& "不限".equals(right)) {
								min_height = Integer.parseInt(left);
								max_height = 0;
								tv_height.setText(left + "CM以上");
							} else if (!"不限".equals(left)
									&& !"不限".equals(right)) {
								min_height = Integer.parseInt(left);
								max_height = Integer.parseInt(right);
								tv_height.setText(left + "~" + right + "CM");
							}
						}
					});
			heightdialog.show();
			break;
		}
		// The tapped index becomes the code directly: 0 for 不限 and 1 for 有.
		case R.id.tv_shenfen_lb:
			new AlertDialog.Builder(this).setItems(have,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							tv_shenfen.setText(have[which]);
							auth_shenfen = which;
						}
					}).create().show();
			break;
		case R.id.tv_house_lb:
			new AlertDialog.Builder(this).setItems(have,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							house = which;
							tv_house.setText(have[which]);
						}
					}).create().show();
			break;
		case R.id.tv_marriege_lb:
			new AlertDialog.Builder(this).setItems(marriagelist,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							marriage = which;
							tv_marriage.setText(marriagelist[which]);
						}
					}).create().show();
			break;
		case R.id.tv_education_lb:
			new AlertDialog.Builder(this).setItems(educationlist,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							education = which;
							tv_education.setText(educationlist[which]);
						}
					}).create().show();
			break;
		case R.id.tv_salary_lb:
			new AlertDialog.Builder(this).setItems(salarylist,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							salary = which;
							tv_salary.setText(salarylist[which]);
						}
					}).create().show();
			break;
		// Unlike the address, the birthplace stores province, city and district joined by spaces
		// as a single string.
		case R.id.tv_birthdayplace_lb:
			DialogChoicePlace dp1 = new DialogChoicePlace(this,
					new DialogChoicePlace.OnCustomDialogListener() {
						public void back(String province, String city,
								String district) {
							birthdayplace = province + " " + city + " "
									+ district;
							tv_birthdayplace.setText(province + " " + city
									+ " " + district);
						}
					});
			dp1.show();
			break;
		// Confirming only starts the upload; local user data changes later, in onPostExecute, and
		// only on success.
		case R.id.btn_queding:
			new EditProfileAsync().execute();
			break;
		}
	}

	/**
	 * The fields are copied into loginUser and then shareCommit is called. Because this runs only
	 * after the server accepted the edit, the local copy matches what was sent.
	 */
	private void changeUserInfo() {
		MainActivity.loginUser.setTgt_min_age(String.valueOf(min_age));
		MainActivity.loginUser.setTgt_max_age(String.valueOf(max_age));
		MainActivity.loginUser.setTgt_min_height(String.valueOf(min_height));
		MainActivity.loginUser.setTgt_max_height(String.valueOf(max_height));
		MainActivity.loginUser.setTgt_identity(String.valueOf(auth_shenfen));
		MainActivity.loginUser.setTgt_house(String.valueOf(house));
		MainActivity.loginUser.setTgt_married(String.valueOf(marriage));
		MainActivity.loginUser.setTgt_education(String.valueOf(education));
		MainActivity.loginUser.setTgt_salary(String.valueOf(salary));
		MainActivity.loginUser.setTgt_city(String.valueOf(address_shi));
		MainActivity.loginUser.setTgt_district(String.valueOf(address_qu));
		MainActivity.loginUser.setTgt_birthplace(String.valueOf(birthdayplace));
		MainActivity.loginUser.shareCommit();
	}

	/**
	 * doInBackground runs the network post off the main thread, and onPostExecute handles the
	 * outcome on the main thread.
	 */
	class EditProfileAsync extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			Integer result = 0;
			HashMap<String, String> map = new HashMap<String, String>();
			// A minimum of 0 is left out of the request. The maximum is sent unless it equals 100,
			// so an open maximum of 0 is sent as "0". Height follows the same pattern with 200.
			if (min_age != 0) {
				map.put("tgt_min_age", String.valueOf(min_age));
			}
			if (100 != max_age) {
				map.put("tgt_max_age", String.valueOf(max_age));
			}
			if (min_height != 0) {
				map.put("tgt_min_height", String.valueOf(min_height));
			}
			if (200 != max_height) {
				map.put("tgt_max_height", String.valueOf(max_height));
			}
			// These keys are sent every time, including empty strings for an unset city, district
			// or birthplace.
			map.put("tgt_identity", String.valueOf(auth_shenfen));
			map.put("tgt_house", String.valueOf(house));
			map.put("tgt_married", String.valueOf(marriage));
			map.put("tgt_education", String.valueOf(education));
			map.put("tgt_salary", String.valueOf(salary));
			map.put("tgt_city", String.valueOf(address_shi));
			map.put("tgt_district", String.valueOf(address_qu));
			map.put("tgt_birthplace", String.valueOf(birthdayplace));
			try {
				// 上传用户信息,header
				String upStr = UrlInfo
						.post(map,
								"http://app.example:6060/app/localuser/aiwoba/api.php?m=user&a=edit",
								new ArrayList<>());
				// When the response does not start with '{', exactly one leading character is
				// dropped before the JSON is parsed.
				if (upStr.charAt(0) != '{') {
					upStr = upStr.substring(1);
				}
				JSONObject json = new JSONObject(upStr);
				// A result other than 1 leaves the value at 0, and so does a missing key, because
				// getInt throws JSONException, which is caught below.
				if (1 == json.getInt("result")) {
					result = 1;
				}
			} catch (ClientProtocolException e) {
				result = 0;
			} catch (IOException ex1) {
				result = 0;
			} catch (JSONException ex) {
				result = 0;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (1 == result) {
				Toast.makeText(MyConditionActivity.this, "信息修改成功",
						Toast.LENGTH_LONG).show();
				changeUserInfo();
				MyConditionActivity.this.finish();
			} else {
				Toast.makeText(MyConditionActivity.this, "信息修改失败",
						Toast.LENGTH_LONG).show();
			}
		}

	}

}
