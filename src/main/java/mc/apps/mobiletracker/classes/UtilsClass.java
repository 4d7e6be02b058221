/*
 * Date, number and coordinate helpers, all static and stateless. Several date methods shift
 * instants by the Europe/Rome offset before formatting, and the two position-date methods chain a
 * parse with a format. Each formatting or parsing call builds its own SimpleDateFormat, so no
 * formatter is shared between calls or threads.
 */
package mc.apps.mobiletracker.classes;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public final class UtilsClass
{
	@SuppressLint("SimpleDateFormat")
	public static String calendarDateToString(final Calendar dt)
	{
		String s;
		if (dt == null)
		{
			s = null;
		}
		else
		{
			// Works on a copy so the caller's Calendar is not changed by the add below.
			final Calendar lData = Calendar.getInstance();
			lData.setTime(dt.getTime());

			TimeZone tz = TimeZone.getTimeZone("Europe/Rome");
			// The offset is the zone's raw offset plus DST savings when dt falls in daylight time;
			// for a summer instant that is 3,600,000 + 3,600,000 = 7,200,000 ms.
			int currentOffsetFromUTC = tz.getRawOffset() + (tz.inDaylightTime(dt.getTime()) ? tz.getDSTSavings() : 0);

			lData.add(Calendar.MILLISECOND, currentOffsetFromUTC);

			SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			// The formatter is also set to the Rome zone, so the text is produced in that zone
			// from the already shifted instant.
			date.setTimeZone(tz);
			s = date.format(lData.getTime());
		}
		return s;
	}

	@SuppressLint("SimpleDateFormat")
	public static String longDateToString(final long dt)
	{
		String returnString;
		Calendar lData = Calendar.getInstance();

		lData.setTimeInMillis(dt);

		TimeZone tz = TimeZone.getTimeZone("Europe/Rome");
		// The daylight check uses lData before the shift, which still holds the exact instant dt.
		int currentOffsetFromUTC = tz.getRawOffset() + (tz.inDaylightTime(lData.getTime()) ? tz.getDSTSavings() : 0);
		lData.add(Calendar.MILLISECOND, currentOffsetFromUTC);

		DateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		date.setTimeZone(tz);
		returnString = date.format(lData.getTime());

		return returnString;
	}

	@SuppressLint("SimpleDateFormat")
	public static Calendar longDateToCalendarLocal(final long dt)
	{
		// Returns a Calendar moved forward by the Rome offset for that instant, not one set to a
		// different zone.
		Calendar lData = Calendar.getInstance();
		lData.setTimeInMillis(dt);

		TimeZone tz = TimeZone.getTimeZone("Europe/Rome");
		int currentOffsetFromUTC = tz.getRawOffset() + (tz.inDaylightTime(lData.getTime()) ? tz.getDSTSavings() : 0);
		lData.add(Calendar.MILLISECOND, currentOffsetFromUTC);
		return lData;
	}

	public static Calendar longDateToCalendarUTC(final long dt)
	{
		// No shift is applied; the Calendar carries the device's default zone.
		Calendar lData = Calendar.getInstance();
		lData.setTimeInMillis(dt);
		return lData;
	}

	@SuppressLint("SimpleDateFormat")
	public static String calendarDateToStringUTC(final Calendar dt)
	{
		String s;
		if (dt == null)
		{
			s = null;
		}
		else
		{
			final Calendar lData = Calendar.getInstance();
			lData.setTime(dt.getTime());
			
			// No zone is set, so the formatter uses the device default zone.
			SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			s = date.format(lData.getTime());
		}
		return s;
	}

	@SuppressLint("SimpleDateFormat")
	public static String formatLocalCalendarDateToStringUTC(final Calendar dt, String format)
	{
		String s;
		if (dt == null)
		{
			s = null;
		}
		else
		{
			final Calendar lData = Calendar.getInstance();
			lData.setTime(dt.getTime());

			TimeZone tz = TimeZone.getTimeZone("Europe/Rome");
			int currentOffsetFromUTC = tz.getRawOffset() + (tz.inDaylightTime(dt.getTime()) ? tz.getDSTSavings() : 0);

			// Unlike calendarDateToString, the offset is subtracted here, and the pattern comes
			// from the caller.
			lData.add(Calendar.MILLISECOND, -currentOffsetFromUTC);

			SimpleDateFormat date = new SimpleDateFormat(format);
			date.setTimeZone(tz);
			s = date.format(lData.getTime());
		}
		return s;
	}	

	@SuppressLint("SimpleDateFormat")
	public static Calendar stringDateToCalendar(final String dt) throws ParseException
	{
		Calendar cal;
		if (dt == null)
		{
			cal = null;
		}
		else
		{
			cal = Calendar.getInstance();

			// Parsing uses the device default zone; malformed text raises ParseException to the
			// caller.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			cal.setTime(sdf.parse(dt));
		}
		return cal;
	}

	@SuppressLint("SimpleDateFormat")
	public static Calendar formatStringDateToCalendar(final String dt, String format) throws ParseException
	{
		Calendar cal;
		if (dt == null)
		{
			cal = null;
		}
		else
		{
			cal = Calendar.getInstance();

			SimpleDateFormat sdf = new SimpleDateFormat(format);
			cal.setTime(sdf.parse(dt));
		}
		return cal;
	}

	/**
	 * Null yields 0.0; non-numeric text throws NumberFormatException.
	 */
	public static Double internalParseDouble(String value)
	{
		Double returnValue;
		if (value == null)
			returnValue = (double) 0;
		else
			returnValue = Double.parseDouble(value);
		return returnValue;
	}

	public static int internalParseInteger(String value)
	{
		int returnValue;
		if (value == null)
			returnValue = 0;
		else
			returnValue = Integer.parseInt(value);
		return returnValue;
	}

	/**
	 * Pads the binary form to at least 16 digits, e.g. "1F" gives 31, then "11111", then
	 * "0000000000011111"; longer values are not cut.
	 */
	public static String HexToBin(String hex)
	{
		int i = Integer.parseInt(hex, 16);
		String bin = Integer.toBinaryString(i);
		bin = String.format("%1$16s", bin).replace(" ", "0");
		return bin;
	}

	/**
	 * Left-pads to four characters, e.g. "A1" becomes "00A1"; input of four or more characters is
	 * returned unchanged.
	 */
	public static String CRCLeftZeroPadding(String crc)
	{
		String result = null;
		StringBuilder sb = new StringBuilder(crc);
		String lPadStr = "";
		try
		{
			if (sb.length() < 4)
			{
				// sb is not modified inside the loop, so the bound 4 - length stays fixed while
				// the pad is built.
				for (int i = 0; i < 4 - sb.length(); i++)
					lPadStr += '0';    // replace with character to pad with
				sb.insert(0, lPadStr);
			}
		}
		finally
		{
			result = sb.toString();
		}
		return result;
	}


    // Degrees (3 digits), minutes (2 digits), thousandths of a minute (3 digits), then E/W
    public static String LongitudeStr(double longitude)
	{
		int lDir;
		String lResult = "";
		double lLon = longitude;
		if (lLon < 0)
			lDir = -1;
		else
			lDir = 1;
		// The sign is kept in lDir and the digits are built from the magnitude; 12.5 gives 012,
		// 30, 000, so "01230000E".
		lLon = Math.abs(lLon);
		int lDegree = (int) lLon;
		int lMin = (int)((lLon - (double)lDegree)*60);
		// Thousandths are truncated, not rounded.
		int lMilli = (int)(((lLon - (double)lDegree)*60 - lMin)*1000);
		String s = Integer.toString(lDegree);
		String z = "";
		for (int i = 0; i < 3 - s.length(); i++)
			z += "0";
		s = z + s;
		lResult += s;
		s = Integer.toString(lMin);
		z = "";
		for (int i = 0; i < 2 - s.length(); i++)
			z += "0";
		s = z + s;
		lResult += s;
		s = Integer.toString(lMilli);
		z = "";
		for (int i = 0; i < 3 - s.length(); i++)
			z += "0";
		s = z + s;
		lResult += s;
		if (lDir == -1)
			lResult += "W";
		else
			lResult += "E";
		return lResult;
	}

	// Degrees (2 digits), minutes (2 digits), thousandths of a minute (3 digits), then N/S
	public static String LatitudeStr(double latitude)
	{
		int lDir;
		String lResult = "";
		double lLat = latitude;
		if (lLat < 0)
			lDir = -1;
		else
			lDir = 1;
		// For -45.25 this gives 45, 15 and 000 with S, so "4515000S".
		lLat = Math.abs(lLat);
		int lDegree = (int) lLat;
		int lMin = (int)((lLat - (double)lDegree)*60);
		int lMilli = (int)(((lLat - (double)lDegree)*60 - lMin)*1000);
		String s = Integer.toString(lDegree);
		String z = "";
		for (int i = 0; i < 2 - s.length(); i++)
			z += "0";
		s = z + s;
		lResult += s;
		s = Integer.toString(lMin);
		z = "";
		for (int i = 0; i < 2 - s.length(); i++)
			z += "0";
		s = z + s;
		lResult += s;
		s = Integer.toString(lMilli);
		z = "";
		for (int i = 0; i < 3 - s.length(); i++)
			z += "0";
		s = z + s;
		lResult += s;
		if (lDir == -1)
			lResult += "S";
		else
			lResult += "N";
		return lResult;
	}
	
	/**
	 * Checks only the first character against ASCII 'A' to 'Z' (65 to 90); an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static boolean HasCapital(String s)
	{
		boolean result = false;
		int i;
		i=(int)s.charAt(0);
		if ((i>=65) && (i<=90))
			result = true;
		return result;
	}

	public static double log2(double num)
	{
		// Uses the natural-log ratio, so log2(8) is about 3; zero gives negative infinity and
		// negatives give NaN.
		return  (Math.log(num)/Math.log(2.0f));
	} 

	/**
	 * Expects "yyyy-MM-dd HH:mm:ss" input and returns the Rome-shifted "dd/MM/yyyy HH:mm:ss" text;
	 * null input returns an empty string, not null.
	 */
	public static String formatPositionDateLocal(final String dt) throws ParseException
	{
		String returnDate = "";
		if (dt != null)
		{
			Calendar tempDt = formatStringDateToCalendar(dt, "yyyy-MM-dd HH:mm:ss");
			returnDate = calendarDateToString(tempDt);
		}

		return returnDate;
	}

	/**
	 * Same parse as formatPositionDateLocal, but formats with no offset in the device default
	 * zone.
	 */
	public static String formatPositionDateUtc(final String dt) throws ParseException
	{
		String returnDate = "";
		if (dt != null)
		{
			Calendar tempDt = formatStringDateToCalendar(dt, "yyyy-MM-dd HH:mm:ss");
			returnDate = calendarDateToStringUTC(tempDt);
		}

		return returnDate;
	}
}
