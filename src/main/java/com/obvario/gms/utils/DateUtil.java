/*
 * Parses and formats dates in ConstantInfo.DATE_FORMAT, and reads the month from the default
 * calendar.
 */
package com.obvario.gms.utils;

import com.obvario.gms.constant.ConstantInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * Strict parse of ConstantInfo.DATE_FORMAT; a bad value throws.
	 */
	public static Date ParseString(String date) throws ParseException {
		// A new SimpleDateFormat is made on each call because the class is not thread-safe;
		// turning lenient off rejects a value such as month 13 instead of rolling it into the next
		// year.
		SimpleDateFormat format = new SimpleDateFormat(ConstantInfo.DATE_FORMAT);
		format.setLenient(false);
		return format.parse(date);
	}

	public static String transToCommonString(Date date) {
		return new SimpleDateFormat(ConstantInfo.DATE_FORMAT).format(date);
	}

	/**
	 * The month of the year, 1 to 12.
	 */
	public static int getMonth(Date date) {
		// Uses the JVM's default time zone and locale.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.MONTH) + 1;
	}
}
