/*
 * Interns strings into an append-only table: `toId` hands out ids in order of first sight starting
 * at 0, and `fromId` maps an id back by list index. Both tables change together under the class
 * lock and the list never shrinks, so an id from `toId` keeps naming its string. The array forms
 * convert element by element and keep null elements.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each string once and names it by an id; null stays null.
 */
public final class StringPool {
  private static final Map<String, Integer> ids = new HashMap<String, Integer>();
  private static final List<String> strings = new ArrayList<String>();

  private StringPool() {
  }

  public static synchronized Integer toId(String s) {
    if (s == null) {
      return null;
    }
    Integer id = ids.get(s);
    if (id == null) {
      // The new id is the current list size; pooling "a" then "b" gives 0 and 1, and "a" again
      // returns 0.
      id = Integer.valueOf(strings.size());
      strings.add(s);
      ids.put(s, id);
    }
    return id;
  }

  public static synchronized String fromId(Integer id) {
    // An id never handed out, such as 5 when three strings are pooled, makes the list access throw
    // `IndexOutOfBoundsException`.
    return id == null ? null : strings.get(id.intValue());
  }

  public static Integer[] toIds(String[] s) {
    if (s == null) {
      return null;
    }
    Integer[] result = new Integer[s.length];
    for (int i = 0; i < s.length; i++) {
      result[i] = toId(s[i]);
    }
    return result;
  }

  public static String[] fromIds(Integer[] ids) {
    if (ids == null) {
      return null;
    }
    String[] result = new String[ids.length];
    for (int i = 0; i < ids.length; i++) {
      result[i] = fromId(ids[i]);
    }
    return result;
  }
}
