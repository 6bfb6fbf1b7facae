package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.List;

/**
 * String helpers.
 */
public class ListJoiner
{
  public static String join(List items, char separator)
  {
    StringBuffer sb = new StringBuffer();
    for (Iterator i = items.iterator(); i.hasNext();) {
      sb.append(i.next());
      if (i.hasNext())
        sb.append(separator);
    }
    return sb.toString();
  }

  /** True for a string with some non-blank character. */
  public static boolean isValid(String s)
  {
    return s != null && s.trim().length() > 0;
  }

  public static boolean safeEquals(Object a, Object b)
  {
    return a == null ? b == null : a.equals(b);
  }

  /** The part after the last separator; the whole string when the separator is absent. */
  public static String substringAfterLast(String s, String separator)
  {
    int i = s.lastIndexOf(separator);
    return i < 0 ? s : s.substring(i + separator.length());
  }

  public static String leftPad(String s, int size, char pad)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = s.length(); i < size; i++)
      sb.append(pad);
    return sb.append(s).toString();
  }
}
