/*
 * Collects search filters (sex, listing source, age and height ranges, residence and birthplace)
 * and hands them back to the calling activity as a query-string fragment. The toggle buttons and
 * picker dialogs only update fields and their labels, and nothing is sent until btn_refresh. That
 * button turns each field holding a non-default value into an &name=value pair and finishes with
 * that fragment as the result. Zero and the empty string stand for no filter throughout.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drasavia.aiwoba.R;

public class SingleSearchActivity extends Activity{
	
	private int from_type = 0;       //0 全部 2 机构 1 个人
	private int sex = 0;			//0 全部 1 男 2女
	/**
	 * Age and height bounds use 0 for no limit, so a bound of 0 is never sent.
	 */
	private int min_age = 0;		
	private int max_age = 0;
	private int min_height = 0;
	private int max_height = 0;
	/**
	 * Province, city and district of the residence filter, sent as separate parameters; empty
	 * means not set.
	 */
	private String address_seng = "";
	private String address_shi = "";
	private String address_qu = "";
	/**
	 * Birthplace is kept as one space-joined province, city and district string.
	 */
	private String birthdayplace = "";
	private TextView tv_birthdayplace,tv_address,tv_age,tv_height,tv_allsex,tv_allsource,
	tv_male,tv_female,tv_jigou,tv_geren;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlesearch);
		initView();
	}

	private void initView() {
		tv_birthdayplace = (TextView) findViewById(R.id.text_4);
		tv_address = (TextView) findViewById(R.id.text_3);
		tv_age = (TextView) findViewById(R.id.text_1);
		tv_height = (TextView) findViewById(R.id.text_2);
		
		tv_allsex = (TextView) findViewById(R.id.tv_allsex);
		tv_allsource = (TextView) findViewById(R.id.tv_allsource);
		tv_male = (TextView) findViewById(R.id.tv_male);
		tv_female = (TextView) findViewById(R.id.tv_female);
		tv_jigou = (TextView) findViewById(R.id.tv_jigou);
		tv_geren = (TextView) findViewById(R.id.tv_geren);
		// Pre-selects the two all options to match the defaults of sex and from_type.
		tv_allsex.setSelected(true);
		tv_allsource.setSelected(true);
		
	}
	
	public void click(View v){
		switch(v.getId()){
		case R.id.iv_logo:
			finish();
			break;
		case R.id.btn_refresh:
			// Builds a fragment of &key=value pairs from the filters that are set: sex=2 and
			// min_age=25 with everything else unset gives "&sex=2&min_age=25", and with nothing
			// set it stays empty.
			String userinfo = "";
			if(sex != 0){
				userinfo += "&sex="+sex;
			}
			if(from_type != 0){
				userinfo += "&from_type="+from_type;
			}
			if(min_age != 0){
				userinfo += "&min_age="+min_age;
			}
			if(max_age != 0){
				userinfo += "&max_age="+max_age;
			}
			if(min_height != 0){
				userinfo += "&min_height="+min_height;
			}
			if(max_height != 0){
				userinfo += "&max_height="+max_height;
			}
			if(!"".equals(address_seng)){
				userinfo += "&province="+address_seng;
			}
			if(!"".equals(address_shi)){
				userinfo += "&city="+address_shi;
			}
			if(!"".equals(address_qu)){
				userinfo += "&district="+address_qu;
			}
			if(!"".equals(birthdayplace)){
				userinfo += "&birthplace="+birthdayplace;
			}
			
			
			// Sends back the launching intent itself, with the fragment under the userinfo extra,
			// as result code 300.
			Intent intent = getIntent();
			intent.putExtra("userinfo", userinfo);
			setResult(300, intent);
			finish();
			break;
		// Each sex button sets its code and selects only itself, so exactly one of the three stays
		// highlighted; the source buttons below follow the same pattern.
		case R.id.tv_allsex:
			sex = 0;
			tv_allsex.setSelected(true);
			tv_male.setSelected(false);
			tv_female.setSelected(false);
			break;
		case R.id.tv_male:
			sex = 1;
			tv_allsex.setSelected(false);
			tv_male.setSelected(true);
			tv_female.setSelected(false);
			break;
		case R.id.tv_female:
			sex = 2;
			tv_allsex.setSelected(false);
			tv_male.setSelected(false);
			tv_female.setSelected(true);
			break;
		case R.id.tv_allsource:
			from_type = 0;
			tv_allsource.setSelected(true);
			tv_jigou.setSelected(false);
			tv_geren.setSelected(false);
			break;
		case R.id.tv_jigou:
			from_type = 2;
			tv_allsource.setSelected(false);
			tv_jigou.setSelected(true);
			tv_geren.setSelected(false);
			
			break;
		case R.id.tv_geren:
			from_type = 1;
			tv_allsource.setSelected(false);
			tv_jigou.setSelected(false);
			tv_geren.setSelected(true);
			break;
		case R.id.view_1:
			DialogChoice agedialog = new DialogChoice(this, "age", new DialogChoice.OnCustomDialogListener() {
			@Override
			public void back(String left,String right) {
				
				// 不限 on either side maps to 0; for example, left "25" and right 不限 gives min_age
				// 25, max_age 0 and the label 25岁以上.
				if("不限".equals(left) && "不限".equals(right)){
					min_age = 0;
					max_age = 0;
					tv_age.setText("不限");
				}else if("不限".equals(left) && !"不限".equals(right)){
					min_age = 0;
					max_age = Integer.parseInt(right);
					tv_age.setText(right+"岁以下");
				}else if(!"不限".equals(left) && "不限".equals(right)){
					min_age = Integer.parseInt(left);
					max_age = 0;
					tv_age.setText(left+"岁以上");
				}else if(!"不限".equals(left) && !"不限".equals(right)){
					min_age = Integer.parseInt(left);
					max_age = Integer.parseInt(right);
					tv_age.setText(left+"~"+right+"岁");
				}
				
				}
			});
			agedialog.show();
			break;
		case R.id.view_2:
			DialogChoice heightdialog = new DialogChoice(this,"shengao", new DialogChoice.OnCustomDialogListener() {
				@Override
				public void back(String left,String right) {
					
					// Same mapping as the age dialog, in centimetres: left 不限 and right "180"
					// gives min_height 0, max_height 180 and the label 180CM以下.
					if("不限".equals(left) && "不限".equals(right)){
						min_height = 0;
						max_height = 0;
						tv_height.setText("不限");
					}else if("不限".equals(left) && !"不限".equals(right)){
						min_height = 0;
						max_height = Integer.parseInt(right);
						tv_height.setText(right+"CM以下");
					}else if(!"不限".equals(left) && "不限".equals(right)){
						min_height = Integer.parseInt(left);
						max_height = 0;
						tv_height.setText(left+"CM以上");
					}else if(!"不限".equals(left) && !"不限".equals(right)){
						min_height = Integer.parseInt(left);
						max_height = Integer.parseInt(right);
						tv_height.setText(left+"~"+right+"CM");
					}
					
					}
				});
				heightdialog.show();
			break;
		case R.id.view_3:
			new DialogChoicePlace(this, 
					new DialogChoicePlace.OnCustomDialogListener() {
					@Override
					public void back(String province, String city, String district) {
						// All three parts replace the previous choice together and feed the
						// province, city and district parameters.
						address_seng = province;
						address_shi = city;
						address_qu = district;
						tv_address.setText(province+" "+city+" "+district);
					}
				}).show();
			break;
		case R.id.view_4:
			new DialogChoicePlace(this, 
					new DialogChoicePlace.OnCustomDialogListener() {
					@Override
					public void back(String province, String city, String district) {
						// Only the joined string is kept, so birthplace is sent as the three parts
						// separated by spaces.
						birthdayplace = province+" "+city+" "+district;
						tv_birthdayplace.setText(province+" "+city+" "+district);
					}
				}).show();
			break;
		default:
			break;
		}
	}
}
