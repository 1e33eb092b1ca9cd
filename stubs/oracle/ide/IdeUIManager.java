// Stand-in for the IDE platform, which cannot be had: the IDE's look and feel.
package oracle.ide;

/**
 * The UI manager of the IDE, registered globally.
 */
public abstract class IdeUIManager {
  private static volatile IdeUIManager s_uiManager;

  public static IdeUIManager getUIManager() {
    return s_uiManager;
  }

  public static void setUIManager(IdeUIManager uiManager) {
    s_uiManager = uiManager;
  }

  /**
   * Installs the look of the IDE at start-up.
   */
  public abstract void initialize();
}
