/*
 * Date helpers of the purchase forecast: "yyyy-MM-dd" text (comparable as strings) and the
 * week (Monday-first) and month bounds of a date, each at 00:00 in the default time zone.
 */
package kd.mmc.mrp.common.util;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

public class DateUtils {

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	private DateUtils() {
	}

	public static String formatDate(Date date) {
		return date == null ? null : toLocalDate(date).format(DATE_FORMAT);
	}

	public static Date getMondayDateOfWeek(Date date) {
		return toDate(toLocalDate(date).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
	}

	public static Date getSundayDateOfWeek(Date date) {
		return toDate(toLocalDate(date).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
	}

	public static Date getFirstDayOfMonth(Date date) {
		return toDate(toLocalDate(date).with(TemporalAdjusters.firstDayOfMonth()));
	}

	public static Date getLastDayOfMonth(Date date) {
		return toDate(toLocalDate(date).with(TemporalAdjusters.lastDayOfMonth()));
	}

	private static LocalDate toLocalDate(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private static Date toDate(LocalDate date) {
		return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
