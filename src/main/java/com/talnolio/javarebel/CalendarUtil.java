/*
 * Formats Calendar values as text through DateFormatting, passing null through as null, and
 * measures the signed gap between two calendars in milliseconds or whole days.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

public class CalendarUtil
{
  /**
   * @return datetime in format: yyyy-MM-dd HH:mm:ss
   */
  public static String formatDateTime(Calendar cal)
  {
    if (cal == null)
      return null;
    
    return DateFormatting.format(cal.getTime(), "yyyy-MM-dd HH:mm:ss");
  }
  
  public static String formatDate(Calendar cal)
  {
    if (cal == null)
      return null;
    
    return DateFormatting.formatDate(cal.getTime());
  }
  
  private static final long MILLIS_IN_DAY = 24L * 60L * 60L * 1000L;
  
  public static long millisBetween(Calendar one, Calendar two)
  {
    return one.getTimeInMillis() - two.getTimeInMillis();
  }
  
  public static int daysBetween(Calendar one, Calendar two)
  {
    // Division truncates toward zero: 36 hours gives 1, and minus 36 hours gives -1.
    return (int) (millisBetween(one, two) / MILLIS_IN_DAY);
  }
  
}
