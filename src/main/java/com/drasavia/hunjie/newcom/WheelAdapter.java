package com.drasavia.hunjie.newcom;

/** The items a WheelView shows. */
public interface WheelAdapter {

	int getItemsCount();

	/** The item's text, or null past the end. */
	String getItem(int index);

	/** The length of the longest item, to size the wheel. */
	int getMaximumLength();
}
