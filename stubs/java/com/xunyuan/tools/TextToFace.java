// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

/**
 * Face tokens in text: token i of the string array given to initData is shown as drawable face_i.
 * replace keeps the text and lays the face images over the tokens.
 */
public class TextToFace {
	private static Context sContext;
	private static String[] sNames = new String[0];
	private static int[] sIds = new int[0];

	public static void initData(Context context, int faceNameArrayId) {
		sContext = context;
		sNames = context.getResources().getStringArray(faceNameArrayId);
		sIds = new int[sNames.length];
		for (int i = 0; i < sNames.length; i++) {
			sIds[i] = context.getResources().getIdentifier("face_" + i, "drawable", context.getPackageName());
		}
	}

	public static String[] getFaceNames() {
		return sNames;
	}

	/** The face image of token i at the given size in px, or null when there is none. */
	public static Drawable getFace(int i, int size) {
		if (sIds[i] == 0) {
			return null;
		}
		Drawable d = sContext.getResources().getDrawable(sIds[i]);
		d.setBounds(0, 0, size, size);
		return d;
	}

	public static CharSequence replace(String text) {
		if (text == null || sContext == null) {
			return text;
		}
		SpannableString result = new SpannableString(text);
		int size = (int) (20 * sContext.getResources().getDisplayMetrics().density);
		for (int i = 0; i < sNames.length; i++) {
			int len = sNames[i].length();
			for (int at = len == 0 ? -1 : text.indexOf(sNames[i]); at >= 0; at = text.indexOf(sNames[i], at + len)) {
				Drawable face = getFace(i, size);
				if (face != null) {
					result.setSpan(new ImageSpan(face), at, at + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return result;
	}
}
