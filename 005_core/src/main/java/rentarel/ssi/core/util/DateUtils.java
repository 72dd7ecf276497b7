/*
 * Formats a start time for display relative to the current local day: a time today shows only the
 * short time, the next and previous days get a "tomorrow " or "yesterday " prefix, and any other
 * day shows the short date and time. It can also append the hours and minutes left until that
 * time, measured against the clock at call time.
 */
package rentarel.ssi.core.util;

import java.text.DateFormat;
import java.text.Format;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils
{

    public static String getDateString( Date exeStart )
    {
        return getDateString( exeStart, false );
    }

    public static String getDateString( Date exeStart, boolean includeRemainingEstimation )
    {
        Calendar cal = new GregorianCalendar();
        cal.setTime( exeStart );
        StringBuilder startTimeStr = new StringBuilder( "" );
        // Each day check compares day of month, month and year against the default calendar, so
        // the same day and month in another year does not match.
        if( isToday( cal ) )
        {
            Format fm = DateFormat.getTimeInstance( DateFormat.SHORT );
            startTimeStr.append( fm.format( exeStart ) );
        }
        else if( isTomorrow( cal ) )
        {
            Format fm = DateFormat.getTimeInstance( DateFormat.SHORT );
            startTimeStr.append( "tomorrow " ).append( fm.format( exeStart ) );
        }
        else if( isYesterday( cal ) )
        {
            Format fm = DateFormat.getTimeInstance( DateFormat.SHORT );
            startTimeStr.append( "yesterday " ).append( fm.format( exeStart ) );
        }
        else
        {
            Format fm = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );
            startTimeStr.append( fm.format( exeStart ) );
        }

        long now = System.currentTimeMillis();
        // These are whole seconds until the start, and the value is negative when the start is
        // past. Example: 5430 s gives hours 1 and mins ceil(1830/60.0) = 31.
        long remaining = (exeStart.getTime() - now) / 1000;
        long hours = remaining / 3600;
        // Partial minutes round up, and a negative remainder clamps to 0, so a past time reports
        // "0 min remaining".
        int mins = Math.max( 0, (int) Math.ceil( (remaining % 3600) / 60.0 ) );

        String status = startTimeStr.toString();
        if( includeRemainingEstimation )
        {
            // A zero or negative hour count leaves out the hours part.
            if( hours > 0 )
            {
                status = startTimeStr + " (" + hours + " hrs " + mins + " min remaining)";
            }
            else
            {
                status = startTimeStr + " (" + mins + " min remaining)";
            }
        }
        return status;
    }

    private static boolean isToday( Calendar calendar )
    {
        Calendar today = Calendar.getInstance();
        return calendar.get( Calendar.DAY_OF_MONTH ) == today.get( Calendar.DAY_OF_MONTH )
                && calendar.get( Calendar.MONTH ) == today.get( Calendar.MONTH )
                && calendar.get( Calendar.YEAR ) == today.get( Calendar.YEAR );
    }

    private static boolean isTomorrow( Calendar calendar )
    {
        Calendar tomorrow = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so December 31 is followed by January 1.
        tomorrow.add( Calendar.DAY_OF_MONTH, 1 );
        return calendar.get( Calendar.DAY_OF_MONTH ) == tomorrow.get( Calendar.DAY_OF_MONTH )
                && calendar.get( Calendar.MONTH ) == tomorrow.get( Calendar.MONTH )
                && calendar.get( Calendar.YEAR ) == tomorrow.get( Calendar.YEAR );
    }

    private static boolean isYesterday( Calendar calendar )
    {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add( Calendar.DAY_OF_MONTH, -1 );
        return calendar.get( Calendar.DAY_OF_MONTH ) == yesterday.get( Calendar.DAY_OF_MONTH )
                && calendar.get( Calendar.MONTH ) == yesterday.get( Calendar.MONTH )
                && calendar.get( Calendar.YEAR ) == yesterday.get( Calendar.YEAR );
    }


}
