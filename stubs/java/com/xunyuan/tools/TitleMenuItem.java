// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.tools;

/** One menu entry of a TitleFragment's title bar; handlers tell entries apart by mName. */
public class TitleMenuItem {
	public String mName;
	public int mIconId;

	public TitleMenuItem(String name, int iconId) {
		mName = name;
		mIconId = iconId;
	}
}
