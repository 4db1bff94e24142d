/*
 * A dialog with two linked wheels for picking a range: ages when type is "age", heights in
 * centimetres otherwise, where either end may stay "不限". Moving the left wheel rebuilds the right
 * wheel so its choices start five above the left value. Both wheel listeners keep sleft and sright
 * current and rewrite the title. Pressing yes trims both values, passes them to the listener given
 * to the three-argument constructor, and dismisses the dialog.
 */
package com.drasavia.huijie;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.newcom.ArrayWheelAdapter;
import com.drasavia.hunjie.newcom.OnWheelChangedListener;
import com.drasavia.hunjie.newcom.WheelView;

import java.util.ArrayList;

public class DialogChoice extends Dialog implements View.OnClickListener {

	private OnCustomDialogListener customDialogListener;
	private Context context;
	/**
	 * Set only by the three-argument constructor; the other constructors leave it null, which
	 * selects the height lists.
	 */
	private String type;
	private TextView ok;
	private TextView cancel;
	private WheelView left;
	private WheelView right;

	ArrayList<String> leftList = null;
	ArrayList<String> rightList = null;
	/**
	 * Count of numeric entries on the left wheel, recomputed in both init methods: 43 ages (18 to
	 * 60) or 39 heights (151 to 189).
	 */
	private int length = 0;
	/**
	 * Current wheel values exactly as shown; age values keep their two trailing spaces until
	 * onClick trims them.
	 */
	private String sleft = "不限";
	private String sright = "不限";

	public DialogChoice(Context context, String type, OnCustomDialogListener customDialogListener) {
		super(context);
		this.context = context;
		this.type = type;
		this.customDialogListener = customDialogListener;
	}

	public DialogChoice(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public DialogChoice(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_choice);
		initView();
		initListener();
		initLeft();
		setTitle(sleft, sright);
	}

	private void initLeft() {
		leftList = new ArrayList<String>();
		rightList = new ArrayList<String>();
		if ("age".equals(type)) {
			leftList.add("不限");
			// Age entries carry two trailing spaces, which initRight trims before parsing and
			// onClick trims before returning.
			length = 61 - 18;
			for (int i = 0; i < length; i++) {
				int num = i + 18;
				leftList.add(num + "  ");
			}
		}
		else {
			leftList.add("不限");
			length = 190 - 151;
			for (int i = 0; i < length; i++) {
				int num = i + 151;
				leftList.add(String.valueOf(num));
			}
		}
		left.setAdapter(new ArrayWheelAdapter(leftList));
		left.addChangingListener(new LeftListener());
		initRight("不限");
	}

	/**
	 * 选择左边轮子，改变右边轮子的数据
	 * 
	 * @param n 左边轮子选中的值
	 */
	private void initRight(String n) {
		rightList.clear();
		rightList.add("不限");
		if ("age".equals(type)) {
			length = 61 - 18;
			// With no lower bound chosen, the right wheel starts at 23, five above the lowest age,
			// and runs to 60.
			if ("不限".equals(n)) {
				for (int i = 0; i < length - 5; i++) {
					int num = 23 + i;
					rightList.add(num + "  ");
				}
			}
			else {
				String s = n.trim();
				// The chosen age's offset from 18 shortens the list so it still ends at 60. For 30
				// the offset is 12, giving 43 - 5 - 12 = 26 entries, 35 to 60. From 56 upward the
				// count is zero or less and only "不限" remains.
				int temp = Integer.parseInt(s) - 18;
				for (int i = 0; i < length - 5 - temp; i++) {
					int num = Integer.parseInt(s) + i + 5;
					rightList.add(num + "  ");
				}
			}
		}
		else {
			length = 190 - 151;
			if ("不限".equals(n)) {
				for (int i = 0; i < length - 5; i++) {
					int num = i + 156;
					rightList.add(String.valueOf(num));
				}
			}
			else {
				// The same rule for heights: for 170 the offset is 19, giving 15 entries, 175 to
				// 189; from 185 upward only "不限" is offered.
				int temp = Integer.parseInt(n) - 151;
				for (int i = 0; i < length - 5 - temp; i++) {
					int num = Integer.parseInt(n) + i + 5;
					rightList.add(String.valueOf(num));
				}
			}
		}
		right.setAdapter(new ArrayWheelAdapter(rightList));
		// The rebuilt right wheel starts on its first entry, "不限".
		right.setCurrentItem(0);
		right.addChangingListener(new RightListener());
	}

	private void initListener() {
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	private void initView() {
		ok = (TextView) findViewById(R.id.yes);
		cancel = (TextView) findViewById(R.id.no);
		left = (WheelView) findViewById(com.xunyuan.lib.R.id.left);
		right = (WheelView) findViewById(com.xunyuan.lib.R.id.right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.yes:

			// Trimming removes the padding from age entries; "不限" passes through unchanged.
			sleft = sleft.trim();
			sright = sright.trim();
			customDialogListener.back(sleft, sright);
			this.dismiss();
			break;

		case R.id.no:
			this.dismiss();
			break;
		}
	}

	private class LeftListener implements OnWheelChangedListener {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// newValue is a position in leftList, so index 0 is "不限" and index 1 is 18 or 151.
			String num = leftList.get(newValue);
			sleft = num;
			initRight(num);
			setTitle(sleft, sright);
		}
	}

	private void setTitle(String sl, String sr) {
		if (sl == null || sr == null) {
			setTitle("请选择");
		}
		// Builds the title from which ends are set; for heights, a left value of 170 and a right
		// value of 180 give "170~180CM", and a left value of 170 with no right value gives
		// "170CM以上".
		if ("age".equals(type)) {
			if ("不限".equals(sl) && "不限".equals(sr)) {
				this.setTitle("不限");
			}
			else if ("不限".equals(sl) && !"不限".equals(sr)) {
				this.setTitle(sr + "岁以下");
			}
			else if (!"不限".equals(sl) && "不限".equals(sr)) {
				this.setTitle(sl + "岁以上");
			}
			else if (!"不限".equals(sl) && !"不限".equals(sr)) {
				this.setTitle(sl + "~" + sr + "岁");
			}
		}
		else {
			if ("不限".equals(sl) && "不限".equals(sr)) {
				this.setTitle("不限");
			}
			else if ("不限".equals(sl) && !"不限".equals(sr)) {
				this.setTitle(sr + "CM以下");
			}
			else if (!"不限".equals(sl) && "不限".equals(sr)) {
				this.setTitle(sl + "CM以上");
			}
			else if (!"不限".equals(sl) && !"不限".equals(sr)) {
				this.setTitle(sl + "~" + sr + "CM");
			}
		}
	}

	private class RightListener implements OnWheelChangedListener {

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			sright = rightList.get(newValue);
			setTitle(sleft, sright);
		}
	}

	public interface OnCustomDialogListener {

		public void back(String left, String right);
	}
}
