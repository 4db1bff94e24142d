/*
 * Shows a profile's detail fields and lets the user change each one through pick lists or a place
 * dialog. The fields are filled from the launching Intent's extras. onCreate binds the TextViews
 * in initView before initData reads the extras, because initData writes into those views. Numeric
 * fields hold indices into the matching CommonsFun arrays, while the address parts, constellation
 * and birthplace are held as text. Each picker updates both its label and its field, and the
 * confirm button writes every field back into the same Intent and returns it with result code 111.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.common.CommonsFun;

public class XiangxiActivity extends Activity {
	private TextView tv_height;
	private TextView tv_address;
	private TextView tv_career;
	private TextView tv_house;
	private TextView tv_xingzuo;
	private TextView tv_car;
	private TextView tv_education;
	private TextView tv_salary;
	private TextView tv_birthdayplace;
	private TextView tv_blooder;

	/**
	 * Index fields default to 0, which initData treats as "not set", so the array entry at index 0
	 * is never shown when the screen opens.
	 */
	private int height = 0;
	private int career = 0;
	private int house_situation = 0;
	private int car_situation = 0;
	private int education = 0;
	private int salary = 0;
	private int blood_type = 0;
	/**
	 * Text fields start empty, and initData replaces them with whatever the extras hold.
	 */
	private String province = "";
	private String city = "";
	private String district = "";
	private String constellation = "";
	private String birthplace = "";
	/**
	 * Kept from initData so the confirm button can hand the launching Intent back with the edited
	 * values.
	 */
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_xiangxi);
		// initView must run first, because initData writes into the TextViews that initView looks
		// up.
		initView();
		initData();
	}

	private void initData() {
		 intent = getIntent();
		// Passing the field itself as the default keeps 0 when no height extra is present.
		height = intent.getIntExtra("height", height);
		province = intent.getStringExtra("province");
		city = intent.getStringExtra("city");
		district = intent.getStringExtra("district");
		career = intent.getIntExtra("career", 0);
		constellation = intent.getStringExtra("constellation");
		house_situation = intent.getIntExtra("house_situation", 0);
		car_situation = intent.getIntExtra("car_situation", 0);
		education = intent.getIntExtra("education", 0);
		salary = intent.getIntExtra("salary", 0);
		birthplace = intent.getStringExtra("birthplace");
		blood_type= intent.getIntExtra("blood_type", 0);
		// Height is shown with a cm suffix, so 170 becomes "170cm".
		if (height != 0) {
			tv_height.setText(height + "cm");
		}
		// The address is shown only when all three parts are non-empty, and the parts are joined
		// by single spaces.
		if (!"".equals(province) && !"".equals(city) && !"".equals(district)) {
			tv_address.setText(province + " " + city + " " + district);
		}
		if (career!=0) {
			// The stored number indexes the array directly, so 2 shows career[2]. The same index
			// scheme holds for house, car, education, salary and blood type.
			tv_career.setText(CommonsFun.career[career]);
		}
		if (salary != 0) {
			tv_salary.setText(CommonsFun.salary[salary]);
		}
		if (!"".equals(constellation)) {
			tv_xingzuo.setText(constellation);
		}
		if (house_situation != 0) {
			tv_house.setText(CommonsFun.house_situation[house_situation]);
		}
		if (car_situation != 0) {
			tv_car.setText(CommonsFun.car_situation[car_situation]);
		}
		if (education != 0) {
			tv_education.setText(CommonsFun.education[education]);
		}
		if (salary != 0) {
			tv_salary.setText(CommonsFun.salary[salary]);
		}
		if (!"".equals(birthplace)) {
			tv_birthdayplace.setText(birthplace);
		}
		if (blood_type != 0) {
			tv_blooder.setText(CommonsFun.blood_type[blood_type]);
		}
	}

	private void initView() {
		tv_height = (TextView) findViewById(R.id.tv_height);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_career = (TextView) findViewById(R.id.tv_career);
		tv_house = (TextView) findViewById(R.id.tv_house);
		tv_xingzuo = (TextView) findViewById(R.id.tv_xingzuo);
		tv_car = (TextView) findViewById(R.id.tv_car);
		tv_education = (TextView) findViewById(R.id.tv_graduated);
		tv_salary = (TextView) findViewById(R.id.tv_salary);
		tv_birthdayplace = (TextView) findViewById(R.id.tv_birhtdayplace);
		tv_blooder = (TextView) findViewById(R.id.tv_blooder);
	}

	/**
	 * Dispatches on the clicked view's id. The logo closes without a result, the confirm button
	 * returns all fields, and each label ending in _lb opens a chooser for its field.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		case R.id.btn_get:
			intent.putExtra("height", height);
			intent.putExtra("province", province);
			intent.putExtra("city", city);
			intent.putExtra("district", district);
			intent.putExtra("career", career);
			intent.putExtra("constellation", constellation);
			intent.putExtra("house_situation", house_situation);
			intent.putExtra("car_situation", car_situation);
			intent.putExtra("education", education);
			intent.putExtra("salary", salary );
			intent.putExtra("birthplace", birthplace);
			intent.putExtra("blood_type", blood_type);
			// Returns result code 111 with the same Intent, which carries every field back under
			// the keys initData reads, so the caller can reopen this screen with the edited
			// values.
			setResult(111,intent);
			finish();
			break;
		case R.id.tv_address_lb:
			// The callback overwrites the label and all three address parts together, so they stay
			// consistent with each other.
			DialogChoicePlace dialog = new DialogChoicePlace(this,
					new DialogChoicePlace.OnCustomDialogListener() {
						@Override
						public void back(String province, String city,
								String district) {
							tv_address.setText(province + " " + city + " "
									+ district);
							XiangxiActivity.this.province = province;
							XiangxiActivity.this.city = city;
							XiangxiActivity.this.district = district;

						}
					});
			dialog.show();
			break;
		case R.id.tv_height_lb:
			new AlertDialog.Builder(this).setItems(CommonsFun.user_height,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							tv_height.setText(CommonsFun.user_height[which]);
							// Height is recovered by parsing the first three characters of the
							// chosen label. Each user_height entry must therefore start with a
							// three-digit number; for example, a label beginning "175" stores 175.
							height = Integer.parseInt(tv_height.getText()
									.toString().substring(0, 3));
						}
					}).show();
			break;
		case R.id.tv_house_lb:
			new AlertDialog.Builder(this).setItems(CommonsFun.house_situation,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							tv_house.setText(CommonsFun.house_situation[which]);
							// The chosen position is stored as the index, which matches how
							// initData looks labels up when the screen reopens.
							house_situation = which;
						}
					}).show();
			break;
		case R.id.tv_salary_lb:
			new AlertDialog.Builder(this).setItems(CommonsFun.salary,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							tv_salary.setText(CommonsFun.salary[which]);
							salary = which;
						}
					}).show();
			break;
		case R.id.tv_birthdayplace_lb:
			DialogChoicePlace dialog1 = new DialogChoicePlace(this,
					new DialogChoicePlace.OnCustomDialogListener() {
						@Override
						public void back(String province, String city,
								String district) {
							tv_birthdayplace.setText(province + " " + city + " "
									+ district);
							// Birthplace keeps only the joined text, with province, city and
							// district separated by spaces, and not the separate parts.
							XiangxiActivity.this.birthplace = province + " " + city + " " + district;
						}
					});
			dialog1.show();
			break;
		case R.id.tv_career_lb:
			new AlertDialog.Builder(this).setItems(CommonsFun.career,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							tv_career.setText(CommonsFun.career[which]);
							career = which;
						}
					}).show();
			break;
		case R.id.tv_xingzuo_lb:
			new AlertDialog.Builder(this).setItems(
					CommonsFun.constellationArr,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							tv_xingzuo.setText(CommonsFun.constellationArr[which]);
							// Constellation is stored as the label text rather than an index,
							// since initData shows it as it is.
							constellation = CommonsFun.constellationArr[which];
						}
					}).show();
			break;
		case R.id.tv_car_lb:
			new AlertDialog.Builder(this).setItems(
					new String[] { "未购车", "已购车" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							car_situation = which;
							if (which == 0) {
								tv_car.setText("未购车");
							} else if (1 == which) {
								tv_car.setText("已购车");
							}
						}
					}).show();
			break;
		case R.id.tv_graduated_lb:
			new AlertDialog.Builder(this).setItems(CommonsFun.education,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							tv_education.setText(CommonsFun.education[which]);
							education = which;
						}
					}).show();
			break;
		case R.id.tv_blooder_lb:
			new AlertDialog.Builder(this).setItems(CommonsFun.blood_type,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							tv_blooder.setText(CommonsFun.blood_type[which]);
							// Blood type follows the same rule as the other pickers: the chosen
							// position becomes the stored index, and initData maps it back through
							// CommonsFun.blood_type.
							blood_type = which;
						}
					}).show();
			break;
		}
	}

}
