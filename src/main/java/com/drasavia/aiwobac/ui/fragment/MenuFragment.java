package com.drasavia.aiwobac.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.ui.activity.MainPageActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuFragment extends ListFragment{
	private final static int[] MENU_ICON_ID = { R.drawable.home_btn,
		R.drawable.home_favorites_btn,
		R.drawable.home_settings_btn,
		R.drawable.home_manage_btn,
		R.drawable.home_appointment_mange_btn};

	private static String[] MENU_TEXT;

	@Override
	public View onCreateView(LayoutInflater inflater
			, ViewGroup container
			, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list
				, null);
		return v;
	}

	  @Override
	  public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    initMenu();
	  }
	  
	  @Override
	  public void onListItemClick(ListView lv, View v, 
			  int position, long id) {
	    Fragment newContent = null;
	    switch (position) {
	    case 0:
	    	if(!MyApp.isAdminLogin()){
	    		return;
	    	}
	    	newContent = new HomeFragment();
	    	break;
	    case 3:
	    	if(!MyApp.isAdminLogin()){
	    		return;
	    	}
	    	newContent = new UserInfoFragment();
	    	break;
	    case 4:
	    	newContent = new VersionFragment();
	    	break;
	    default:
	    	break;
	    }
	    if (newContent != null)
	      switchFragment(newContent);
	  }
	  
	  private void switchFragment(Fragment fragment) {
		    if (getActivity() == null || !(getActivity() instanceof MainPageActivity))
		      return;
		    MainPageActivity fca = (MainPageActivity) getActivity();
		    fca.switchContent(fragment);
	  }
	  
	  public void initMenu() {
		  MENU_TEXT = new String[] {"主页", "建设中", "建设中", "用户信息", "版本信息"};
		  List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
		  Map<String, Object> map;
		  for (int i = 0; i < MENU_ICON_ID.length; i++) {
			  map = new HashMap<String, Object>();
			  map.put("ICON", MENU_ICON_ID[i]);
			  map.put("TEXT", MENU_TEXT[i]);
			  contents.add(map);
		  }
		  SimpleAdapter adapter = new SimpleAdapter(
			  getActivity(),
			  contents, 
			  R.layout.item_menu,
			  new String[]{"ICON", "TEXT"}, 
			  new int[]{R.id.item_menu_icon, R.id.item_menu_text});
		  setListAdapter(adapter);
	  }
}
