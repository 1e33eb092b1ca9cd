// Stand-in for the IDE platform, which cannot be had: the IDE's timing of its start-up. The
// stand-in logs what starts.
package oracle.ide.performance;

import java.util.logging.Logger;

public final class PerformanceLogger {
  private static final PerformanceLogger s_instance = new PerformanceLogger();
  private static final Logger LOG = Logger.getLogger(PerformanceLogger.class.getName());

  private PerformanceLogger() {
  }

  public static PerformanceLogger get() {
    return s_instance;
  }

  public void startTiming(String key, String description) {
    LOG.info(description + " [" + key + "]");
  }
}
