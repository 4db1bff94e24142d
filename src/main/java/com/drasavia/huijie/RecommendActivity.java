/*
 * Collects a profile to recommend, with up to four cropped photos, a nickname, a sex, an age,
 * labels with a description, and contact and detail fields filled in by other screens, then posts
 * it with the photo files to a server. onCreate builds the views, then initData starts a
 * background label fetch behind a loading dialog and reads the launch extras. A photo slot tap
 * stores its index in num and opens the album or the camera; the result is cropped, and the crop's
 * file path is kept in list at that slot, so list order always matches the on-screen slots.
 * Sub-screens return through onActivityResult, which tells them apart by request and result codes
 * and copies their extras into fields. The submit button checks photos, name and sex in turn
 * before RecommendAsyn sends every non-empty field.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.FileUtils;
import com.drasavia.hunjie.common.ImageUtils;
import com.drasavia.hunjie.common.StringUtils;
import com.drasavia.hunjie.common.UrlInfo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends Activity implements View.OnLongClickListener{

    /**
     * Resolved once when the class loads; every camera and crop temp file is written under this
     * directory.
     */
    private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/aiwobophoto/Portrait/";
    /**
     * Four photo slots, where index i shows the file at list index i, or the upload placeholder
     * for the first free slot.
     */
    private ImageView[] iv_photo;
    private TextView tv_text;
    private File dirFile;
    private byte[] mContent;
    /**
     * With a value of "1" and a non-empty nickname extra, the nickname row is locked to the passed
     * name.
     */
    private String type;
    private String id="";
    private String nickname="";
    private Intent intent=null;
    /**
     * Slot index set by the last tap or long press, then read later by getUploadTempFile and
     * delPhoto after a dialog or activity result, so it must be set before those flows start.
     */
    private int num=0;
    /**
     * 0 means not chosen and blocks submission; the sex dialog stores 1 for its first item and 2
     * for its second.
     */
    private int sex=0;
    /**
     * Width and height in pixels requested from the crop activity for its output.
     */
    private static final int CROP = 512;
    /**
     * Camera output location, kept because the camera result is cropped from this Uri rather than
     * from the returned Intent.
     */
    private Uri origUri;
    /**
     * Last file Uri built by either temp-file helper; a cancelled crop uses its path to drop the
     * entry from list.
     */
    private Uri cropUri;
    /**
     * Cropped photo paths in slot order; its size is sent as pic_num and decides which slot shows
     * the placeholder.
     */
    private ArrayList<String> list=null;
    /**
     * Label maps with id, desc and color keys, filled by GetLabels on a background thread; lab1 to
     * lab4 index into it.
     */
    private ArrayList<HashMap<String,String>> taglist=null;
    private TextView[] tag=new TextView[4];
    private LinearLayout ll_tag = null;
    private RelativeLayout rl_nickname;
    private TextView tv_username = null;
    private TextView tv_sex= null;
    private TextView tv_age = null;
    /**
     * Filled in initData with 45 choices, so index 0 is "18" and index 44 is "62".
     */
    private String[] age = new String[45];

    private String qq = "";
    private String weibo = "";
    private String weixin = "";
    private String phone="";
    private String city="";
    private String province = "";
    private String district = "";
    private String constellation="";
    private String birthplace="";
    /**
     * These int detail fields use 0 for unset, and RecommendAsyn leaves any 0 field out of the
     * upload.
     */
    private int career=0;
    private int house_situation = 0;
    private int car_situation = 0;
    private int education = 0;
    private int salary=0;
    private int blood_type=0;
    private int height=0;
    private String desc = "";
    /**
     * Each is an index into taglist, or -1 for no label in that position.
     */
    private int lab1=-1;
    private int lab2=-1;
    private int lab3=-1;
    private int lab4=-1;
    /**
     * Comma-joined label ids rebuilt by fillData and sent as the label parameter when non-empty.
     */
    private String label="";
    private int screenWidth=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recommend);
        // initView must run first because initData writes to rl_nickname and tv_username.
        initView();
        initData();
    }

    private void initData(){
        // The photo directory is created only when external storage is mounted; otherwise the
        // temp-file helpers later return null Uris.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {// 判断是否插入SD卡
            File savedir = new File(FILE_SAVEPATH);
            if (!savedir.exists()) {
                savedir.mkdirs();
            }
        } else {
            Toast.makeText(RecommendActivity.this,"未挂载内存卡，头像功能无法使用", Toast.LENGTH_LONG).show();
        }
        // This dialog is dismissed in GetLabels.onPostExecute, whatever the fetch result.
        new DialogLoding().showRoundProcessDialog(RecommendActivity.this);
        list=new ArrayList<String>();
        taglist = new ArrayList<HashMap<String, String>>();
        new GetLabels().execute("http://app.example:6060/app/localuser/aiwoba/api.php?m=user&a=getLabels");

        intent=getIntent();
        type=intent.getStringExtra("type");
        id=intent.getStringExtra("id");
        nickname = intent.getStringExtra("nickname");
        // Showing the passed name and making its row unclickable keeps the edit dialog from
        // replacing it.
        if(!"".equals(nickname) && "1".equals(type)){
            rl_nickname.setClickable(false);
            tv_username.setText(nickname);
        }

        // Builds the age labels i + 18, so i = 0 gives "18" and i = 44 gives "62".
        for (int i = 0; i < 45; i++) {
            age[i]=(i+18)+"";
        }
    }
    private void initView(){
        tv_age=(TextView) findViewById(R.id.profile_textview_age);
        rl_nickname = (RelativeLayout) findViewById(R.id.profile_view_0);
        tv_username = (TextView) findViewById(R.id.profile_textview_0);
        ll_tag = (LinearLayout) findViewById(R.id.profile_view_4);
        iv_photo=new ImageView[4];
        iv_photo[0] = (ImageView) findViewById(R.id.photo_0);
        iv_photo[1] = (ImageView) findViewById(R.id.photo_1);
        iv_photo[2] = (ImageView) findViewById(R.id.photo_2);
        iv_photo[3] = (ImageView) findViewById(R.id.photo_3);
        tag[0] = (TextView) findViewById(R.id.tag_0);
        tag[1] = (TextView) findViewById(R.id.tag_1);
        tag[2] = (TextView) findViewById(R.id.tag_2);
        tag[3] = (TextView) findViewById(R.id.tag_3);
        tv_text = (TextView) findViewById(R.id.txt);
        tv_sex = (TextView)findViewById(R.id.profile_textview_1);
        tv_age = (TextView)findViewById(R.id.profile_textview_age);
        iv_photo[0].setOnLongClickListener(this);
        iv_photo[1].setOnLongClickListener(this);
        iv_photo[2].setOnLongClickListener(this);
        iv_photo[3].setOnLongClickListener(this);
        // Raw display width in pixels, split evenly across the four photo slots.
        WindowManager wm =(WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();
        // One LayoutParams object is reused for all four slots, so they all end up with the same
        // size.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv_photo[0].getLayoutParams();
        float scale = getResources().getDisplayMetrics().density;
        for (int i = 0; i < iv_photo.length; i++) {
            // Height is a quarter of the width minus 4dp plus 2px; at width 1080 and density 3
            // that gives 270 wide by 270 - 14 = 256 high.
            params.height = (screenWidth/4)-(int)(4.0f*scale+2.0f);
            params.width = screenWidth/4;
            iv_photo[i].setLayoutParams(params);
        }
    }

    /**
     * Dispatches taps by view id; the photo cases record the slot in num before opening the source
     * chooser, which later flows depend on.
     */
    public void click(View v){
        switch (v.getId()){
            case R.id.iv_logo:
                finish();
                break;
            case R.id.photo_0:
                num=0;
                imageChooseItem();
                break;
            case R.id.photo_1:
                num=1;
                imageChooseItem();
                break;
            case R.id.photo_2:
                num=2;
                imageChooseItem();
                break;
            case R.id.photo_3:
                num=3;
                imageChooseItem();
                break;
            case R.id.btn_get:
                // The checks run in order: photos, then name, then sex, and only the first failing
                // one shows its prompt dialog.
                if(list.size()==0){

                    new AlertDialog.Builder(this).setTitle("提示").setMessage("请上传照片").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }else if("".equals(tv_username.getText().toString())){
                    new AlertDialog.Builder(this).setTitle("提示").setMessage("请输入名字/昵称").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }else if(sex==0){
                    new AlertDialog.Builder(this).setTitle("提示").setMessage("请输入性别").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }else{
                    // Reached only with at least one photo, a non-empty name and a sex chosen.
                    new RecommendAsyn().execute("http://app.example:6060/app/localuser/aiwoba/api.php?m=user&a=addRecommend");
                }
                break;

            case R.id.txt:
                // Passes the current labels, selections and description so the tag screen can
                // start from them; its reply arrives with result code 99.
                Intent intent = new Intent(this,RecommendTagActivity.class);
                intent.putExtra("taglist",taglist);
                intent.putExtra("lab1",lab1);
                intent.putExtra("lab2", lab2);
                intent.putExtra("lab3",lab3);
                intent.putExtra("lab4",lab4);
                intent.putExtra("desc",desc);
                // Request code 101 is shared with the contact screen, so onActivityResult tells
                // them apart by result code, 99 here and 102 there.
                startActivityForResult(intent,101);
                break;
            case R.id.profile_view_0:
                final EditText et = new EditText(this);
                new AlertDialog.Builder(this).setTitle("名字/昵称").setView(et)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Empty input keeps the previous name, and nickname is what gets
                                // uploaded.
                                if(!"".equals(et.getText().toString())){
                                    tv_username.setText(et.getText().toString());
                                    nickname = et.getText().toString();
                                }
                                dialog.dismiss();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.profile_view_1:
                    final String items[] = { "男","女" };
                    new AlertDialog.Builder(RecommendActivity.this).setTitle("选择性别")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // Either item maps to which + 1, giving 1 or 2, so sex stays
                                // non-zero after any choice.
                                if(which==0){
                                    sex=which+1;
                                    tv_sex.setText(items[which]);
                                }else if (1==which){
                                    sex=which+1;
                                    tv_sex.setText(items[which]);
                                }
                            }
                        }).show();
                break;
            case R.id.profile_view_2:
                Intent gointent = new Intent(this,LianXiActivity.class);
                gointent.putExtra("phone",phone);
                gointent.putExtra("qq",qq);
                gointent.putExtra("weibo",weibo);
                gointent.putExtra("weixin",weixin);
                // Contact values return with result code 102 on this request code.
                startActivityForResult(gointent,101);
                break;
            case R.id.profile_view_3:
                Intent int_xiangxi = new Intent(this,XiangxiActivity.class);
                int_xiangxi.putExtra("height",height);
                int_xiangxi.putExtra("province",province);
                int_xiangxi.putExtra("city",city);
                int_xiangxi.putExtra("district",district);
                int_xiangxi.putExtra("career",career);
                int_xiangxi.putExtra("constellation",constellation);
                int_xiangxi.putExtra("house_situation",house_situation);
                int_xiangxi.putExtra("car_situation",car_situation);
                int_xiangxi.putExtra("education",education);
                int_xiangxi.putExtra("salary",salary);
                int_xiangxi.putExtra("birthplace",birthplace);
                int_xiangxi.putExtra("blood_type",blood_type);
                // Detail values return with result code 111 on request code 110.
                startActivityForResult(int_xiangxi, 110);
                break;
            case R.id.profile_view_age:
                new AlertDialog.Builder(this).setTitle("选择年龄").setItems(age, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen age only updates the text view; no field stores it.
                        tv_age.setText(age[which]);
                    }
                }).show();
        }
    }
    /**
     * 显示选择对话框
     */
    public void imageChooseItem() {
        // Item 0 opens the album picker and item 1 the camera, both leading to a crop.
        CharSequence[] items = { getString(R.string.img_from_album),
                getString(R.string.img_from_camera) };
        AlertDialog imageDialog = new AlertDialog.Builder(this).setTitle("上传图片")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            startImagePick();
                        } else if (item == 1) {
                            startActionCamera();
                        }
                    }
                }).create();

        imageDialog.show();
    }
    // 选择图片
    private void startImagePick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        // Request code 2; onActivityResult crops the Uri that the picker returns.
        startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
    }

    // 调用照相机
    private void startActionCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The output Uri is null when storage is not mounted; getCameraTempFile also saves it in
        // origUri for the crop step.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraTempFile());
        startActivityForResult(intent, 1);
    }
    // 截图
    private void startActionCrop(Uri data) {
        // Request code 0; its output file is registered in list by getUploadTempFile before the
        // crop runs, and onActivityResult either redraws or removes it.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        intent.putExtra("output",getUploadTempFile(data));
        intent.putExtra("crop", "true");
        // Aspect 1:1 with CROP-sized output gives a 512 by 512 square image.
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP);// 输出图片大小
        intent.putExtra("outputY", CROP);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        startActivityForResult(intent, 0);
    }
    /**
     * Builds the crop output Uri and records its path in list at slot num, returning null without
     * touching list when storage is not mounted.
     */
    private Uri getUploadTempFile(Uri uri) {
        String thePath = "";

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            // 判断是否插入SD卡
            File savedir = new File(FILE_SAVEPATH);
            if (!savedir.exists()) {
                savedir.mkdirs();
            }

        } else {
            return null;
        }

        // 用当前时间给取得的图片命名
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = timeFormat.format(new Date());
        // A non-standard Uri resolves here directly; a content Uri falls back to a media lookup in
        // the next step.
        thePath = ImageUtils.getAbsolutePathFromNoStandardUri(uri);

        // 如果是标准Uri
        if (StringUtils.isEmpty(thePath)) {
            thePath = ImageUtils.getAbsoluteImagePath(this, uri);
        }
        String ext = FileUtils.getFileFormat(thePath);
        // The source extension is kept, so a source "a.png" gives "huanhuan_crop_<time>.png", and
        // a path without a format falls back to "jpg".
        ext = StringUtils.isEmpty(ext) ? "jpg" : ext;
        // 照片命名
        String cropFileName = "huanhuan_crop_" + time + "." + ext;

        String tempPath = FILE_SAVEPATH + cropFileName;
        int size = list.size();
        // An occupied slot is replaced; otherwise the path is appended, so with two paths and num
        // 3 it lands at index 2 and list stays without gaps.
        if(size>num){
            list.set(num,tempPath);
        }else{
            list.add(tempPath);
        }
        // 裁剪后保存到文件
        File tempFile = new File(tempPath);
        cropUri = Uri.fromFile(tempFile);


        return cropUri;
    }
    // 拍摄照片临时文件
    private Uri getCameraTempFile() {

        // Same storage check as getUploadTempFile, returning null when nothing can be saved.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            // 判断是否插入SD卡
            File savedir = new File(FILE_SAVEPATH);
            if (!savedir.exists()) {
                savedir.mkdirs();
            }

        } else {
            return null;
        }

        // 用当前时间给取得的图片命名
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = timeFormat.format(new Date());
        // Names come from the current second, so the time string is the only thing that varies
        // between files.
        String cropFileName = "huanhuan_camera_"+ time + ".jpg";

        String tempPath = FILE_SAVEPATH +cropFileName;

        File tempFile = new File(tempPath);
        cropUri = Uri.fromFile(tempFile);
        // Both Uris point to the camera file until the crop step sets cropUri to the crop output.
        origUri = cropUri;


        return cropUri;
    }
    /**
     * Redraws all slots from list: each existing file is shown as a thumbnail of at most 200 by
     * 200, and paths that are empty or missing are skipped, so their slot keeps what it showed
     * before.
     */
    private void initPhoto(){
        Bitmap bitmap = null;
        int size = list.size();
        for (int i = 0; i < list.size(); i++) {
            String tempPath = list.get(i);
            File tempFile = new File(list.get(i));
            if(StringUtils.isEmpty(tempPath) || !tempFile.exists()){
                continue;
            }else{
                bitmap = ImageUtils.loadImgThumbnail(tempPath, 200, 200);
                iv_photo[i].setVisibility(View.VISIBLE);
                iv_photo[i].setImageBitmap(bitmap);
                continue;
            }
        }
        // With two paths, slots 0 and 1 show photos, slot 2 the placeholder and slot 3 is hidden;
        // with four paths no placeholder is shown.
        if(size<4){
            iv_photo[size].setVisibility(View.VISIBLE);
            iv_photo[size].setImageDrawable(getResources().getDrawable(R.drawable.shangchuanphoto));
            for (int i = size+1; i < 4; i++) {
                iv_photo[i].setVisibility(View.INVISIBLE);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK is -1, so the custom codes 99, 111 and 102 from the sub-screens always reach
        // the else branches below.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) { // 相机
                // The camera writes to origUri and returns no image data, so the crop starts from
                // the saved Uri.
                startActionCrop(origUri);// 拍照后裁剪
            } else if (requestCode == 2) { // 直接从相册获取
                // A picker result without an Intent is ignored, so no crop starts and list is left
                // unchanged.
                if(data!=null)
                    startActionCrop(data.getData());//应该是对图片的裁剪
            } else if (requestCode == 0) {
                // The crop has written the file already registered in list, so a redraw is enough.
                initPhoto();
            }
        }else if(0==requestCode && cropUri!=null){
            // A cancelled crop wrote no file: its path leaves the list.
            list.remove(cropUri.getPath());
            // Redraw so the freed slot shows the placeholder again.
            initPhoto();
        }else if(99==resultCode){
            if(101==requestCode){
                // String extras that the tag screen did not set come back null and replace the
                // current values.
                desc= data.getStringExtra("desc");
                lab1 = data.getIntExtra("lab1",-1);
                lab2 = data.getIntExtra("lab2",-1);
                lab3 = data.getIntExtra("lab3",-1);
                lab4 = data.getIntExtra("lab4",-1);
                // Rebuilds the tag chips and the label string from the new indexes.
                fillData();
            }

        }else if(111==resultCode){
            if(110==requestCode){
                height = data.getIntExtra("height",0);
                province = data.getStringExtra("province");
                city = data.getStringExtra("city");
                district = data.getStringExtra("district");
                career = data.getIntExtra("career",0);
                constellation = data.getStringExtra("constellation");
                house_situation = data.getIntExtra("house_situation",0);
                car_situation = data.getIntExtra("car_situation",0);
                // Unlike the other ints, a missing education extra keeps the current value instead
                // of resetting to 0.
                education = data.getIntExtra("education",education);
                salary = data.getIntExtra("salary",0);
                birthplace = data.getStringExtra("birthplace");
                blood_type = data.getIntExtra("blood_type", 0);
            }
        }else if(102 == resultCode){
            if(101==requestCode){
                // These overwrite the contact fields directly, and a blank value keeps them out of
                // the upload.
                phone = data.getStringExtra("phone");
                qq = data.getStringExtra("qq");
                weibo = data.getStringExtra("weibo");
                weixin = data.getStringExtra("weixin");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Shows up to four label chips, each with the label's desc text and a background parsed from
     * "#" plus its color, and appends the label ids to label.
     */
    private void fillData(){
        // Reset first, so repeated calls never keep ids from an earlier selection.
        label = "";
        if(taglist!=null){
            if(!"".equals(desc)){
                tv_text.setText(desc);
            }
            // The tag row is shown when any index is set; a later call with none set only hides
            // the single chips.
            if ( -1 != lab1 || -1 != lab2 || -1 != lab3 || -1 != lab4) {
                ll_tag.setVisibility(View.VISIBLE);
            }
            if(-1 != lab1){
                tag[0].setText( taglist.get(lab1).get("desc") );
                tag[0].setBackgroundColor( Color.parseColor("#"+taglist.get(lab1).get("color")) );
                tag[0].setVisibility(View.VISIBLE);
                // With lab1 giving id "3", lab2 unset and lab3 giving id "7", label becomes
                // "3,7,"; only the lab4 id is added without a trailing comma.
                label += taglist.get(lab1).get("id") + ",";
            }else{
                tag[0].setVisibility(View.GONE);
            }
            if(-1 != lab2){
                tag[1].setText( taglist.get(lab2).get("desc") );
                tag[1].setBackgroundColor( Color.parseColor("#"+taglist.get(lab2).get("color")) );
                tag[1].setVisibility(View.VISIBLE);
                label += taglist.get(lab2).get("id") + ",";
            }else{
                tag[1].setVisibility(View.GONE);
            }
            if(-1 != lab3){
                tag[2].setText( taglist.get(lab3).get("desc") );
                tag[2].setBackgroundColor( Color.parseColor("#"+taglist.get(lab3).get("color")) );
                tag[2].setVisibility(View.VISIBLE);
                label += taglist.get(lab3).get("id") + ",";
            }else{
                tag[2].setVisibility(View.GONE);
            }
            if(-1 != lab4){
                tag[3].setText( taglist.get(lab4).get("desc") );
                tag[3].setBackgroundColor( Color.parseColor("#"+taglist.get(lab4).get("color")) );
                tag[3].setVisibility(View.VISIBLE);
                label += taglist.get(lab4).get("id") ;
            }else{
                tag[3].setVisibility(View.GONE);
            }
        }
    }


    /**
     * 加水印
     */
    private Bitmap createBitmap(Bitmap src, Bitmap watermark) {
        // Returns null for a null source; watermark has no such check.
        if (src == null) {
            return null;
        }

        int w = src.getWidth();
        int h = src.getHeight();

        int ww = watermark.getWidth();
        int wh = watermark.getHeight();

        // ALPHA_8 stores only an alpha value per pixel in the new bitmap.
        Bitmap newb = Bitmap.createBitmap( w, h, Config.ALPHA_8 );//创建一个新的和SRC长度宽度一样的位图
        Canvas cv = new Canvas( newb );

        cv.drawBitmap( src, 0, 0, null );//在 0，0坐标开始画入src


        // Drawn at (w - ww, h - wh), so the watermark's bottom-right corner meets the bitmap's
        // bottom-right corner.
        cv.drawBitmap(watermark, w-ww, h-wh, null);//在src的右下角画入水印


        cv.save( Canvas.ALL_SAVE_FLAG );//保存
        cv.restore();

        return newb;
    }

    //长按删除照片
    @Override
    public boolean onLongClick(View v) {
        // Sets num to the long-pressed slot so delPhoto's confirm action removes that entry.
        switch (v.getId()){
            case R.id.photo_0:
                num=0;
                delPhoto();
                break;
            case R.id.photo_1:
                num=1;
                delPhoto();
                break;
            case R.id.photo_2:
                num=2;
                delPhoto();
                break;
            case R.id.photo_3:
                num=3;
                delPhoto();
                break;
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }
    private void delPhoto(){
        new AlertDialog.Builder(this).setTitle("删除图片").setMessage("是否删除图片").setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                int size = list.size();
                // A placeholder slot has no entry, so nothing is removed there.
                if(size>num){
                    // Later paths shift down one index; removing slot 0 of three moves the others
                    // to slots 0 and 1, and initPhoto puts the placeholder in slot 2.
                    list.remove(num);
                }
                initPhoto();
            }
        }).show();
    }

    /**
     * Sends the profile and photo files, returning 1 only when the server's JSON result field
     * equals 1.
     */
    private class RecommendAsyn extends AsyncTask<String, Void, Integer>{

        @Override
        protected Integer doInBackground(String... params) {
            // Reads activity fields from the background thread; sex and nickname are always sent,
            // the rest only when non-empty or non-zero.
            HashMap<String,String> map = new HashMap<String, String>();
            map.put("sex",sex+"");
            map.put("nickname",nickname);
            if(!"".equals(desc)){
                map.put("desc",desc);
            }
            if(!"".equals(label)){
                map.put("label",label);
            }
            if(!"".equals(qq)){
                map.put("qq",qq);
            }
            if(!"".equals(phone)){
                map.put("phone",phone);
            }
            if(!"".equals(weibo)){
                map.put("weibo",weibo);
            }
            if(!"".equals(weixin)){
                map.put("weixin",weixin);
            }
            if(0!=height){
                map.put("height", height + "");
            }
            // Province, city and district are sent only together, so one blank value leaves out
            // all three.
            if(!"".equals(province)&&!"".equals(city)&&!"".equals(district)){
                map.put("province",province);
                map.put("city",city);
                map.put("district",district);
            }
            if(0!=career){
                map.put("career",career+"");
            }
            if(!"".equals(constellation)){
                map.put("constellation",constellation);
            }
            if(0!=house_situation){
                map.put("house_situation",house_situation+"");
            }
            if(0!=car_situation){
                map.put("car_situation",car_situation+"");
            }
            if(0!=education){
                map.put("education",education+"");
            }
            if(0!=salary){
                map.put("salary",salary+"");
            }
            if(!"".equals(birthplace)){
                // The birthplace value is sent under the "birthday" key.
                map.put("birthday",birthplace);
            }
            if(0!=blood_type){
                map.put("blood_type",blood_type+"");
            }
            // pic_num matches the number of paths passed to UrlInfo.post.
            map.put("pic_num",list.size()+"");
            Integer status=0;
            try {
                String result = UrlInfo.post(map,params[0],list);
                // Drops exactly one leading character when the body doesn't start with '{' before
                // JSON parsing.
                if('{'!=result.charAt(0)){
                    result=result.substring(1);
                }
                JSONObject json = new JSONObject(result);
                if(1 == json.getInt("result")){
                    status=1;
                }else{
                    status=0;
                }
            }catch (Exception e) {
                status=0;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Success closes the screen; failure only shows a toast, so the user can submit again
            // with the same state.
            if(1==result){
                Toast.makeText(RecommendActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                finish();
            }else{
                Toast.makeText(RecommendActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Fetches the label catalogue into taglist, which the tag screen and fillData index into.
     */
    private class GetLabels extends AsyncTask<String, Void, Integer>{

        @Override
        protected Integer doInBackground(String... params) {
            Integer status=0;
            try {
                String result = UrlInfo.getStringByUrl(params[0]);
                // An empty body makes charAt(0) throw StringIndexOutOfBoundsException, caught
                // below as status 0.
                if('{' != result.charAt(0)){
                    result = result.substring(1);
                }
                try{
                    JSONObject json = new JSONObject(result);
                    if(1==json.getInt("result")){
                        JSONArray jArray = json.getJSONArray("list");
                        // A parse error partway through leaves the entries added so far in
                        // taglist.
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject temp = jArray.getJSONObject(i);
                            HashMap<String,String> map  =new HashMap<String, String>();
                            map.put("id", temp.getString("id"));
                            map.put("desc",temp.getString("desc"));
                            map.put("color",temp.getString("color"));
                            taglist.add(map);
                        }
                        status= 1;
                    }
                } catch (JSONException e) {
                        status=0;
                }
            } catch (ClientProtocolException e) {
                    status=0;
            } catch (IOException | StringIndexOutOfBoundsException e) {
                    status=0;
            }
            return status;
        }
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Dismissed whatever the result, ending the loading dialog opened in initData.
            new DialogLoding().dissmissDialog();
            // Neither status value changes anything here; both cases only break.
            switch (result){
                case 1:
                    break;
                case 0:
                    break;
            }
        }
    }
}
