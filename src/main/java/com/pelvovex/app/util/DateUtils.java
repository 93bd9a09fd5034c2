/*
 * Formats today's date, the first day of the current month, or its last day, using default-locale
 * SimpleDateFormat patterns.
 */
package com.pelvovex.app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

	/** 当前时间，格式 yyyy-MM-dd HH:mm:ss */
	public static String getCurrentDateStr() {
		return getCurrentDateStr("yyyy-MM-dd HH:mm:ss");
	}

	/** 当前日期，按给定格式 */
	public static String getCurrentDateStr(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** 本月第一天 */
	public static String getCurrentMonthFirstDay(String pattern) {
		Calendar c = Calendar.getInstance();
		// Only the day changes; the time of day stays the current one.
		c.set(Calendar.DAY_OF_MONTH, 1);
		return new SimpleDateFormat(pattern).format(c.getTime());
	}

	/** 本月最后一天 */
	public static String getCurrentMonthLastDay(String pattern) {
		Calendar c = Calendar.getInstance();
		// getActualMaximum gives the real length of this month, for example 30 for a 30-day month.
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return new SimpleDateFormat(pattern).format(c.getTime());
	}
}
