/*
 * Feeds exceptions to the tracker through ToolbarIntegrationImpl.track and reads them back through
 * the "exceptions" and "trace" diagnostics providers, which are looked up for ExceptionTracker's
 * class loader. The reference that the list gives for the tracked exception is used to fetch its
 * stack trace. Then 10000 more exceptions push it out of the store.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.DiagnosticsInfo;
import org.zeroturnaround.javarebel.DiagnosticsInfoManagerFactory;

class ExceptionTrackerTest {

  @Test
  void exceptionsProviderListsATrackedException() {
    // The instance is not kept; the test relies only on what its construction sets up before the
    // static track calls.
    new ToolbarIntegrationImpl();
    // A plain RuntimeException is compared with the tracker's own stack, through an Exception it makes.
    Exception e = new RuntimeException("boom");
    ToolbarIntegrationImpl.track(e);
    DiagnosticsInfo info = provider("exceptions").getDiagnosticsInfo(new String[] {"exceptions"});
    // The list has two children; the second one holds the tracked exception's fields, with the
    // class name at index 0, the message at 2 and the reference at 3.
    assertEquals(2, info.getChildren().size());
    List children = ((DiagnosticsInfo) info.getChildren().get(1)).getChildren();
    assertEquals(RuntimeException.class.getName(), ((DiagnosticsInfo) children.get(0)).getValue());
    assertEquals("boom", ((DiagnosticsInfo) children.get(2)).getValue());
    String ref = ((DiagnosticsInfo) children.get(3)).getValue();
    // The trace provider takes the reference as its second argument and returns it as its first
    // child; the third child is a frame whose second child names this test method.
    List trace = provider("trace").getDiagnosticsInfo(new String[] {"trace", ref}).getChildren();
    assertEquals(ref, ((DiagnosticsInfo) trace.get(0)).getValue());
    assertEquals("exceptionsProviderListsATrackedException", ((DiagnosticsInfo) ((DiagnosticsInfo) trace.get(2)).getChildren().get(1)).getValue());

    // Past 10000 exceptions the oldest goes.
    for (int i = 0; i < 10000; i++)
      ToolbarIntegrationImpl.track(new IllegalStateException());
    // For a reference that is no longer stored, the provider answers with a not-found value
    // instead of a trace.
    assertEquals("Exception with id '" + ref + "' not found", provider("trace").getDiagnosticsInfo(new String[] {"trace", ref}).getValue());
  }

  private static org.zeroturnaround.javarebel.DiagnosticsInfoProvider provider(String id) {
    return DiagnosticsInfoManagerFactory.getInstance().getProvider(id, ExceptionTracker.class.getClassLoader());
  }
}
