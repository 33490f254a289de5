package com.zallero.mturk.date;

/**
 * The time unit, such as "day", "hour", "minute", or "second".
 *
 */
public enum TimeMeasureEnum {
	/**
	 * Listed from the largest unit to the smallest.
	 */
	Days, Hours, Minutes, Seconds;
}
