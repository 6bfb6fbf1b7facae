/*
 * Formats dates with SimpleDateFormat patterns in the default time zone and locale, making a new
 * formatter on each call.
 */
package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatting
{
  public static String format(Date d, String pattern)
  {
    return new SimpleDateFormat(pattern).format(d);
  }

  public static String formatDate(Date d)
  {
    return format(d, "yyyy-MM-dd");
  }
}
