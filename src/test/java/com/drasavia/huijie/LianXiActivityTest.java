package com.drasavia.huijie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.drasavia.TestSupport;
import com.drasavia.aiwoba.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Starts the contacts form from a recommendation screen, which is built from a minimal intent
 * holding only type, id and nickname. Three of the four fields are filled. The form must finish
 * with result 102 carrying every field, and the untouched one must come back as an empty string.
 * The result is then delivered to the recommendation screen by hand, so that screen's result
 * handling runs too.
 */
@RunWith(RobolectricTestRunner.class)
public class LianXiActivityTest {

	/** From a recommendation: the four contacts come back with result 102, a blank one as "". */
	@Test
	public void returnsTheFourContacts() {
		Intent intent = new Intent().putExtra("type", "0").putExtra("id", "1").putExtra("nickname", "");
		RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();
		recommend.findViewById(R.id.profile_view_2).performClick();
		IntentForResult started = TestSupport.started(recommend, LianXiActivity.class.getName());
		// The form is requested with 101, and it answers with 102.
		assertEquals(101, started.requestCode);
		LianXiActivity lianxi = Robolectric.buildActivity(LianXiActivity.class, started.intent).setup().get();
		((EditText) lianxi.findViewById(R.id.et_phone)).setText("13800000000");
		((EditText) lianxi.findViewById(R.id.et_qq)).setText("12345");
		((EditText) lianxi.findViewById(R.id.et_weibo)).setText("wb");
		lianxi.findViewById(R.id.btn_save).performClick();
		assertTrue(lianxi.isFinishing());
		assertEquals(102, shadowOf(lianxi).getResultCode());
		Intent back = shadowOf(lianxi).getResultIntent();
		// Joining the four extras with "|" makes the blank weixin field show as nothing after the
		// last bar. That proves it came back as "", because a null would print as "null".
		assertEquals("13800000000|12345|wb|", back.getStringExtra("phone") + "|" + back.getStringExtra("qq") + "|"
				+ back.getStringExtra("weibo") + "|" + back.getStringExtra("weixin"));
		shadowOf(recommend).receiveResult(started.intent, 102, back);
	}
}
