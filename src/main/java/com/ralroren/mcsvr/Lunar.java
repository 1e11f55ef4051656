/*
 * Finds the Chinese lunar month and day of a Gregorian date by counting whole days from the
 * table's first day. It subtracts whole lunar years and then months, reading each length from one
 * bit-packed table entry per year. The constructor runs setCal, which fills year, month, day and
 * leap; toString then turns month and day into Chinese text through the three name tables.
 */
package com.ralroren.mcsvr;

import java.util.Calendar;

// Chinese lunar date of a Gregorian day (1900-01-31 .. 2100), text like "正月初一" or "闰四月十五"
public class Lunar {
	/**
	 * Results of the last setCal: month is 1..12, day starts at 1, and leap marks the extra month
	 * that follows month.
	 */
	int year, month, day;
	boolean leap;

	// One entry a lunar year from 1900: bits 15..4 = months 1..12 with 30 days (else 29),
	// bits 3..0 = leap month (0 = none), bit 16 = the leap month has 30 days.
	static final int[] lunarInfo = {
		0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
		0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
		0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
		0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
		0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
		0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
		0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
		0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
		0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
		0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
		0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
		0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
		0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
		0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
		0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
		0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050
		0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
		0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
		0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
		0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090
		0x0d520 };                                                                                // 2100

	static final String[] monthName = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };
	static final String[] dayTen = { "初", "十", "廿", "三" };
	static final String[] dayNum = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };

	public Lunar(Calendar cal) {
		setCal(cal);
	}

	static int leapMonth(int y) {
		return lunarInfo[y - 1900] & 0xf;
	}

	static int leapDays(int y) {
		if (leapMonth(y) == 0) return 0;
		return (lunarInfo[y - 1900] & 0x10000) != 0 ? 30 : 29;
	}

	/**
	 * m runs 1..12: 0x10000 >> 1 is 0x8000 (bit 15), so month m tests bit 16 − m, down to bit 4
	 * for month 12.
	 */
	static int monthDays(int y, int m) {
		return (lunarInfo[y - 1900] & (0x10000 >> m)) != 0 ? 30 : 29;
	}

	/**
	 * Twelve 29-day months make 348; each set bit from 15 down to 4 adds a thirtieth day, and
	 * leapDays adds 0, 29 or 30.
	 */
	static int yearDays(int y) {
		int sum = 348;
		for (int i = 0x8000; i > 0x8; i >>= 1)
			if ((lunarInfo[y - 1900] & i) != 0) sum++;
		return sum + leapDays(y);
	}

	public void setCal(Calendar cal) {
		// whole days since 1900-01-31, the first day of lunar year 1900 (counted in UTC to skip DST)
		Calendar base = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		base.clear();
		base.set(1900, 0, 31);
		Calendar d = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		d.clear();
		d.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		int offset = (int) ((d.getTimeInMillis() - base.getTimeInMillis()) / 86400000L);

		int y = 1900;
		// The loop stops at 2100, the table's last year, so a later date stays in 2100 with the
		// remaining days left in offset.
		while (y < 2100 && offset >= yearDays(y)) {
			offset -= yearDays(y);
			y++;
		}
		year = y;
		int leapm = leapMonth(y);
		leap = false;
		int m = 1;
		// Months are taken in calendar order, with the leap month right after the month of the
		// same number: for a leap month 4 the order is 4, leap 4, 5.
		while (m <= 12) {
			int days = monthDays(y, m);
			if (offset < days) break;
			offset -= days;
			if (m == leapm) {
				// the leap month follows the month of the same number
				if (offset < leapDays(y)) {
					leap = true;
					break;
				}
				offset -= leapDays(y);
			}
			m++;
		}
		month = m;
		// offset is zero-based within the month, so the month's first day becomes 1.
		day = offset + 1;
	}

	String dayText() {
		if (day == 10) return "初十";
		if (day == 20) return "二十";
		if (day == 30) return "三十";
		// Day 1 gives 初一, 15 gives 十五 and 21 gives 廿一. Days 10 and 20 are handled above because
		// this pattern would give 十十 and 廿十.
		return dayTen[day / 10] + dayNum[(day - 1) % 10];
	}

	@Override
	public String toString() {
		// A leap fourth month on day 15 gives 闰四月十五; months 11 and 12 are named 冬 and 腊.
		return (leap ? "闰" : "") + monthName[month - 1] + "月" + dayText();
	}
}
