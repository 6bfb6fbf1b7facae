package com.talnolio.javarebel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named set of key/value fields, filled by addFields.
 */
public abstract class Report {
  private final Map fields = new LinkedHashMap();

  public abstract String getName();

  protected abstract void addFields();

  public ReportCategory getCategory() {
    return ReportCategory.DEFAULT;
  }

  protected void addField(String key, String value) {
    fields.put(key, value);
  }

  /**
   * The fields in the order they were added; filled on the first call.
   */
  public synchronized Map getFields() {
    if (fields.isEmpty())
      addFields();
    return fields;
  }
}
