/*
 * Report categories; DEFAULT is the only constant declared.
 */
package com.talnolio.javarebel;

public enum ReportCategory {
  DEFAULT
}
