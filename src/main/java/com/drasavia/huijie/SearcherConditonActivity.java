/*
 * Collects person-search filters through pick dialogs and returns them to the caller as a
 * query-string fragment. Each dialog listener writes a numeric or text field and shows the choice
 * in its label. A value of zero or an empty string means no filter. When a confirm button is
 * pressed, click turns the fields into "&key=value" pairs, attaches them as the searchinfo extra
 * and finishes with result code 100. initView must run in onCreate before any click, because every
 * handler writes to the views it looks up.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.drasavia.aiwoba.R;

public class SearcherConditonActivity extends Activity {

    private TextView tv_age = null;
    private TextView tv_sex = null;
    private TextView tv_address= null;
    private TextView tv_height=null;
    private TextView tv_education=null;
    private TextView tv_birthdayplace=null;
    private TextView tv_photo=null;
    private TextView tv_shenfen=null;
    private TextView tv_house=null;
    private TextView tv_salary=null;
    private TextView tv_marriage=null;
	private String[] sexlist = { "男", "女" };
	private String[] houselist = { "不限", "有房无贷", "有房有贷" };
	private String[] have = { "有", "不限" };
	private String[] educationlist = { "不限", "高中以下", "大专", "本科", "硕士", "博士以上" };
	private String[] salarylist = { "不限", "2000以下", "2000~5000", "5000~10000","10000~20000", "20000以上" };
	private String[] marriagelist = { "不限", "未婚", "离异", "丧偶" };
    /**
     * These are the values used when a dialog is never opened. sex 2 matches the second sexlist
     * entry, because the sex dialog stores the index plus one. click leaves out every other number
     * that is 0, except photo, which it always sends.
     */
    private int sex=2;
    private int photo=0;
    private int min_age=0;
    private int max_age=0;
    private int min_height=0;
    private int max_height=0;
    private int auth_shenfen=0;
    private int house=0;
    private int marriage=0;
    private int education=0;
    private int salary=0;
    /**
     * An empty string means no region was chosen. click only reads city when province is set, and
     * only reads district when city is set.
     */
    private String address_seng="";
    private String address_shi="";
    private String address_qu="";
    private String birthdayplace="";
    private EditText et_nickname = null;
    
	/* 个人筛选条件
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_finduser);
        initView();
    }

    private void initView(){
    	et_nickname = (EditText) findViewById(R.id.searchid);
        tv_sex=(TextView)findViewById(R.id.bean_num);
        tv_photo=(TextView)findViewById(R.id.tv_you);
        tv_address=(TextView)findViewById(R.id.tv_address);
        tv_age=(TextView)findViewById(R.id.tv_age);
    	tv_height=(TextView)findViewById(R.id.tv_height);
    	tv_shenfen=(TextView)findViewById(R.id.tv_shenfen);
    	tv_house=(TextView)findViewById(R.id.tv_house);
    	tv_education=(TextView)findViewById(R.id.tv_education);
    	tv_salary=(TextView)findViewById(R.id.tv_salary);
    	tv_marriage=(TextView)findViewById(R.id.tv_marriege);
    	tv_birthdayplace=(TextView)findViewById(R.id.tv_birthdayplace);
    }
    
    /**
     * Dispatches by view id. The logo finishes with no result, either confirm button builds and
     * returns the filter string, and the remaining ids each open the dialog for one filter.
     */
    public void click(View v){
    	switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		case R.id.btn_queding://确定
		case R.id.btn_get:
	        // Hides the soft keyboard that the nickname field may have opened, before the activity
	        // closes.
	        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						// The launching intent is reused as the result, so any extras it already
						// carried travel back together with searchinfo.
						Intent intent = getIntent();
						// sex and photo are always sent, and the fields below are added only when
						// set. Example: sex 2, photo 0, education 3 and nothing else gives
						// "&sex=2&photo=0&tgt_education=3".
						String info="&sex="+sex+"&photo="+photo;
						if(auth_shenfen!=0){//auth_shenfen
							info=info+"&tgt_identity="+auth_shenfen;
						}
						if(house!=0){//house
							info=info+"&house_situation="+house;
						}
						if(marriage!=0){//marriage
							info=info+"&tgt_married="+marriage;
						}
						if(education!=0){//education
							info=info+"&tgt_education="+education;
						}
						if(salary!=0){//salary
							info=info+"&tgt_salary="+salary;
						}
						if(min_age!=0){//min_age
							info=info+"&tgt_min_age="+min_age;
						}
						if(max_age!=0){//max_age
							info=info+"&tgt_max_age="+max_age;
						}
						if(min_height!=0){//min_height
							info=info+"&tgt_min_height="+min_height;
						}
						if(max_height!=0){//max_height
							info=info+"&tgt_max_height="+max_height;
						}
						if(!"".equals(birthdayplace)){//birthdayplace
							info=info+"&tgt_birthplace="+birthdayplace;
						}
						// The region parts are nested, so a city is sent only with its province
						// and a district only with its city.
						if(!"".equals(address_seng)){//address_seng
							info=info+"&tgt_province="+address_seng;
							if(!"".equals(address_shi)){//address_shi
								info=info+"&tgt_city="+address_shi;
								if(!"".equals(address_qu)){//address_qu
									info=info+"&tgt_district="+address_qu;
								}
							}
						}
						// A non-empty nickname replaces the whole string instead of being
						// appended. Only "&search_text=..." is then returned, and every other
						// filter is dropped.
						if(!"".equals(et_nickname.getText().toString())){//nickname
							info="&search_text="+et_nickname.getText().toString();
						}
						intent.putExtra("searchinfo", info);
						setResult(100, intent);
					finish();
			break;
		case R.id.profile1://性别
			new AlertDialog.Builder(this)
			.setItems(new String[] { "男", "女" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Stores the position plus one, so 男 gives 1 and 女 gives 2.
							sex=which+1;
							tv_sex.setText(sexlist[which]);
						}
					}).create().show();
			break;
		case R.id.tv_photo://照片
			new AlertDialog.Builder(this)
			.setItems(have, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The index itself is stored, so 有 gives 0 and 不限 gives 1, and click sends it
					// unchanged.
					photo=which;
					tv_photo.setText(have[which]);
				}
			}).create().show();
			break;
		case R.id.tv_address_lb://地址
			DialogChoicePlace addressdialog=new DialogChoicePlace(SearcherConditonActivity.this, new DialogChoicePlace.OnCustomDialogListener() {
				
				@Override
				public void back(String province, String city, String district) {
					// The three parts are kept separately so that click can send province, city
					// and district as separate parameters.
					address_seng=province;
					address_shi=city;
					address_qu=district;
					tv_address.setText(province +" "+ city+" "+district);
				}
			});
			addressdialog.show();
			break;
		case R.id.tv_age_lb://年龄
            DialogChoice agedialog =new DialogChoice(this, "age", new DialogChoice.OnCustomDialogListener() {
				
				@Override
				public void back(String left, String right) {
					// Each side is either the literal 不限, which maps to 0 (no bound), or a number
					// parsed from the text, and the four branches cover every combination.
					// Example: left 20 and right 不限 set min_age 20 and max_age 0 and show 20岁以上,
					// so only tgt_min_age=20 is sent.
					if("不限".equals(left)&&"不限".equals(right)){
						min_age=0;
						max_age=0;
						tv_age.setText("不限");
					}else if("不限".equals(left)&&!"不限".equals(right)){
						min_age=0;
						max_age=Integer.parseInt(right);
						tv_age.setText(right+"岁以下");
					}else if(!"不限".equals(left)&&"不限".equals(right)){
						min_age=Integer.parseInt(left);
						max_age=0;
						tv_age.setText(left+"岁以上");
					}else if(!"不限".equals(left)&&!"不限".equals(right)){
						min_age=Integer.parseInt(left);
						max_age=Integer.parseInt(right);
						tv_age.setText(left+"~"+right+"岁");
					}
				}
			});
            agedialog.show();
			break;
		case R.id.tv_height_lb://身高
			DialogChoice heightdialog=new DialogChoice(this, "shengao", new DialogChoice.OnCustomDialogListener() {
				
				@Override
				public void back(String left, String right) {
					// Uses the same mapping as age. Example: 不限 and 170 give min_height 0,
					// max_height 170 and the label 170CM以下.
					if("不限".equals(left)&&"不限".equals(right)){
						min_height=0;
						max_height=0;
						tv_height.setText("不限");
					}else if("不限".equals(left)&&!"不限".equals(right)){
						min_height=0;
						max_height=Integer.parseInt(right);
						tv_height.setText(right+"CM以下");
					}else if(!"不限".equals(left)&&"不限".equals(right)){
						min_height=Integer.parseInt(left);
						max_height=0;
						tv_height.setText(left+"CM以上");
					}else if(!"不限".equals(left)&&!"不限".equals(right)){
						min_height=Integer.parseInt(left);
						max_height=Integer.parseInt(right);
						tv_height.setText(left+"~"+right+"CM");
					}
				}
			});
			heightdialog.show();
			break;
		case R.id.tv_shenfen_lb://身份
			new AlertDialog.Builder(this)
			.setItems(have, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					tv_shenfen.setText(have[which]);
					auth_shenfen=which==0 ? 1 : 0;// 有 is 1, 不限 0 (no filter)
				}
			}).create().show();
			break;
		case R.id.tv_house_lb://房产
			new AlertDialog.Builder(this)
			.setItems(houselist, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The list position is the value sent, so 不限 at index 0 means no filter, 有房无贷
					// sends 1 and 有房有贷 sends 2.
					house=which;
					tv_house.setText(houselist[which]);
				}
			}).create().show();
			break;
		case R.id.tv_marriege_lb://婚姻状况
			new AlertDialog.Builder(this)
			.setItems(marriagelist, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Position 0 (不限) is left out of the query, and 未婚, 离异 and 丧偶 send 1 to 3.
					marriage=which;
					tv_marriage.setText(marriagelist[which]);
				}
			}).create().show();
			break;
		case R.id.tv_education_lb://教育状况
			new AlertDialog.Builder(this)
			.setItems(educationlist, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Index 0 (不限) is left out, and 高中以下 through 博士以上 send 1 to 5.
					education=which;
					tv_education.setText(educationlist[which]);
				}
			}).create().show();
			break;
		case R.id.tv_salary_lb://工资状况
			new AlertDialog.Builder(this)
			.setItems(salarylist, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Index 0 (不限) is left out, and the five bands send 1 to 5. For example,
					// 5000~10000 sends tgt_salary=3.
					salary=which;
					tv_salary.setText(salarylist[which]);
				}
			}).create().show();
			break;
		case R.id.tv_birthdayplace_lb://籍贯
			DialogChoicePlace birthdayplaceDialog=new DialogChoicePlace(this, new DialogChoicePlace.OnCustomDialogListener() {
				
				@Override
				public void back(String province, String city, String district) {
					// Birthplace is kept as one space-joined string and sent whole as
					// tgt_birthplace. Because the spaces make it non-empty, it counts as set even
					// when all three parts are empty.
					birthdayplace=province +" "+ city+" "+district;
					tv_birthdayplace.setText(province +" "+ city+" "+district);
				}
			});
			birthdayplaceDialog.show();
			break;
		default:
			break;
		}
    }
    
}
