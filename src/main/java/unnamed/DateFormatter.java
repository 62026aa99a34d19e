package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Utility to format date and time information (calendar fields) into human
 * readable form.
 */
public final class DateFormatter {

	// CHECKSTYLE:OFF field definitions

	private final Calendar calendar;

	/**
	 * The calendar, date and buffer are reused on every call, so one instance must not be shared
	 * between threads.
	 */
	private final StringBuffer buffer = new StringBuffer(36);

	private final Date date;

	/**
	 * integer token used to denote date separator value.
	 */
	private static int dateSeparatorToken = -1;

	/**
	 * a non-numeric value which should be used to separate date components
	 * (date, month, etc). Default value is dash.
	 */
	public static String dateSeparator = "-";

	/**
	 * time separator is used to separate components of time (hours, minutes,
	 * etc.).
	 */
	private static int timeSeparatorToken = -2;
	public static String timeSeparator = ":";

	/**
	 * The tokens are negative so they can never clash with Calendar field constants, which are 0
	 * or more.
	 */
	private static int spaceToken = -3;
	public static String spaceSeparator = " ";

	/**
	 * Default date format.
	 */
	public static int[] dateFormat = { Calendar.MONTH, dateSeparatorToken,
			Calendar.DATE, dateSeparatorToken, Calendar.YEAR };

	/**
	 * Default date time format.
	 */
	public static int[] dateTimeFormat = { Calendar.MONTH, dateSeparatorToken,
			Calendar.DATE, dateSeparatorToken, Calendar.YEAR, spaceToken,
			Calendar.HOUR_OF_DAY, timeSeparatorToken, Calendar.MINUTE };

	// CHECKSTYLE:ON

	/**
	 * creates an instance of date time formatter.
	 */
	public DateFormatter() {
		calendar = Calendar.getInstance();
		date = new Date();
	}

	/**
	 * Formats given date object according to supplied calendar filters in this
	 * form. Each element of filter array represents a calendar date field.
	 * 
	 * @param dateTime
	 *            a date time value in milliseconds used as input
	 * @param filter
	 *            an array of calendar fields in which date should be
	 *            partitioned
	 * @return a string formatted according to filter array
	 */
	public final String format(final long dateTime, final int[] filter) {
		// The date and calendar objects are reused rather than created on every call.
		date.setTime(dateTime);
		calendar.setTime(date);
		buffer.setLength(0);

		for (int i = 0; i < filter.length; i++) {
			int field = filter[i];

			if(field < 0) {
				// negative values are separator tokens
				if(field == dateSeparatorToken) {
					buffer.append(dateSeparator);
				} else if(field == timeSeparatorToken) {
					buffer.append(timeSeparator);
				} else if(field == spaceToken) {
					buffer.append(spaceSeparator);
				}
			} else {
				// Fields are read with the default time zone from Calendar.getInstance.
				int value = calendar.get(field);

				// month field starts from zero; correct it for display
				if(field == Calendar.MONTH) {
					++value;
				}
				// Values below 10 get one leading zero (e.g. month 3 gives "03"); YEAR prints in
				// full, e.g. 2009.
				if(value < 10) {
					buffer.append('0');
				}

				buffer.append(value);
			}
		}
		return buffer.toString();
	}
}
