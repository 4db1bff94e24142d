/*
 * Lets the user pick up to four tags from a list passed in by the caller, shown as coloured chips,
 * plus a free-text description, and hands the choices back. init reads the list, any preselected
 * indices and the text from the launching intent, then fillTags lays out the chips and fillLabels
 * draws the chosen ones in a separate row. Tapping a chip fills the first empty slot of lab1 to
 * lab4 and hides that chip; tapping a chosen label empties its slot and shows the chip again. The
 * confirm button checks the text against a stored word list and, if nothing matches, returns the
 * slots and text with result code 99.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwoba.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RecommendTagActivity extends Activity implements View.OnClickListener {
    private LinearLayout tag_container;
    private RelativeLayout tagLayout;
    /**
     * Each entry holds a tag's "desc" text and its "color" hex digits without the leading '#'; a
     * tag's index in this list is the value kept in lab1 to lab4.
     */
    private ArrayList<HashMap<String, String>> taglist;
    /**
     * Screen width in pixels, used by fillTags to decide when a row of chips must wrap.
     */
    private int width = 0;
    /**
     * x and y are running left and top offsets for the next chip in fillTags; y starts at 5 so the
     * first row sits 5 pixels down.
     */
    private int x = 0;
    private int y = 5;
    private Intent intent;
    private EditText input;
    private Button ok;
    /**
     * Count of slots among lab1 to lab4 that are not -1, kept in step by onClick and by the label
     * click handlers.
     */
    private int num = 0;
    private RelativeLayout rl_logo = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recommendtags);
        init();
    }
    /**
     * Chips in the same order as taglist, so tagtext.get(i) is the chip for tag i; fillLabels
     * reads colours from it and label clicks restore visibility through it.
     */
    private ArrayList<TextView> tagtext = null;
    private int lab1 = -1;// 初始化标签编号
    private int lab2 = -1;
    private int lab3 = -1;
    private int lab4 = -1;
    private int lab = -1;
    private String desc = "";
    /**
     * Words loaded by getWord; any one of them appearing in the description blocks submission.
     */
    private ArrayList<String> wordlist = new ArrayList<String>();
    /**
     * Must run after setContentView, since it looks up views in the inflated layout; the confirm
     * listener reads intent and the slots only when tapped, after init has assigned them.
     */
    private void init() {
        tagtext = new ArrayList<TextView>();
        WindowManager wm = this.getWindowManager();
        width = wm.getDefaultDisplay().getWidth();
        input = (EditText) findViewById(R.id.input);
        ok = (Button) findViewById(R.id.btn_get);
        tag_container = (LinearLayout) findViewById(R.id.tag_container);
        tagLayout = (RelativeLayout) findViewById(R.id.tags);
		rl_logo = (RelativeLayout) findViewById(R.id.iv_logo);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	getWord();// 获取被保存敏感词汇
				// checkWord returns false when any stored word occurs in the text, and an empty
				// text always passes.
				if (!checkWord(input.getText().toString())) {
					showWarning("您的内心独白中含有敏感词汇,请检查后重新提交!");
				} else {
					intent.putExtra("lab1", lab1);
					intent.putExtra("lab2", lab2);
					intent.putExtra("lab3", lab3);
					intent.putExtra("lab4", lab4);
					intent.putExtra("desc", input.getText().toString());
					// Result code 99 carries all four slots, with -1 for an empty one, plus the
					// current text.
					RecommendTagActivity.this.setResult(99, intent);
					RecommendTagActivity.this.finish();
				}
            }
        });
        
		rl_logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecommendTagActivity.this.finish();
			}
		});
		
        // intent接收数据
        intent = getIntent();
        taglist = (ArrayList<HashMap<String, String>>) intent
                .getSerializableExtra("taglist");
        lab1 = intent.getIntExtra("lab1", -1);
        lab2 = intent.getIntExtra("lab2", -1);
        lab3 = intent.getIntExtra("lab3", -1);
        lab4 = intent.getIntExtra("lab4", -1);
        // Example: lab1=3, lab2=-1, lab3=7, lab4=-1 gives num=2; slots need not be filled in
        // order.
        num = (-1 != lab1 ? 1 : 0) + (-1 != lab2 ? 1 : 0) + (-1 != lab3 ? 1 : 0) + (-1 != lab4 ? 1 : 0);
        desc = intent.getStringExtra("desc");
        // Only a non-empty description is copied into the input box.
        if (!"".equals(desc)) {
            input.setText(desc);
        }
        // fillTags must run before fillLabels, because label colours are read from the chips it
        // adds to tagtext.
        fillTags();
        fillLabels();
    }
    /**
     * Shared by every tag chip. With four slots taken it only shows a toast; otherwise it hides
     * the chip, reads the tag index from the view's tag string and puts it into the first free
     * slot.
     */
    @Override
    public void onClick(View v) {
        if (4 == num) {
        	Toast.makeText(this, "最多只有四个标签哦~", Toast.LENGTH_SHORT).show();
        } else {
			v.setVisibility(View.INVISIBLE);
			// fillTags stores the index as a string, e.g. "2" for the third tag, so parseInt
			// yields 2.
			lab = Integer.parseInt((String) v.getTag());
			if (-1 == lab1) {
				lab1 = lab;
			} else if (-1 == lab2) {
				lab2 = lab;
			} else if (-1 == lab3) {
				lab3 = lab;
			} else if (-1 == lab4) {
				lab4 = lab;
			}
			num++;
			fillLabels();
        }
    }
    
    private void fillLabels() {
        // A label takes the colour fillTags gave its tag (red where the value is missing or bad).
        tag_container.removeAllViews();
        if (-1 != lab1) {
            TextView textview = new TextView(this);
            textview.setText(taglist.get(lab1).get("desc"));
            // The cast relies on fillTags having set each chip's background with
            // setBackgroundColor, which installs a ColorDrawable.
            textview.setBackgroundColor(((ColorDrawable) tagtext.get(lab1).getBackground()).getColor());
            textview.setTextColor(Color.WHITE);
            tag_container.addView(textview);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 5, 5, 5);
            textview.setLayoutParams(layoutParams);
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener clears only its own slot and hides itself rather than
                    // rebuilding the row; the chip reappears in the grid and num drops by one so
                    // another tag can be picked.
                    tagtext.get(lab1).setVisibility(View.VISIBLE);
                    view.setVisibility(View.GONE);
                    lab1 = -1;
                    num--;
                }
            });
        }
        if (-1 != lab2) {
            TextView textview = new TextView(this);
            textview.setText(taglist.get(lab2).get("desc"));
            textview.setBackgroundColor(((ColorDrawable) tagtext.get(lab2).getBackground()).getColor());
            textview.setTextColor(Color.WHITE);
            tag_container.addView(textview);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 5, 5, 5);
            textview.setLayoutParams(layoutParams);
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tagtext.get(lab2).setVisibility(View.VISIBLE);
                    view.setVisibility(View.GONE);
                    lab2 = -1;
                    num--;
                }
            });
        }
        if (-1 != lab3) {
            TextView textview = new TextView(this);
            textview.setText(taglist.get(lab3).get("desc"));
            textview.setBackgroundColor(((ColorDrawable) tagtext.get(lab3).getBackground()).getColor());
            textview.setTextColor(Color.WHITE);
            tag_container.addView(textview);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 5, 5, 5);
            textview.setLayoutParams(layoutParams);
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tagtext.get(lab3).setVisibility(View.VISIBLE);
                    view.setVisibility(View.GONE);
                    lab3 = -1;
                    num--;
                }
            });
        }
        if (-1 != lab4) {
            TextView textview = new TextView(this);
            textview.setText(taglist.get(lab4).get("desc"));
            textview.setBackgroundColor(((ColorDrawable) tagtext.get(lab4).getBackground()).getColor());
            textview.setTextColor(Color.WHITE);
            tag_container.addView(textview);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 5, 5, 5);
            textview.setLayoutParams(layoutParams);
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tagtext.get(lab4).setVisibility(View.VISIBLE);
                    view.setVisibility(View.GONE);
                    lab4 = -1;
                    num--;
                }
            });
        }
    }
    /**
     * Places chips left to right inside tagLayout using margins, starting a new row when fewer
     * than 100 pixels remain. Example on a 720-pixel screen: a first chip measuring 80 by 40 gets
     * left 5, top 5, then x becomes 85 and h 45; once x reaches 630, 630 + 100 >= 720 wraps, so x
     * resets to 0, y grows from 5 to 50 and the top margin is 55.
     */
    private void fillTags() {
        int h = 0;
        if (taglist != null) {
            for (int i = 0; i < taglist.size(); i++) {
                TextView textview = new TextView(this);
                textview.setText(taglist.get(i).get("desc"));
                int color = 0;
                try {
                    // A colour value that is missing or not valid hex makes parseColor throw, and
                    // the chip falls back to the library's red.
                    color = Color.parseColor("#" + taglist.get(i).get("color"));
                    textview.setBackgroundColor(color);
                } catch (Exception e) {
                    textview.setBackgroundColor(getResources().getColor(
                            com.xunyuan.lib.R.color.red));
                }
                textview.setTextColor(Color.WHITE);
                try {
                    tagLayout.addView(textview);
                } catch (Exception e) {
                }

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (x + 100 >= width) {
                    x = 0;
                    y += h;
                    layoutParams.setMargins(x + 5, y + 5, 5, 5);
                } else {
                    layoutParams.setMargins(x + 5, y, 5, 5);
                }
                textview.setLayoutParams(layoutParams);

                textview.setOnClickListener(this);
                // The position is stored as a string so onClick can map the chip back to its
                // taglist entry.
                textview.setTag(String.valueOf(i));
                // Measuring with unspecified specs gives the chip's natural size before layout,
                // needed to advance x and to track the row height in h.
                int w = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                h = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                textview.measure(w, h);
                // h holds the last chip's height plus 5, which becomes the row step when the next
                // chip wraps.
                h = textview.getMeasuredHeight() + 5;
                x += textview.getMeasuredWidth() + 5;
                tagtext.add(textview);
				// Chips already chosen when the screen opens start hidden, matching the labels
				// drawn by fillLabels.
				if (i == lab1 || i == lab2 || i == lab3 || i == lab4) {
					textview.setVisibility(View.INVISIBLE);
				}
            }
        }
    }

	/**
	 * Reads a count under "size" and then entries "word0", "word1" and so on from the "word"
	 * preferences, appending each to wordlist; with no saved count nothing is added.
	 */
	public void getWord() {
		SharedPreferences spref = getSharedPreferences("word", MODE_PRIVATE);
		// 读取数组
		int size = spref.getInt("size", 0);
		for (int i = 0; i < size; i++) {
			wordlist.add(spref.getString("word" + i, "xxx"));
		}
	}

	// 提示框
	public void showWarning(String waring) {
		new AlertDialog.Builder(this).setMessage(waring)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	// 检查是否包含敏感词汇
	public boolean checkWord(String word) {
		// Null or empty text passes without consulting the list.
		if (null == word || "".equals(word)) {
			return true;
		} else {
			for (int i = 0; i < wordlist.size(); i++) {
				// Plain substring match, so a stored word inside a longer word also fails the
				// check.
				if (word.contains(wordlist.get(i))) {
					return false;
				}
			}
		}
		return true;
	}
}
