/*
 * Checks under Robolectric that DateUtil counts only whole 24-hour days and 7-day weeks. It also
 * checks that Common.formatTimeStamp and the shared DateUtil patterns produce the expected
 * US-locale strings, and that the prescription pattern reads its own output back.
 */
package com.talsadex.therapist.utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void daysAndWeeksCountWholeBlocks() {
        // One reading of the clock serves both arguments, so each span is exact.
        long now = System.currentTimeMillis();
        // 23 hours is short of a day, so the count truncates to 0; the 30 hours on the next line
        // are 1.25 days and give 1.
        assertEquals(0, DateUtil.daysBetween(now - 23 * HOUR, now));
        assertEquals(1, DateUtil.daysBetween(now - 30 * HOUR, now));
        assertEquals(6, DateUtil.daysBetween(now - 6 * 24 * HOUR, now));
        // 6 days are 144 hours, below the 168 of a week, so 0; 8 days give 1.
        assertEquals(0, DateUtil.weeksBetween(now - 6 * 24 * HOUR, now));
        assertEquals(1, DateUtil.weeksBetween(now - 8 * 24 * HOUR, now));
    }

    @Test
    public void screensFormatAndParseWithTheSharedPatterns() throws Exception {
        // formatTimeStamp is called without a locale, and the patterns below expect AM/PM markers
        // and English month abbreviations, so the default is pinned to US.
        Locale.setDefault(Locale.US);
        long now = System.currentTimeMillis();
        assertTrue(Common.formatTimeStamp(now).matches("Today \\d\\d:\\d\\d [AP]M"));
        assertTrue(Common.formatTimeStamp(now - 30 * HOUR).matches("Yesterday \\d\\d:\\d\\d [AP]M"));
        // Ten days back matches the full date form, such as 05-Mar-2024 09:15 AM.
        assertTrue(Common.formatTimeStamp(now - 10 * 24 * HOUR).matches("\\d\\d-[A-Z][a-z]{2}-\\d{4} \\d\\d:\\d\\d [AP]M"));

        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the time fields, so the date is exactly midnight and equals what
        // the parse below returns.
        calendar.clear();
        // This day is a Tuesday, which the same-week pattern must print below.
        calendar.set(2024, Calendar.MARCH, 5);
        SimpleDateFormat prescription = new SimpleDateFormat(DateUtil.PRESCRIPTION_DATE_FORMAT, Locale.US);
        assertEquals("Mar 05, 2024", prescription.format(calendar.getTime()));
        assertEquals(calendar.getTime(), prescription.parse("Mar 05, 2024"));
        // Day comes before month here: 05/03 is the fifth of March.
        assertEquals("05/03/2024", new SimpleDateFormat(DateUtil.MESSAGE_TIME_FORMAT_MORE_THAN_A_WEEK, Locale.US).format(calendar.getTime()));
        assertEquals("Tuesday", new SimpleDateFormat(DateUtil.MESSAGE_TIME_FORMAT_SAME_WEEK, Locale.US).format(calendar.getTime()));
    }
}
