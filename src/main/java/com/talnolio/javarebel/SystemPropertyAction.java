/*
 * Reads one system property, named at construction, as the result of the run method of a
 * PrivilegedAction.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

final class SystemPropertyAction
  implements PrivilegedAction
{
  final String propertyName;
  
  SystemPropertyAction(String propertyName)
  {
    this.propertyName = propertyName;
  }
  
  public String readSystemProperty() {
    return System.getProperty(propertyName);
  }
  
  public Object run() { return readSystemProperty(); }
}
