/*
 * Plain JUnit checks of the birthday helpers in CommonsFun (age, star sign and zodiac animal) and
 * of its label-to-code lookups, including the edges at birthdays and sign boundaries.
 */
package com.drasavia.hunjie.common;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class CommonsFunTest {

	/** Age counts full years only; the sign and the animal follow the birthday. */
	@Test
	public void birthdayGivesAgeConstellationAndAnimal() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		// Thirty years back to the day gives 30. Moving one day later means the 30th birthday has
		// not come yet, so the age is 29, and a trailing time is accepted.
		c.add(Calendar.YEAR, -30);
		assertEquals(30, CommonsFun.getAgeByBirthday(format.format(c.getTime())));
		c.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(29, CommonsFun.getAgeByBirthday(format.format(c.getTime()) + " 08:00:00"));
		// These dates pair each sign boundary: 22 and 23 September, the end of October, 19 and 20
		// January, and Capricorn spanning the year end from 25 December to 19 January.
		assertEquals("处女座", CommonsFun.getXingZuo("1991-09-22"));
		assertEquals("天秤座", CommonsFun.getXingZuo("1991-09-23"));
		assertEquals("天秤座", CommonsFun.getXingZuo("1991-10-23"));
		assertEquals("摩羯座", CommonsFun.getXingZuo("1990-12-25"));
		assertEquals("摩羯座", CommonsFun.getXingZuo("1991-01-19"));
		assertEquals("水瓶座", CommonsFun.getXingZuo("1991-01-20"));
		assertEquals("羊", CommonsFun.getShengXiao("1991-01-01"));
	}

	/** Labels map to the codes the server stores; an unknown one gives 0. */
	@Test
	public void labelsGiveTheirCodes() {
		assertEquals(1, CommonsFun.getItem("交友", CommonsFun.purpose));
		assertEquals(2, CommonsFun.getItem("女生", CommonsFun.who_pay));
		// An unknown label and a null label both give 0.
		assertEquals(0, CommonsFun.getItem("火星族", CommonsFun.race));
		assertEquals(0, CommonsFun.getItem(null, CommonsFun.race));
		// parseInt throws, failing the test, if any height label does not start with three digits.
		for (String height : CommonsFun.user_height) {
			Integer.parseInt(height.substring(0, 3));
		}
	}
}
