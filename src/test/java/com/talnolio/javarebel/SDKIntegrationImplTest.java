/*
 * Registers bytecode processors through the public IntegrationFactory and runs them through
 * SDKIntegrationImpl's static entry points. For t/Reg three processors run in registration order:
 * the first records the dotted class name, the second throws and is skipped, and the third
 * receives the first one's output. Boot class processors give null when their output equals the
 * input and when none are registered.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;

class SDKIntegrationImplTest {

  @Test
  void runsOnlyTheProcessorsRegisteredForTheClassInOrder() {
    Integration integration = IntegrationFactory.getInstance();
    StringBuilder seen = new StringBuilder();
    integration.addIntegrationProcessor("t/Reg", (cl, name, b) -> { seen.append(name); return new byte[] {1}; });
    integration.addIntegrationProcessor("t/Reg", (cl, name, b) -> { throw new IllegalStateException("ignored"); });
    integration.addIntegrationProcessor("t/Reg", (cl, name, b) -> new byte[] {b[0], 2});

    byte[] other = {9};
    // No processor is registered for t/Other, so the same array comes back unchanged.
    assertSame(other, SDKIntegrationImpl.runBytecodeProcessors(null, "t/Other", other, false));
    // Trace: {0} goes to the first, which gives {1}; the second throws, so {1} passes on; the
    // third gives {1, 2}.
    assertArrayEquals(new byte[] {1, 2}, SDKIntegrationImpl.runBytecodeProcessors(null, "t/Reg", new byte[] {0}, false));
    // Processors receive the dotted form of the slash-separated name they were registered under.
    assertEquals("t.Reg", seen.toString());
  }

  @Test
  void bootProcessorsGiveNullWhenNothingChanged() {
    IntegrationFactory.getInstance().addBootClassProcessor("t/Boot", (cl, name, b) -> b);
    // Returning the input unchanged counts as no change and gives null; an unregistered class
    // gives null too.
    assertNull(SDKIntegrationImpl.runBootClassProcessors("t/Boot", new byte[] {0}));
    assertNull(SDKIntegrationImpl.runBootClassProcessors("t/None", new byte[] {0}));
  }
}
