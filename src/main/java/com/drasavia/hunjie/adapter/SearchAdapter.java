/*
 * Supplies the rows of a list of searched users. Each row shows a square photo loaded through the
 * shared ImageLoader, the display name, and badges, age, distance, height and signature derived
 * from the string fields of SearchUser. getView inflates the row layout only when no view is
 * offered for reuse, and keeps a Wrapper in that view's tag. The Wrapper finds each child view on
 * first use and caches it. Photo size and image options come from static fields on MainActivity.
 */
package com.drasavia.hunjie.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.aiwoba.R;
import com.drasavia.huijie.MainActivity;
import com.drasavia.hunjie.bean.SearchUser;
import com.drasavia.hunjie.common.CommonsFun;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {
	/**
	 * Held by reference from the constructor, so getCount and getItem read whatever the caller's
	 * list holds at the time of the call.
	 */
	private ArrayList<SearchUser> users=null;
	private LayoutInflater inflater = null;
	public static final int INDEX=0;
	private Context context;
	public SearchAdapter(Context context, ArrayList<SearchUser> users) {
		super();
		this.users = users;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return users.size();
	}
	@Override
	public Object getItem(int position) {
		return users.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than particular users.
		return position;
	}
	
	/**
	 * Binds one row, reusing convertView when offered. Every flag below sets both its shown and
	 * its hidden state, because a recycled row still carries the previous user's state. Any
	 * exception during binding is caught at the end and logged, and the row is returned as far as
	 * it was bound.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		  
		View v=null;
		Wrapper wrapper=null;
		final SearchUser user=(SearchUser)getItem(position);
	     try
	    {
		// Only a freshly inflated row gets a new Wrapper; a recycled row is expected to carry the
		// Wrapper set as its tag on this path.
		if (convertView == null) {
		 v = inflater.inflate(R.layout.adapter_userlistitem, parent, false);

			 wrapper=new Wrapper(v);

		    v.setTag(wrapper);


		}else {  	
			  v=convertView;
			  wrapper=(Wrapper)v.getTag();

		}
     
       
   
   // The photo is forced to a square of screen width minus 20 pixels on every bind, e.g. a
   // 1080-pixel-wide screen gives 1060×1060. The cast requires the photo's parent in the row
   // layout to be a RelativeLayout.
   RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams) wrapper.getUserphoto().getLayoutParams();
   
     p.height=MainActivity.screenWidth-20;
     p.width=MainActivity.screenWidth-20;
     
     wrapper.getUserphoto().setLayoutParams(p);
     
     
      ImageLoader imageLoader=ImageLoader.getInstance();
      
    // Only the first picture is shown, by appending its "pic" value to the server photo path. With
    // no pictures, or an exception while starting the load, the bundled no-photo drawable is set,
    // which also clears a recycled row's old photo.
    if(user.pics.size()>0)   
     {
    	 try {
    		 imageLoader.displayImage("http://app-server.example:6060/app/localuser/photos/"+user.pics.get(0).get("pic"),wrapper.getUserphoto(),MainActivity.options,MainActivity.animateFirstListener);
		} catch (Exception e) {
			wrapper.getUserphoto().setImageDrawable(context.getResources().getDrawable(R.drawable.photo_nophoto));
		}
   
     }else
     {
    	 wrapper.getUserphoto().setImageDrawable(context.getResources().getDrawable(R.drawable.photo_nophoto));

     }
     
     
  
     //实名认证
	 
	 if("2".equals(user.realname_auth))
	 {
		 // Only the exact value "2" shows the real-name badge; any other value, null included,
		 // hides it.
		 wrapper.getRealname_auth().setVisibility(View.VISIBLE);
	 }else{
		 wrapper.getRealname_auth().setVisibility(View.GONE);

	 }

	 
	 
	 //昵称显示
	 if(!"".equals(user.nickname))
	 {
		 // An empty nickname falls back to the username.
		 wrapper.getUsername().setText(user.nickname);

	 }else{
		 wrapper.getUsername().setText(user.username);

	 }
	 //身份是否显示
	  if("0".equals(user.user_type))
	  {
		   // INVISIBLE rather than GONE keeps the crown icon's space in the layout for "0" users.
		   wrapper.getUser_type().setVisibility(View.INVISIBLE);
	  }else{
		   wrapper.getUser_type().setVisibility(View.VISIBLE);
	 }
	  // The distance string is read as metres. Longer than three characters, it is shown in
	  // kilometres with two decimals, e.g. "1234" gives 1234/1000 = "1.23km". Otherwise "850"
	  // gives "850m", and a value that parses to 0 shows nothing. An empty string hides the view,
	  // while a non-numeric value leaves it visible but blank.
	  if("".equals(user.distance))
			  
			  {
		               wrapper.getDistance().setVisibility(View.GONE);
			  }else
			  {
				 wrapper.getDistance().setVisibility(View.VISIBLE);
				 try
				 {
				  if(user.distance.length()>3)
				  {
					 wrapper.getDistance().setText(String.format("%.2f", Double.parseDouble(user.distance)/1000)+"km");
					  
				  }else
				  {
					  if(0.0==Double.parseDouble(user.distance))
					  {
						  wrapper.getDistance().setText("");
					  }else
					  {
						  wrapper.getDistance().setText(user.distance+"m");

					  }
				  }
				  
				 }catch (Exception e) {
					wrapper.getDistance().setText("");
				}
				
			  }
		 
     
         // Only "1" selects the male icon and background; every other value, empty included, gets
         // the female ones.
         if("1".equals(user.sex))
         {
        	 wrapper.getSex().setImageDrawable(context.getResources().getDrawable(R.drawable.male));

        	 wrapper.getLl().setBackgroundResource(R.drawable.background_sex_year);
         }else
         {
        	 wrapper.getSex().setImageDrawable(context.getResources().getDrawable(R.drawable.female));

        	 wrapper.getLl().setBackgroundResource(R.drawable.background_sex_year_female);

         }
	 
	 //生日
	  String temp=user.birthday.length()<10?"0000-00-00":user.birthday.substring(0,10);

	  // The first ten characters are taken as yyyy-MM-dd. A birthday shorter than ten characters,
	  // an all-zero date or a parse failure shows the default age 23.
	  if("0000-00-00".equals(temp))
	  {
		  wrapper.getAge().setText("23");

	  }else{
		  try {
			    // The "" concatenation turns the returned age into text, since an int passed to
			    // setText is taken as a string resource id.
			    wrapper.getAge().setText(CommonsFun.getAgeByBirthday(temp)+"");
			} catch (ParseException e) {
				wrapper.getAge().setText("23");
			    }
		  
	  }
	 // The phone and Weibo badges are hidden only for an exact "0"; any other value, empty
	 // included, shows them.
	 if("0".equals(user.phone_bind))
	 {
		 wrapper.getPhone().setVisibility(View.GONE);

	 }else{
		 wrapper.getPhone().setVisibility(View.VISIBLE);

	 }
	 //是否已经绑定微博
	 if("0".equals(user.weibo_bind))
	 {
		 wrapper.getWeibo().setVisibility(View.GONE);
	 }else{
		 wrapper.getWeibo().setVisibility(View.VISIBLE);
	 }
	 
	 //是否已经绑定了身高
	 if("0".equals(user.height))
	 {
		 // A height of "0" hides the view; otherwise the raw string gets a "cm" suffix, e.g. "170"
		 // gives "170cm".
		 wrapper.getHeight().setVisibility(View.GONE);

	 }else{
		 wrapper.getHeight().setVisibility(View.VISIBLE);
		 wrapper.getHeight().setText(user.height+"cm");
	 }
	 
	 //设置签名
	 
	if(!"".equals(user.desc))
	{
	   // An empty signature is replaced by a fixed placeholder sentence.
	   wrapper.getDesc().setText(user.desc);	
	}else{
	   wrapper.getDesc().setText("TA什么也没有留下......");

	}
	
	} catch(Exception e)
	{
	Log.i("searchfragment","adapter");	
	}     
     return v;
	}
	

		/**
		 * View holder kept in each row's tag. Each getter finds its child by id on its first call
		 * and caches it, so findViewById runs once per child per inflated row rather than on every
		 * bind.
		 */
		class Wrapper
		{
			TextView username;
			
			LinearLayout ll_gender_age;
			
			TextView realname_auth;
			
			TextView distance;
			
			TextView age;
			
			TextView height;
			
			TextView desc;
			
			TextView yuehui;
			
			ImageView userphoto;
			
			ImageView user_type;
			
			ImageView sex;
			
			ImageView phone;
			
			ImageView weibo;
			
			
			
		    /**
		     * The inflated row that every lookup searches; it is set once by the constructor.
		     */
		    View view = null;
			
			public Wrapper(View view)
			{
				this.view=view;
			}
		
			public TextView getUsername()
			{
				if(username==null)
				{
					username=(TextView)view.findViewById(R.id.name);
				}
				
				return username;
			}
			
			public LinearLayout getLl()
			{
				if(ll_gender_age==null)
				{
					ll_gender_age=(LinearLayout)view.findViewById(R.id.gender_age);
				}
				
				return ll_gender_age;
			}
			
			
			public TextView getRealname_auth()
			{
				if(realname_auth==null)
				{
					realname_auth=(TextView)view.findViewById(R.id.level_icon12);
				}
				
				return realname_auth;
			}
			
			public TextView getDistance()
			{
				if(distance==null)
				{
					distance=(TextView)view.findViewById(R.id.statustxt);
				}
				
				return distance;
			}
			
			public TextView getAge()
			{
				if(age==null)
				{
					age=(TextView)view.findViewById(R.id.age);
				}
				
				return age;
			}
			
			public TextView getHeight()
			{
				if(height==null)
				{
					height=(TextView)view.findViewById(R.id.height);
				}
				
				return height;
			}
			
			public TextView getDesc()
			{
				if(desc==null)
				{
					desc=(TextView)view.findViewById(R.id.note);
				}
				
				return desc;
			}
			
			public TextView getYuehui()
			{
				if(yuehui==null)
				{
					yuehui=(TextView)view.findViewById(R.id.hasmeeting);
				}
				
				return yuehui;
			}
			
			
			
			public ImageView getUserphoto()
			{
				if(userphoto==null)
				{
					userphoto=(ImageView)view.findViewById(R.id.photoview);
				}
				
				return userphoto;
			}
			
			public ImageView getUser_type()
			{
				if(user_type==null)
				{
					user_type=(ImageView)view.findViewById(R.id.crown_icon);
				}
				
				return user_type;
			}
			
			public ImageView getSex()
			{
				if(sex==null)
				{
					sex=(ImageView)view.findViewById(R.id.gender);
				}
				
				return sex;
			}
			
			public ImageView getPhone()
			{
				if(phone==null)
				{
					phone=(ImageView)view.findViewById(R.id.phoneicon);
				}
				
				return phone;
			}
			
			public ImageView getWeibo()
			{
				if(weibo==null)
				{
					weibo=(ImageView)view.findViewById(R.id.sinaicon);
				}
				
				return weibo;
			}
		}

}
