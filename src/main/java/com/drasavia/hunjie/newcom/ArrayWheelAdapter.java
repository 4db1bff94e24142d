package com.drasavia.hunjie.newcom;

import java.util.List;

/** A wheel over a list of strings; changes to the list show on the wheel. */
public class ArrayWheelAdapter implements WheelAdapter {

	private List<String> items;

	public ArrayWheelAdapter(List<String> items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.size();
	}

	@Override
	public String getItem(int index) {
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	@Override
	public int getMaximumLength() {
		int max = 0;
		for (String s : items) {
			max = Math.max(max, s.length());
		}
		return max;
	}
}
