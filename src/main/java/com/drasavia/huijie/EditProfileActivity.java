/*
 * Lets the signed-in user edit their profile and up to eight photos, then sends everything to the
 * server. onCreate finds the views, wires the listeners and fills the form from
 * MainActivity.loginUser; ImageAsync downloads the existing photos to external storage and records
 * their paths in list. A tap on a photo slot sets num, picks or shoots an image, crops it through
 * onActivityResult and writes the crop path into list at slot num; a long press removes that
 * entry. click checks the text against stored banned words and then starts EditProfileAsync, which
 * posts the form fields plus every path in list.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.common.CommonsFun;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.FileUtils;
import com.drasavia.hunjie.common.ImageUtils;
import com.drasavia.hunjie.common.ManageInfo;
import com.drasavia.hunjie.common.StringUtils;
import com.drasavia.hunjie.common.UrlInfo;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click, touch and long-click listener for its own views, so each callback switches on
 * the view id to decide what to do.
 */
public class EditProfileActivity extends Activity implements OnClickListener,
OnTouchListener, OnLongClickListener
{
	private TextView tv_age, tv_id, tv_constellation;// 年龄, 会员编号, 星座

	/**
	 * Eight photo slots in display order; index i shows the file at list.get(i).
	 */
	private ImageView[] iv_photo;

	private EditText et_desc, et_nickname, et_birthday, et_height,
	et_address,   et_sex, et_graduated_from, et_birthplace;

	private ImageView iv_sex;
	private LinearLayout  photo_tr_1;
	private RelativeLayout  rl_sex, rl_height, rl_editbirthday,
	rl_address,rl_birthplace, rl_logo;
	private Spinner sp_career, sp_race, sp_house_situation, sp_married,
	sp_education, sp_salary, sp_blood_type, sp_marriage_status;

	/**
	 * 由于要传的没有EditText控件
	 */
	private String pro = "", ct = "", dt = "", message = "";
	/**
	 * num is the photo slot (0 to 7) chosen by the last tap or long press, read later by
	 * getUploadTempFile and delPhoto; sex is 1 or 2 once chosen in the sex dialog.
	 */
	private int num = 0, sex = 0;

	// 产生的结果图片路径，拍照原图路径
	private Uri cropUri, origUri;
	/**
	 * Local file paths of the photos in slot order, filled first by ImageAsync and then changed by
	 * cropping and deleting; it is what gets uploaded.
	 */
	private ArrayList<String> list = null;
	/**
	 * length is how many server photos ImageAsync downloads, capped at 8 to match the slots.
	 */
	private int length = 0, screenWidth = 0;
	// 定义裁剪后的图像尺寸，这里为512X512
	private static final int CROP = 512;

	/**
	 * Banned words loaded by getWord and used by checkWord; it is cleared and reloaded on each
	 * submit.
	 */
	private ArrayList<String> wordlist = new ArrayList<String>();

	/**
	 * Built once when the class loads; downloaded, camera and cropped images all go into this one
	 * folder.
	 */
	private static final String FILE_SAVEPATH = Environment
	.getExternalStorageDirectory().getAbsolutePath()
	+ "/aiwobophoto/Portrait/";

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_editprofile);
		// initView must run first because initListener and initData use the views it looks up.
		initView();
		initListener();
		initData();

	}

	private void initListener()
	{
		rl_logo.setOnClickListener(this);
		// Each slot gets both a tap handler (replace a photo) and a long-press handler (delete
		// it).
		for (int i = 0; i < iv_photo.length; i++)
		{
			iv_photo[i].setOnClickListener(this);
			iv_photo[i].setOnLongClickListener(this);
		}
		// Only the sex field does anything in onTouch; the others fall through to its default
		// case, and their dialogs open from the surrounding layouts' click handlers instead.
		et_birthday.setOnTouchListener(this);
		et_height.setOnTouchListener(this);
		et_address.setOnTouchListener(this);
		et_birthplace.setOnTouchListener(this);
		et_sex.setOnTouchListener(this);
		rl_editbirthday.setOnClickListener(this);
		rl_height.setOnClickListener(this);
		rl_address.setOnClickListener(this);
		rl_birthplace.setOnClickListener(this);

	}

	private void initData()
	{
		// 初始化数据
		try
		{
			// Any failure reading the photo list, including a null pics field, is treated as
			// having no photos.
			length = MainActivity.loginUser.pics.size();
		}
		catch (Exception e)
		{
			length = 0;
		}

		if (length > 8)
		{
			length = 8;
		}

		list = new ArrayList<String>();
		// Starts the download in the background; initPhoto runs once it finishes, so the slots
		// stay empty until then.
		new ImageAsync().execute();

		String date = MainActivity.loginUser.birthday.substring(0, 10);
		// Age and zodiac labels are filled only when the first ten characters are not the
		// placeholder text; if the date cannot be parsed they fall back to a fixed age and a blank
		// sign.
		if (!"未填写".equals(MainActivity.loginUser.birthday.substring(0, 10)))
		{
			try
			{
				int age = CommonsFun.getAgeByBirthday(date);
				String shengxiao = CommonsFun.getShengXiao(date);
				String xingzuo = CommonsFun.getXingZuo(date);
				tv_age.setText(age + "");
				tv_constellation.setText(shengxiao + "/" + xingzuo);
			}
			catch (ParseException e)
			{
				tv_age.setText("23");
				tv_constellation.setText(" ");
			}
		}

		sex = Integer.parseInt(MainActivity.loginUser.sex);// 获取用户性别

		// A value of 1 selects the male background and icon; any other number selects the female
		// ones.
		if (sex == 1)
		{
			rl_sex.setBackgroundResource(R.drawable.background_sex_year);
			iv_sex.setImageDrawable(getResources().getDrawable(
					R.drawable.male));
		}
		else
		{
			rl_sex.setBackgroundResource(R.drawable.background_sex_year_female);
			iv_sex.setImageDrawable(getResources().getDrawable(
					R.drawable.female));
		}

		if (!"".equals(MainActivity.loginUser.desc))
		{
			et_desc.setText(MainActivity.loginUser.desc);
		}
		tv_id.setText(MainActivity.loginUser.username);

		if ("".equals(MainActivity.loginUser.nickname))
		{
			et_nickname.setText("未填写");
		}
		else
		{
			et_nickname.setText(MainActivity.loginUser.nickname);
		}
		// An all-zero date is what the server sends for an unset birthday, so the field is left
		// blank in that case.
		if (!"0000-00-00".equals(MainActivity.loginUser.birthday.substring(0,
				10)))
		{
			et_birthday.setText(MainActivity.loginUser.birthday);
		}
		if (!"0".equals(MainActivity.loginUser.height))
		{
			et_height.setText(MainActivity.loginUser.height + "cm");
		}
		// The address text is shown if any one part is set, but pro, ct and dt stay empty until
		// the address dialog is used, so an untouched address is not sent back on submit.
		if (!"".equals(MainActivity.loginUser.province)
				|| !"".equals(MainActivity.loginUser.city)
				|| !"".equals(MainActivity.loginUser.district))
		{
			et_address.setText(MainActivity.loginUser.province + " "
					+ MainActivity.loginUser.city + " "
					+ MainActivity.loginUser.district);
		}
		if (!"0".equals(MainActivity.loginUser.career))
		{
			try
			{
				// A career value that is not a number is ignored and the spinner keeps its
				// default.
				int i = Integer.parseInt(MainActivity.loginUser.career);
				sp_career.setSelection(i);
			}
			catch (Exception e)
			{
			}
		}
		if (!"".equals(MainActivity.loginUser.race))
		{
			int index = CommonsFun.getItem(MainActivity.loginUser.race,
					CommonsFun.race);
			sp_race.setSelection(index);
		}
		// The remaining spinners take the stored number straight as the selected position.
		sp_house_situation
		.setSelection(Integer
				.parseInt(MainActivity.loginUser.house_situation));
		sp_married
		.setSelection(Integer.parseInt(MainActivity.loginUser.married));
		sp_education.setSelection(Integer
				.parseInt(MainActivity.loginUser.education));
		sp_salary
		.setSelection(Integer.parseInt(MainActivity.loginUser.salary));
		if (!"".equals(MainActivity.loginUser.birthplace))
		{
			et_birthplace.setText(MainActivity.loginUser.birthplace);
		}
		sp_blood_type.setSelection(Integer
				.parseInt(MainActivity.loginUser.blood_type));
		sp_marriage_status.setSelection(Integer
				.parseInt(MainActivity.loginUser.marriage_status));
		if (!"".equals(MainActivity.loginUser.graduated_from))
		{
			et_graduated_from.setText(MainActivity.loginUser.graduated_from);
		}

	}

	private void initView()
	{
		rl_address = (RelativeLayout) findViewById(R.id.rl_edit_address);
		rl_birthplace = (RelativeLayout) findViewById(R.id.rl_edit_birthdayplace);
		rl_height = (RelativeLayout) findViewById(R.id.rl_edit_height);
		rl_editbirthday = (RelativeLayout) findViewById(R.id.rl_edit_birthday);
		rl_sex = (RelativeLayout) findViewById(R.id.sex_year);
		rl_logo = (RelativeLayout) findViewById(R.id.iv_logo);
		photo_tr_1 = (LinearLayout) findViewById(R.id.photo_tr_1);
		iv_photo = new ImageView[8];
		iv_photo[0] = (ImageView) findViewById(R.id.photo_0);
		iv_photo[1] = (ImageView) findViewById(R.id.photo_1);
		iv_photo[2] = (ImageView) findViewById(R.id.photo_2);
		iv_photo[3] = (ImageView) findViewById(R.id.photo_3);
		iv_photo[4] = (ImageView) findViewById(R.id.photo_4);
		iv_photo[5] = (ImageView) findViewById(R.id.photo_5);
		iv_photo[6] = (ImageView) findViewById(R.id.photo_6);
		iv_photo[7] = (ImageView) findViewById(R.id.photo_7);
		iv_sex = (ImageView) findViewById(R.id.gendericon);
		tv_age = (TextView) findViewById(R.id.year_txt);
		tv_id = (TextView) findViewById(R.id.id_txt);
		et_sex = (EditText) findViewById(R.id.sex);
		tv_constellation = (TextView) findViewById(R.id.constellation_txt);
		et_desc = (EditText) findViewById(R.id.introduction_txt);
		et_nickname = (EditText) findViewById(R.id.nickname_txt);
		et_birthday = (EditText) findViewById(R.id.birthday_txt);
		et_height = (EditText) findViewById(R.id.heightText);
		et_address = (EditText) findViewById(R.id.provincecity);
		sp_career = (Spinner) findViewById(R.id.work);
		sp_race = (Spinner) findViewById(R.id.nation);
		et_graduated_from = (EditText) findViewById(R.id.school);
		sp_house_situation = (Spinner) findViewById(R.id.house);
		sp_married = (Spinner) findViewById(R.id.wedlockList);
		sp_education = (Spinner) findViewById(R.id.educationList);
		sp_salary = (Spinner) findViewById(R.id.salaryList);
		et_birthplace = (EditText) findViewById(R.id.native_province);
		sp_blood_type = (Spinner) findViewById(R.id.bloodList);
		sp_marriage_status = (Spinner) findViewById(R.id.maflagList);

		// 获得当前屏幕的大小
		WindowManager wm = (WindowManager) this
		.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Width in pixels, used below to split the photo row into four equal slots.
		screenWidth = display.getWidth();// 手机屏幕的宽度

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv_photo[0].getLayoutParams();

		// The same LayoutParams object from the first slot is given to all eight. Example: a 1080
		// px wide screen at density 3 gives width 1080/4 = 270 and height 270 - (int)(12 + 2) =
		// 256.
		float scale = getResources().getDisplayMetrics().density;
		for (int i = 0; i < iv_photo.length; i++)
		{
			params.height = screenWidth / 4 - (int) (4 * scale + 2);
			params.width = screenWidth / 4;
			iv_photo[i].setLayoutParams(params);
		}
	}

	/**
	 * Photo slots set num and then open the source chooser; the birthday, height, address and
	 * birthplace rows open their own pickers.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.iv_logo:
			finish();
			break;
		case R.id.photo_0:
			num = 0;
			imageChooseItem();
			break;
		case R.id.photo_1:
			num = 1;
			imageChooseItem();
			break;
		case R.id.photo_2:
			num = 2;
			imageChooseItem();
			break;
		case R.id.photo_3:
			num = 3;
			imageChooseItem();
			break;
		case R.id.photo_4:
			num = 4;
			imageChooseItem();
			break;
		case R.id.photo_5:
			num = 5;
			imageChooseItem();
			break;
		case R.id.photo_6:
			num = 6;
			imageChooseItem();
			break;
		case R.id.photo_7:
			num = 7;
			imageChooseItem();
			break;

		case R.id.rl_edit_birthday:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = View.inflate(this, R.layout.selecttime, null); 
			final DatePicker datePicker = (DatePicker) view
			.findViewById(R.id.date_picker);
			builder.setView(view);

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			// The picker starts at today, and its change listener pulls any later date back to
			// today.
			datePicker.init(cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener()
			{

				public void onDateChanged(DatePicker view,
						int year, int monthOfYear, int dayOfMonth)
				{

					// Calling init again with this same listener puts the picker back to today's
					// date, so a future date cannot stay selected.
					if (isDateAfter(view))
					{

						// 如果设置的时间超过了现在的时间，则把时间重新设置为现在的时间
						// 经过这里的设置，用户已经不能选择超过当前时间的日期了

						final Calendar mCalendar = Calendar
						.getInstance();

						view.init(
								mCalendar.get(Calendar.YEAR),
								mCalendar.get(Calendar.MONTH),
								mCalendar
								.get(Calendar.DAY_OF_MONTH),
								this);

					}

				}

				// 判断用户选择的时间是否超过现在时间
				private boolean isDateAfter(DatePicker view)
				{
					final Calendar mCalendar = Calendar
					.getInstance();
					final Calendar tempCalendar = Calendar
					.getInstance();

					// The chosen day is set to midnight before comparing with the current time, so
					// today counts as not after now and stays allowed, while tomorrow is rejected.
					tempCalendar.set(view.getYear(),
							view.getMonth(),
							view.getDayOfMonth(), 0, 0, 0);

					return tempCalendar.after(mCalendar);
				}
			});
			builder.setTitle("选择出生年月");
			builder.setPositiveButton("完  成",
					new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog,
						int which)
				{
					// DatePicker months start at 0, hence the +1; for example 1990, month 0, day 5
					// becomes "1990-01-05".
					StringBuffer sb = new StringBuffer();
					sb.append(String.format("%d-%02d-%02d",
							datePicker.getYear(),
							datePicker.getMonth() + 1,
							datePicker.getDayOfMonth()));

					et_birthday.setText(sb);
					dialog.cancel();

				}
			});
			Dialog dialog = builder.create();
			dialog.show();
			break;

		case R.id.rl_edit_height:
			new AlertDialog.Builder(this).setTitle("身高").setItems(
					CommonsFun.user_height,
					new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The field gets the chosen entry's text as shown; EditProfileAsync later
					// sends its first three characters.
					et_height.setText(CommonsFun.user_height[which]);
				}
			}).create().show();
			break;
		case R.id.rl_edit_address:
			new DialogChoicePlace(EditProfileActivity.this,
					new DialogChoicePlace.OnCustomDialogListener()
			{
				@Override
				public void back(String pro, String ct, String dt)
				{
					// The three parts are stored in fields as well as shown, because
					// EditProfileAsync sends them separately and only when all three are
					// non-empty.
					EditProfileActivity.this.pro = pro;
					EditProfileActivity.this.ct = ct;
					EditProfileActivity.this.dt = dt;
					et_address.setText(EditProfileActivity.this.pro + " "
							+ EditProfileActivity.this.ct + " "
							+ EditProfileActivity.this.dt);
				}
			}).show();
			break;
		case R.id.rl_edit_birthdayplace:
			new DialogChoicePlace(EditProfileActivity.this,
					new DialogChoicePlace.OnCustomDialogListener()
			{
				@Override
				public void back(String pro, String ct, String dt)
				{
					// The birthplace is kept only as the joined text in the field; its parts are
					// not stored.
					et_birthplace.setText(pro + " " + ct + " " + dt);
				}
			}).show();
		default:
			break;
		}
	}

	/**
	 * Item 0 opens the gallery (request code 2) and item 1 the camera (request code 1); both
	 * results go to onActivityResult, which starts the crop.
	 */
	public void imageChooseItem()
	{
		CharSequence[] items =
		{
				getString(R.string.img_from_album),
				getString(R.string.img_from_camera) };

		AlertDialog imageDialog = new AlertDialog.Builder(this).setTitle(
				"上传图片").setItems(items,
						new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				if (item == 0)
				{
					startImagePick();
				}
				else if (item == 1)
				{
					startActionCamera();
				}
			}
		}).create();

		imageDialog.show();
	}

	private void startImagePick()
	{
		// Any openable image type can be picked; the chosen Uri comes back in the result intent's
		// data.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "选择图片"),
				2);
	}

	private void startActionCamera()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// getCameraTempFile also sets origUri, which onActivityResult needs after the camera
		// returns; if storage is not mounted the extra is null.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraTempFile());
		startActivityForResult(intent, 1);
	}

	/**
	 * 拍照后裁剪
	 * 
	 * @param data
	 *            原始图片
	 */
	private void startActionCrop(Uri data)
	{

		// Asks an external crop activity for a square 512 by 512 image written to the path from
		// getUploadTempFile; its result comes back with request code 0.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		// 设置输出
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUploadTempFile(data));
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP);
		intent.putExtra("outputY", CROP);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);// 黑边
		startActivityForResult(intent, 0);
	}

	/**
	 * 裁剪后图片保存的路径
	 * 
	 * @return 返回裁剪图片的路径
	 */
	private Uri getUploadTempFile(Uri uri)
	{
		// Makes a new crop file path in FILE_SAVEPATH and records it in list at slot num before
		// the crop runs; returns null when external storage is not mounted.
		String thePath = "";
		Uri u = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			File savedir = new File(FILE_SAVEPATH);
			if (!savedir.exists())
			{
				savedir.mkdirs();
			}
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
			.format(new Date());

			// The source file's real path is found only to reuse its extension; if none is found,
			// "jpg" is used.
			thePath = ImageUtils.getAbsolutePathFromNoStandardUri(uri);
			// 如果是标准Uri
			if (StringUtils.isEmpty(thePath))
			{
				thePath = ImageUtils.getAbsoluteImagePath(EditProfileActivity.this,
						uri);
			}
			String ext = FileUtils.getFileFormat(thePath);
			ext = StringUtils.isEmpty(ext) ? "jpg" : ext;
			// 裁剪命名
			String cropFileName = "huanhuan_crop_" + timeStamp + "." + ext;
			String tempPath = FILE_SAVEPATH + cropFileName;
			// A tap on an existing slot replaces that path; a tap past the end appends, so the new
			// photo takes the next free position instead of index num.
			int size = list.size();
			if (size > num)
			{
				list.set(num, tempPath);
			}
			else
			{
				list.add(tempPath);
			}
			File tempFile = new File(tempPath);
			cropUri = Uri.fromFile(tempFile);
			u = cropUri;
		}
		return u;
	}

	/**
	 * 调用照相机照相，保持到指定路径
	 * 
	 * @return 返回拍照的路径
	 */
	private Uri getCameraTempFile()
	{
		// Makes a timestamped camera file path in FILE_SAVEPATH and keeps it in origUri so the
		// crop step can read the photo once the camera returns.
		String thePath = "";
		Uri u = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			File savedir = new File(FILE_SAVEPATH);
			if (!savedir.exists())
			{
				savedir.mkdirs();
			}
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
			.format(new Date());

			String cropFileName = "huanhuan_camera_" + timeStamp + ".jpg";
			thePath = FILE_SAVEPATH + cropFileName;
			cropUri = Uri.fromFile(new File(thePath));
			origUri = cropUri;
			u = cropUri;
		}
		return u;
	}

	/**
	 * Any result other than RESULT_OK, such as a cancelled pick, leaves everything unchanged.
	 * Codes: 0 is a finished crop, 1 is a camera shot, 2 is a gallery pick.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnIntent)
	{
		if (resultCode != RESULT_OK)
		{
			return;
		}
		switch (requestCode)
		{
		case 0:
			initPhoto();
			break;
		case 1:
			startActionCrop(origUri);// 开始剪辑拍照的图片 origUri为拍照原图的uri地址
			break;
		case 2:
			startActionCrop(imageReturnIntent.getData());
			// 开始剪辑本地相册的图片
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, imageReturnIntent);
	}

	/**
	 * 裁剪完成后，显示照片
	 */
	private void initPhoto()
	{

		// Redraws the slots from list: files that exist get a 200 by 200 thumbnail and the first
		// free slot shows the upload placeholder. Example: three paths fill slots 0 to 2 and slot
		// 3 shows the placeholder.
		int size = list.size();
		// The second row of four slots is shown only once there are more than four photos.
		if (size > 4)
		{
			photo_tr_1.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < list.size(); i++)
		{
			String tempPath = list.get(i);
			File tempFile = new File(list.get(i));
			// Empty paths and files that no longer exist are skipped, leaving that slot as it was.
			if (!StringUtils.isEmpty(tempPath) && tempFile.exists())
			{
				Bitmap bitmap = ImageUtils.loadImgThumbnail(tempPath,
						200, 200);
				iv_photo[i].setVisibility(View.VISIBLE);
				iv_photo[i].setImageBitmap(bitmap);
			}
		}
		// With all eight slots used there is no free slot, so no placeholder is drawn.
		if (size < 8)
		{
			iv_photo[size].setVisibility(View.VISIBLE);
			iv_photo[size].setImageDrawable(getResources().getDrawable(
					R.drawable.shangchuanphoto));
			for (int i = size + 1; i < 8; i++)
			{
				iv_photo[size + 1].setVisibility(View.INVISIBLE);
			}
		}
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		// Acts only on the first touch; returning false lets the event go on to the view's normal
		// handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			switch (v.getId())
			{
			case R.id.sex:
				new AlertDialog.Builder(this).setItems(new String[]
				{
						"男", "女" }, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								// The dialog's index 0 or 1 is stored as sex 1 or 2, matching the
								// 1 used for male in initData.
								sex = which + 1;
								if (which == 0)
								{
									et_sex.setText("男");
								}
								else
								{
									et_sex.setText("女");
								}
							}

						}).show();
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Submits the form: the banned words are reloaded first, the description is checked before the
	 * nickname, and at least one photo is required before the upload task starts.
	 */
	public void click(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_refresh:
			getWord();
			if (!checkWord(et_desc.getText().toString()))
			{
				showWarning("您的内心独白中含有敏感词汇,请检查后重新提交!");
			}
			else if (!checkWord(et_nickname.getText().toString()))
			{
				showWarning("您的呢称中含有敏感词汇，请检查后重新提交!");
			}
			else
			{
				// Entries that are a single space are dropped before the size check and the
				// upload.
				list = trimList(list);
				if (list == null || list.size() == 0)
				{
					new AlertDialog.Builder(this).setMessage("至少上传一张照片")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,
								int which)
						{
							dialog.dismiss();
						}
					}).show();
				}
				else
				{
					new EditProfileAsync().execute();
				}
			}
		default:
			break;
		}
	}

	/**
	 * Draws watermark over the bottom-right corner of a same-sized copy of src; returns null when
	 * src is null.
	 */
	private Bitmap createBitmap(Bitmap src, Bitmap watermark)
	{
		if (src == null)
		{
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int ww = watermark.getWidth();
		int wh = watermark.getHeight();
		// create the new blank bitmap
		Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
		Canvas cv = new Canvas(newb);
		// draw src into
		cv.drawBitmap(src, 0, 0, null);// 在 0，0坐标开始画入src
		// draw watermark into
		cv.drawBitmap(watermark, w - ww, h - wh, null);// 在src的右下角画入水印
		cv.save(Canvas.ALL_SAVE_FLAG);// 保存
		cv.restore();
		return newb;
	}

	@Override
	public boolean onLongClick(View v)
	{
		switch (v.getId())
		{
		case R.id.photo_0:
			num = 0;
			delPhoto();
			break;
		case R.id.photo_1:
			num = 1;
			delPhoto();
			break;
		case R.id.photo_2:
			num = 2;
			delPhoto();
			break;
		case R.id.photo_3:
			num = 3;
			delPhoto();
			break;
		case R.id.photo_4:
			num = 4;
			delPhoto();
			break;
		case R.id.photo_5:
			num = 5;
			delPhoto();
			break;
		case R.id.photo_6:
			num = 6;
			delPhoto();
			break;
		case R.id.photo_7:
			num = 7;
			delPhoto();
			break;
		default:
			break;
		}
		return false;
	}

	private void delPhoto()
	{
		new AlertDialog.Builder(this).setTitle("删除图片").setMessage("是否删除图片")
		.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Removing an entry moves every later photo down one slot before initPhoto
				// redraws; a slot past the end of list removes nothing.
				int size = list.size();
				if (size > num)
				{
					list.remove(num);
				}
				initPhoto();
			}
		}).show();
	}

	/**
	 * Builds a new list in the same order without the entries equal to a single space.
	 */
	private ArrayList<String> trimList(ArrayList<String> list)
	{
		ArrayList<String> newlist = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++)
			if (!" ".equals(list.get(i)))
				newlist.add(list.get(i));
		return newlist;
	}

	/**
	 * Returns false if word contains any banned word; null or empty text always passes.
	 */
	public boolean checkWord(String word)
	{
		if (word != null && !"".equals(word))
		{
			for (int i = 0; i < wordlist.size(); i++)
			{
				if (word.contains(wordlist.get(i)))
					return false;
			}
		}
		return true;
	}

	/**
	 * Reads the count under "size" in the "word" preferences, then keys "word0" to "word" + (size
	 * - 1); a missing key yields "xxx".
	 */
	public void getWord()
	{
		wordlist.clear();
		SharedPreferences sp = this.getSharedPreferences("word",
				Context.MODE_PRIVATE);
		int size = sp.getInt("size", 0);

		for (int i = 0; i < size; i++)
			wordlist.add(sp.getString("word" + i, "xxx"));
	}

	/**
	 * Shows the given text in a dialog with one button that dismisses it.
	 */
	public void showWarning(String waring)
	{
		new AlertDialog.Builder(EditProfileActivity.this)
		.setMessage(waring)
		.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Builds the form from the current views and posts it with the photo files in list; the server
	 * reply is left in message for onPostExecute.
	 */
	private class EditProfileAsync extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("desc", et_desc.getText().toString());
			map.put("nickname", et_nickname.getText().toString());

			if (!"".equals(et_birthday.getText().toString()))
			{
				map.put("birthday", et_birthday.getText().toString());
			}
			// Sends only the first three characters, so "175cm" becomes "175"; text shorter than
			// three characters throws and the task returns false.
			if (!"".equals(et_height.getText().toString()))
			{
				map.put("height", et_height.getText().toString()
						.substring(0, 3));
			}
			if (!"".equals(et_address.getText().toString())
					&& !"".equals(pro)
					&& !"".equals(ct)
					&& !"".equals(dt))
			{
				map.put("province", pro);
				map.put("city", ct);
				map.put("district", dt);
			}
			// Spinner fields are sent as their selected item id rather than their text; race is
			// the exception and goes as text.
			map.put("career", sp_career.getSelectedItemId() + "");
			map.put("education", sp_education.getSelectedItemId() + "");
			// Race is omitted while the spinner still shows the placeholder entry.
			if (!"未填写".equals(sp_race.getSelectedItem().toString()))
			{
				map.put("race", sp_race.getSelectedItem().toString());
			}
			if (!"".equals(et_graduated_from.getText().toString()))
			{
				map.put("graduated_from", et_graduated_from.getText()
						.toString());
			}
			map.put("house_situation", sp_house_situation.getSelectedItemId()
					+ "");
			map.put("marriage_status", sp_marriage_status.getSelectedItemId()
					+ "");
			map.put("married", sp_married.getSelectedItemId() + "");
			map.put("salary", sp_salary.getSelectedItemId() + "");
			if (!"".equals(et_birthplace.getText().toString()))
			{
				map.put("birthplace", et_birthplace.getText().toString());
			}
			map.put("blood_type", sp_blood_type.getSelectedItemId() + "");

			// pic_num is the number of paths sent, after the entries equal to a single space have
			// been trimmed out.
			map.put("pic_num", list.size() + "");
			try
			{
				message = UrlInfo
				.post(map,
						"http://server.example:6060/app/localuser/site/api.php?m=user&a=edit",
						list);

				// A reply that does not start with '{' has its first character removed before JSON
				// parsing; an empty reply throws StringIndexOutOfBoundsException and the task
				// returns false.
				if (message.charAt(0) != '{')
				{
					message = message.substring(1);
				}

			}
			catch (ClientProtocolException e)
			{
				return false;
			}
			catch (IOException | StringIndexOutOfBoundsException e)
			{
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if (!result)
			{
				Toast.makeText(EditProfileActivity.this, "异常错误",
						Toast.LENGTH_LONG).show();
			}
			// 解析返回的json
			try
			{
				// On result 1 the reply is saved as the new user info with the current password,
				// the shared user is committed and the screen closes; other results show the
				// server's message.
				JSONObject object = new JSONObject(message);
				if (object.getInt("result") == 1)
				{
					ManageInfo.saveUserInfo(message, EditProfileActivity.this,
							MainActivity.loginUser.password);
					MainActivity.loginUser.shareCommit();
					Toast.makeText(EditProfileActivity.this,
							"修改成功" + object.getString("result_text"),
							Toast.LENGTH_LONG).show();
					finish();
				}
				else
				{
					Toast.makeText(
							EditProfileActivity.this,
							"修改失败" + object.getString("message"),
							Toast.LENGTH_LONG).show();
				}
			}
			catch (JSONException e)
			{
				Toast.makeText(EditProfileActivity.this, "异常错误",
						Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * Downloads each existing photo with a loading dialog shown; returns 1 if all succeed, -1 if
	 * any fails, and 0 if external storage is not mounted.
	 */
	private class ImageAsync extends AsyncTask<Void, Void, Integer>
	{
		private DialogLoding dialog = new DialogLoding();

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			dialog.showRoundProcessDialog(EditProfileActivity.this);
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			int size = length, done = 1;

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))
			{
				File savedir = new File(FILE_SAVEPATH);
				if (!savedir.exists())
				{
					savedir.mkdirs();
				}
				// Files that download and save are appended in order, so list starts with the
				// surviving server photos.
				for (int i = 0; i < size; i++)
				{
					try
					{
						Bitmap bitmap = UrlInfo
						.getBitmap("http://server.example:6060/app/localuser/site/"
								+ MainActivity.loginUser.pics.get(i)
								.get("pic"));

						String timeStamp = new SimpleDateFormat(
						"yyyyMMddHHmmss").format(new Date());
						// The index is added to the name because the timestamp changes only once a
						// second and several photos may be saved within that second.
						String cropFileName = "huanhuan_camera_"
							+ timeStamp + "_" + i + ".jpg";
						String tempPath = FILE_SAVEPATH + cropFileName;
						ImageUtils.saveImageToSD(EditProfileActivity.this,
								tempPath, bitmap, 100);
						list.add(tempPath);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// A failed photo is skipped and the loop carries on, so later photos still
						// load.
						done = -1;
					}
				}
			}
			else
			{
				return 0;
			}

			return done;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			dialog.dissmissDialog();
			// Both 1 and -1 redraw the slots from whatever was saved; -1 also warns that some
			// photos failed, and 0 only shows the storage warning.
			if (1 == result)
			{
				initPhoto();
			}
			else if (result == 0)
			{
				Toast.makeText(EditProfileActivity.this,
						"无法修改发布信息，请检查SD卡是否挂载", Toast.LENGTH_LONG)
						.show();
			}
			else
			{
				initPhoto();
				Toast.makeText(EditProfileActivity.this, "部分照片下载失败",
						Toast.LENGTH_LONG).show();
			}

		}

	}
}
