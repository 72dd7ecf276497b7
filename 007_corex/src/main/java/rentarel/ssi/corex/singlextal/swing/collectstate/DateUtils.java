package rentarel.ssi.corex.singlextal.swing.collectstate;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Contains functions to assist in displaying a date.
 */
class DateUtils {

/**
 * Get the user's date with formatting.
 */
static String getDateString(Date finishTime) {
	return getDateString(finishTime, false);
}

/**
 * Day labels compare calendar date fields in the default time zone, not elapsed time, so 23:59
 * tonight is still shown with no day word. With remaining set, a countdown suffix is appended.
 */
static String getDateString(Date finishTime, boolean remaining) {
	StringBuffer finishString = new StringBuffer();
	//Convert the date to a string relative to the current date if possible.
	GregorianCalendar finishCal = new GregorianCalendar();
	finishCal.setTime(finishTime);
	// Only one branch runs; a date that is not today, tomorrow or yesterday falls through to the
	// full date and time.
	if (isToday(finishCal)) {
		DateFormat formatter = 
			DateFormat.getTimeInstance(DateFormat.SHORT);
		finishString.append(formatter.format(finishTime));
	}
	else if (isTomorrow(finishCal)) {
		DateFormat formatter = 
			DateFormat.getTimeInstance(DateFormat.SHORT);
			finishString.append("tomorrow ").append(formatter.format(finishTime));
	}
	else if (isYesterday(finishCal)) {
		DateFormat formatter = 
			DateFormat.getTimeInstance(DateFormat.SHORT);
			finishString.append("yesterday ").append(formatter.format(finishTime));
	}
	else {
		DateFormat formatter = 
			DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			finishString.append(formatter.format(finishTime));
	}

	//Append the remaining time if requested.
	if (remaining) {
		
		//Compute the # hours, and #min.
		long millisecs = finishTime.getTime() - System.currentTimeMillis();
		// Example: 5,400,000 ms left gives totalsecs 5400, hours 1 and mins ceil(1800/60) = 30, so
		// the suffix is "(1 hrs 30 min remaining)". A finish in the past never has hours above
		// zero, so only minutes are shown.
		long totalsecs = millisecs / 1000L;
		long hours = totalsecs / 3600L;
		//Round the leftover seconds up to whole minutes, never below zero.
		int mins = Math.max(0, (int) Math.ceil((totalsecs % 3600L) / 60.0));
		
		StringBuffer time = new StringBuffer(finishString.toString());
		if (hours > 0)
			time.append(" (").append(hours).append(" hrs ").append(mins).append(" min remaining)");
		else
			time.append(" (").append(mins).append(" min remaining)");
		return time.toString();
	}
	
	else {
	
		return finishString.toString();
		
	}
}
/**
 * Return true if the provided calendar is for today.
 * @param cal gregorian calendar to test.
 */
private static boolean isToday(Calendar cal){

	//Test if the date is for today.
	Calendar now = Calendar.getInstance();
	// All three fields are needed because the day of the month repeats every month.
	return cal.get(Calendar.DATE) == now.get(Calendar.DATE) &&
			cal.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
			cal.get(Calendar.YEAR) == now.get(Calendar.YEAR);
	
}
/**
 * Return true if the provided calendar is for tomorrow.
 * @param cal gregorian calendar to test.
 */
private static boolean isTomorrow(Calendar cal){

	//Test if the date is for tomorrow.
	Calendar tomorrow = Calendar.getInstance();
	// add() rolls over the month and year, so on the last day of a month the first of the next
	// month counts as tomorrow.
	tomorrow.add(Calendar.DATE, 1);
	return cal.get(Calendar.DATE) == tomorrow.get(Calendar.DATE) &&
			cal.get(Calendar.MONTH) == tomorrow.get(Calendar.MONTH) &&
			cal.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR);
	
}
/**
 * Return true if the provided calendar is for yesterday.
 * @param cal gregorian calendar to test.
 */
private static boolean isYesterday(Calendar cal) {

	//Test if the date is for yesterday.
	Calendar yesterday = Calendar.getInstance();
	yesterday.add(Calendar.DATE, -1);
	return cal.get(Calendar.DATE) == yesterday.get(Calendar.DATE) &&
			cal.get(Calendar.MONTH) == yesterday.get(Calendar.MONTH) &&
			cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR);
	
}
}
