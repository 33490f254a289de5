/*
 * Checks that 45 seconds, which is not a whole number of minutes, is measured in seconds and
 * converts back to 45 unchanged.
 */
package com.zallero.mturk.date;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateTimeUtilsTest {

    @Test
    public void durationThatIsNotWholeMinutesIsKeptInSeconds() {
        TimeMeasureEnum measure = DateTimeUtils.figureOutMeasureSec(45);
        assertEquals(45, DateTimeUtils.convertTimeSecToMeasuredTime(45, measure));
    }
}
