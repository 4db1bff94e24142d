/*
 * Builds a province, city and district tree from a string array and drives three wheels from it.
 * Changing the province rebuilds the city and district lists, changing the city rebuilds the
 * districts, and every change updates the dialog title; OK passes the three current names to the
 * listener, and both buttons dismiss.
 */
package com.drasavia.huijie;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.newcom.ArrayWheelAdapter;
import com.drasavia.hunjie.newcom.OnWheelChangedListener;
import com.drasavia.hunjie.newcom.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Province, city and district wheels over the places in R.array.hunjie_regions; a new province
 * lists its cities, a new city its districts. back() receives the three names.
 */
public class DialogChoicePlace extends Dialog implements View.OnClickListener {

	private OnCustomDialogListener customDialogListener;
	/**
	 * Insertion-ordered at both levels, so the wheels list places in the array's order.
	 */
	private Map<String, Map<String, List<String>>> places = new LinkedHashMap<String, Map<String, List<String>>>();
	private ArrayList<String> provinces;
	/**
	 * The same lists are cleared and refilled, and each rebuild wraps them in a new adapter.
	 */
	private ArrayList<String> cities = new ArrayList<String>();
	private ArrayList<String> districts = new ArrayList<String>();
	private WheelView province;
	private WheelView city;
	private WheelView district;

	public DialogChoicePlace(Context context, OnCustomDialogListener customDialogListener) {
		super(context);
		this.customDialogListener = customDialogListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_choice_place);
		for (String row : getContext().getResources().getStringArray(R.array.hunjie_regions)) {
			// Each row is space-separated: province, city, then that city's districts, so "P C D1
			// D2" gives places[P][C] = [D1, D2]. A row needs at least two names, and a repeated
			// province and city replaces the earlier districts.
			String[] names = row.split(" ");
			if (!places.containsKey(names[0])) {
				places.put(names[0], new LinkedHashMap<String, List<String>>());
			}
			places.get(names[0]).put(names[1], Arrays.asList(names).subList(2, names.length));
		}
		provinces = new ArrayList<String>(places.keySet());
		province = (WheelView) findViewById(R.id.place_province);
		city = (WheelView) findViewById(R.id.place_city);
		district = (WheelView) findViewById(R.id.place_district);
		findViewById(R.id.yes).setOnClickListener(this);
		findViewById(R.id.no).setOnClickListener(this);
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (wheel == province) {
					initCities();
				} else if (wheel == city) {
					initDistricts();
				} else {
					setTitle();
				}
			}
		};
		province.setAdapter(new ArrayWheelAdapter(provinces));
		province.addChangingListener(listener);
		city.addChangingListener(listener);
		district.addChangingListener(listener);
		// Fills the city and district wheels for the first province before the dialog is shown.
		initCities();
	}

	private void initCities() {
		cities.clear();
		cities.addAll(places.get(provinces.get(province.getCurrentItem())).keySet());
		city.setAdapter(new ArrayWheelAdapter(cities));
		// The city wheel restarts at its first entry before the districts are rebuilt from it.
		city.setCurrentItem(0);
		initDistricts();
	}

	private void initDistricts() {
		districts.clear();
		districts.addAll(places.get(provinces.get(province.getCurrentItem())).get(cities.get(city.getCurrentItem())));
		district.setAdapter(new ArrayWheelAdapter(districts));
		// Resetting the district to 0 keeps the title and OK from indexing past a shorter list.
		district.setCurrentItem(0);
		setTitle();
	}

	private void setTitle() {
		setTitle(provinces.get(province.getCurrentItem()) + " " + cities.get(city.getCurrentItem()) + " "
				+ districts.get(district.getCurrentItem()));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.yes) {
			customDialogListener.back(provinces.get(province.getCurrentItem()),
					cities.get(city.getCurrentItem()), districts.get(district.getCurrentItem()));
		}
		dismiss();
	}

	public interface OnCustomDialogListener {

		public void back(String province, String city, String district);
	}
}
