/*
 * Formats how long ago a date was as one coarse English phrase, using the largest unit that the
 * whole-second gap reaches.
 */
package bcs.dms.utilities;

import java.util.Date;

public class ViewUtility
{
	private static final int SECONDS_IN_YEAR = 60 * 60 * 24 * 365;
	private static final int SECONDS_IN_DAY = 60 * 60 * 24;
	private static final int SECONDS_IN_HOUR = 60 * 60;
	private static final int SECONDS_IN_MINUTE = 60;
	/**
	 * Months count as a flat 30 days and years as 365, so a gap of 400 days (400*86400 seconds) is
	 * past a year and reads "1 year ago".
	 */
	private static final int SECONDS_IN_MONTH = 60 * 60 * 24 * 30;

	public static String timeAgo(Date date)
	{
		long now = new Date().getTime() / 1000;
		long secondsAgo = (now - date.getTime() / 1000);
		// A date in the future gives a negative gap, which also reads "Just now".
		if(secondsAgo < SECONDS_IN_MINUTE)
		{
			return "Just now";
		}
		else if(secondsAgo < SECONDS_IN_HOUR)
		{
			return secondsAgo / SECONDS_IN_MINUTE + ((secondsAgo / SECONDS_IN_MINUTE == 1) ? " minute ago" : " minutes ago");
		}
		else if(secondsAgo < SECONDS_IN_DAY)
		{
			return secondsAgo / SECONDS_IN_HOUR + ((secondsAgo / SECONDS_IN_HOUR == 1) ? " hour ago" : " hours ago");
		}
		else if(secondsAgo < SECONDS_IN_MONTH)
		{
			return secondsAgo / SECONDS_IN_DAY + ((secondsAgo / SECONDS_IN_DAY == 1) ? " day ago" : " days ago");
		}
		else if(secondsAgo < SECONDS_IN_YEAR)
		{
			return secondsAgo / SECONDS_IN_MONTH + ((secondsAgo / SECONDS_IN_MONTH == 1) ? " month ago" : " months ago");
		}
		else
		{
			return secondsAgo / SECONDS_IN_YEAR + ((secondsAgo / SECONDS_IN_YEAR == 1) ? " year ago" : " years ago");
		}
	}
}
