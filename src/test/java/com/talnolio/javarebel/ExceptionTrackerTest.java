package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.DiagnosticsInfoManagerFactory;

class ExceptionTrackerTest {

  @Test
  void exceptionsProviderListsATrackedException() {
    ExceptionTracker tracker = new ToolbarIntegrationImpl().exceptionTracker;
    Exception e = new IllegalStateException("boom", new RuntimeException());
    tracker.recordCall(e, null);
    tracker.trackException(e);
    DiagnosticsInfo info = DiagnosticsInfoManagerFactory.getInstance()
        .getProvider("exceptions", ExceptionTracker.class.getClassLoader()).getDiagnosticsInfo(new String[] {"exceptions"});
    List children = ((DiagnosticsInfo) info.getChildren().get(1)).getChildren();
    assertEquals(IllegalStateException.class.getName(), ((DiagnosticsInfo) children.get(0)).getValue());
    assertEquals("boom", ((DiagnosticsInfo) children.get(2)).getValue());
  }
}
