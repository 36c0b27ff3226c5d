package com.talsadex.therapist.utility;

/**
 * Date patterns and day/week counts shared by the message lists and the naming of private
 * exercises, resources and prescriptions.
 */
public final class DateUtil {

    public static final String MESSAGE_TIME_FORMAT_SAME_DAY = "hh:mm a";
    public static final String MESSAGE_TIME_FORMAT_SAME_WEEK = "EEEE";
    public static final String MESSAGE_TIME_FORMAT_MORE_THAN_A_WEEK = "dd/MM/yyyy";
    public static final String MESSAGES_HEADER_DATE_FORMAT_DATE_DISPLAY = "dd-MMM-yyyy";
    public static final String PRESCRIPTION_DATE_FORMAT = "MMM dd, yyyy";
    public static final String PRIVATE_EXERCISE_DATE_FORMAT = "MMM dd, yyyy";
    public static final String TIME_FORMAT_TODAY = "Today";
    public static final String TIME_FORMAT_YESTERDAY = "Yesterday";

    private static final long ONE_DAY_MILLISEC = 24L * 60 * 60 * 1000;

    private DateUtil() {}

    /**
     * Whole 24-hour blocks from d1 to d2 (epoch ms), e.g. 9 hours is 0 and 30 hours is 1.
     */
    public static int daysBetween(long d1, long d2) {
        return (int) ((d2 - d1) / ONE_DAY_MILLISEC);
    }

    /**
     * Whole 7-day blocks from d1 to d2 (epoch ms).
     */
    public static int weeksBetween(long d1, long d2) {
        return (int) ((d2 - d1) / (7 * ONE_DAY_MILLISEC));
    }
}
