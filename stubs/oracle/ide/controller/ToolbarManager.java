// Stand-in for the IDE platform, which cannot be had: the IDE's toolbars. The stand-in draws nothing.
package oracle.ide.controller;

/**
 * Registered globally; a provider may subclass it.
 */
public class ToolbarManager {
  private static volatile ToolbarManager s_toolbarManager;

  public static ToolbarManager getToolbarManager() {
    return s_toolbarManager;
  }

  public static void setToolbarManager(ToolbarManager toolbarManager) {
    s_toolbarManager = toolbarManager;
  }
}
