// Stand-in for the IDE platform, which cannot be had: the IDE's docking of windows. The stand-in draws nothing.
package oracle.ide.docking;

/**
 * Registered globally; a provider may subclass it.
 */
public class DockStation {
  private static volatile DockStation s_dockStation;

  public static DockStation getDockStation() {
    return s_dockStation;
  }

  public static void setDockStation(DockStation dockStation) {
    s_dockStation = dockStation;
  }
}
