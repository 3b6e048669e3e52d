package com.valvarex.pay4u.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.valvarex.pay4u.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Three wheels: province, city and district, from the area list shipped with the app
 * (res/raw/area_list.txt, a line "province,city,district district ..." per city). Turning a wheel
 * refills the wheels right of it.
 */
public class CityPicker extends LinearLayout implements NumberPicker.OnValueChangeListener {
	/** province to city to districts, in the list's order. */
	private final Map<String, Map<String, String[]>> areas = new LinkedHashMap<String, Map<String, String[]>>();
	private final NumberPicker provincePicker;
	private final NumberPicker cityPicker;
	private final NumberPicker districtPicker;

	public CityPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAreas();
		provincePicker = wheel();
		cityPicker = wheel();
		districtPicker = wheel();
		fill(provincePicker, areas.keySet().toArray(new String[0]));
		fillCities();
	}

	private void readAreas() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					getResources().openRawResource(R.raw.area_list), "UTF-8"));
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					String[] parts = line.trim().split(",");
					if (parts.length == 3) {
						Map<String, String[]> cities = areas.get(parts[0]);
						if (cities == null) {
							cities = new LinkedHashMap<String, String[]>();
							areas.put(parts[0], cities);
						}
						cities.put(parts[1], parts[2].split(" "));
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("area list", e);
		}
	}

	private NumberPicker wheel() {
		NumberPicker picker = new NumberPicker(getContext());
		picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		picker.setOnValueChangedListener(this);
		addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return picker;
	}

	private static void fill(NumberPicker picker, String[] names) {
		// the old names may be more than the new maximum allows
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		picker.setMaxValue(names.length - 1);
		picker.setDisplayedValues(names);
		picker.setValue(0);
	}

	private static String name(NumberPicker picker) {
		return picker.getDisplayedValues()[picker.getValue()];
	}

	private void fillCities() {
		fill(cityPicker, areas.get(name(provincePicker)).keySet().toArray(new String[0]));
		fillDistricts();
	}

	private void fillDistricts() {
		fill(districtPicker, areas.get(name(provincePicker)).get(name(cityPicker)));
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		if (picker == provincePicker) {
			fillCities();
		} else if (picker == cityPicker) {
			fillDistricts();
		}
	}

	/** The chosen area, such as 广东省广州市天河区; a city named as its province is said once (北京市朝阳区). */
	public String getAreaName() {
		String province = name(provincePicker);
		String city = name(cityPicker);
		return province + (city.equals(province) ? "" : city) + name(districtPicker);
	}
}
