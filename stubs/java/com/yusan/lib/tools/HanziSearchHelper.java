// Replacement for com.yusan.lib, written from the project's callers; not the original library. Pinyin comes from pinyin4j.
package com.yusan.lib.tools;

import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/** Pinyin keys for sorting and searching names written in hanzi. */
public class HanziSearchHelper {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/** The text in lower case with each hanzi as its pinyin: "张三" gives "zhangsan". */
	public static String getPinYin(String text) {
		return text == null ? null : pinyin(text, false);
	}

	/** What a search looks in (the callers upper-case what is typed): the text, its pinyin and its initials, "张三 ZHANGSAN ZS". */
	public static String getSearchText(String text) {
		return text == null ? "" : text + " " + (pinyin(text, false) + " " + pinyin(text, true)).toUpperCase(Locale.ROOT);
	}

	private static String pinyin(String text, boolean initials) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] readings = null;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			}
			catch (Exception e) {
				// not a hanzi: kept as it is
			}
			if (readings != null && readings.length > 0) {
				sb.append(initials ? readings[0].substring(0, 1) : readings[0]);
			}
			else {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}
}
