package com.talnolio.javarebel;

import com.talnolio.javarebel.capability.ModifierAccessChecker;

import java.io.IOException;
import java.util.Map;

import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.integration.ContainerIntegrationPlugin;

/**
 * The agent's core, set up once the boot classes are redefined and the redefiner is registered.
 */
public class BaseInitializer {
  private static final AgentLog log = AgentLog.getInstance("Core");

  /** Set once the application's main method has been reached. */
  public static volatile boolean initialized = false;

  /**
   * Runs the capability probes that depend on the redefined JVM and logs what the agent can do.
   */
  public static void initialize() {
    log.info("Reloading enabled: {}, magic accessor available: {}, enabled: {}, modifiers processed: {}", new Object[] {
        Boolean.valueOf(RebelFeatures.isRebelEnabled()), Boolean.valueOf(RebelFeatures.isMagicAccessorAvailable()),
        Boolean.valueOf(RebelFeatures.isMagicAccessorEnabled()), Boolean.valueOf(ModifierAccessChecker.isEnabled()) });
    new ContainerIntegrationPlugin().preinit();
    DebuggerConnection.startPoller();
    ReloadNotifier.listen();
    try {
      MulticastHub.start();
    } catch (IOException | IllegalArgumentException e) {
      log.error("Could not start the multicast hub", e);
    }
    // The licence's usage report goes to the reporting log.
    Report stats = new StatsReport(MessageSource.currentLicense());
    ReportingLog.log(stats.getName() + ": " + JSONObject.toJSONString(stats.getFields()));
  }

  /**
   * Boot-time processors beyond the built-in ones (Class to ClassBytecodeProcessor); none yet.
   */
  public static void addExtraInstrumenters(Map instrumenters) {
  }
}
