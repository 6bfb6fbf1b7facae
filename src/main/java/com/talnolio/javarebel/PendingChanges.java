/*
 * Accumulates the class managers collected for one class group between prepareChange and
 * finishChange; ReloadManager creates it through the marker constructor, passing a null marker.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

class PendingChanges {
  private PendingChanges() {
  }
  List changedClasses = new ArrayList(1);
  
  public List getChangedClasses() {
    return changedClasses;
  }
  
  public void addChangedClasses(List classes) {
    changedClasses.addAll(classes);
  }

  PendingChanges(ConstructorMarker marker) {
    this();
  }
}
