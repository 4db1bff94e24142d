package com.drasavia.hunjie.newcom;

/** Told when a wheel settles on another item. */
public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
