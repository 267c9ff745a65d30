/*
 * Turns an ISO date-time string into text using a given pattern and time zone, falling back to the
 * device's default zone. When asked, it checks whether the time lies in the window around the
 * zone's next offset change and marks the hour as ambiguous through a string resource, optionally
 * with the zone's short name. Parse failures become a checked DateTimeException.
 */
package com.ixravio.ion.util;

import android.content.Context;
import android.util.Log;

import com.ixravio.ion.log.Logger;
import com.cernerpowerchart.inventory.R;

import org.joda.time.DateTimeZone;
import org.joda.time.ReadableDateTime;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Formats ISO date-time strings, optionally marking hours that are ambiguous around a time zone transition.
 */
public final class TimeCalculator
{
    /**
     * A null or blank dateTime only logs and yields an empty string, while text that is not valid
     * ISO throws. An unknown timeZoneId is not caught here and surfaces as Joda's
     * IllegalArgumentException.
     */
    public static String formatDateTime(Context context, String pattern, String dateTime, String timeZoneId, boolean checkAmbiguous, boolean withTimeZoneName)
            throws DateTimeException
    {
        BaseDateTime tempDateTime = null;
        try
        {
            if (dateTime != null && !dateTime.trim().isEmpty())
            {
                tempDateTime = ISODateTimeFormat.dateTimeParser()
                                                .parseDateTime(dateTime);
            }
            else
            {
                Logger.error("TimeCalculator", "Datetime is null or empty");
            }
        }
        catch (Exception e1)
        {
            Logger.log(Log.ERROR, "TimeCalculator", "Fail to parse date time", e1);
            throw new DateTimeException(e1);
        }

        DateTimeFormatter formatter;

        if (dateTime == null || dateTime.trim().isEmpty() || tempDateTime == null)
        {
            return "";
        }

        if (timeZoneId != null && !timeZoneId.trim().isEmpty())
        {
            formatter = DateTimeFormat.forPattern(pattern)
                                      .withZone(DateTimeZone.forID(timeZoneId));
        }
        else
        {
            formatter = DateTimeFormat.forPattern(pattern)
                                      .withZone(DateTimeZone.getDefault());
        }
        // the ambiguity and the zone name are those of the zone the time is shown in
        tempDateTime = tempDateTime.toDateTime(formatter.getZone());

        if (checkAmbiguous && isAmbiguous(tempDateTime))
        {
            if (withTimeZoneName)
            {
                // The resource takes two arguments: the formatted time, then the zone's short name
                // in the current configuration locale.
                return context.getString(R.string.ambiguous_hour_timezone, formatter.print(tempDateTime),
                        tempDateTime.getZone()
                                    .getShortName(tempDateTime.getMillis(), context.getResources()
                                                                                   .getConfiguration()
                                                                                   .locale));
            }
            else
            {
                return context.getString(R.string.ambiguous_hour_indicator, formatter.print(tempDateTime));
            }
        }
        else
        {
            return formatter.print(tempDateTime);
        }
    }

    /**
     * Example, a zone falling back from +2h to +1h at instant T: for a time 30 minutes after T,
     * oneHourAgo is 30 minutes before T, so nextTransition is T. One second before T the offset is
     * +2h against a standard +1h, so diff is one hour, the time lies in [T - 1h, T + 1h), and the
     * result is true.
     */
    private static boolean isAmbiguous(final ReadableDateTime tempDateTime)
    {
        Validate.checkNotNull(tempDateTime, "dateTime");
        final DateTimeZone zone = tempDateTime.getChronology()
                                              .getZone();

        // Calculate the 1H offset window
        final long oneHourAgo = tempDateTime.getMillis() - 3600000;
        final long nextTransition = zone.nextTransition(oneHourAgo);
        // One second before the change is read so the offset is the one still in force before the
        // transition.
        final long fixedEval = nextTransition - 1000;
        final long standardOffset = zone.getStandardOffset(fixedEval);
        // At a spring-forward change, the offset just before it equals the standard offset, so
        // diff is 0, the window is empty and the result is false.
        final long diff = Math.abs(standardOffset - zone.getOffset(fixedEval));

        final long dateTimeMillis = tempDateTime.getMillis();

        // check whether the time falls within the offset window around the transition
        if ((nextTransition - diff <= dateTimeMillis) && (dateTimeMillis < nextTransition + diff))
        {
            return true;
        }
        return false;
    }


    /**
     * Checked wrapper that forces callers to handle input that will not parse; the parser's
     * exception is kept as the cause.
     */
    public static class DateTimeException extends Exception
    {
        public DateTimeException(Throwable throwable)
        {
            super(throwable);
        }
    }

}
