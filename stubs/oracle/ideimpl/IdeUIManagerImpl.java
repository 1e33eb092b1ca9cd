// Stand-in for the IDE platform, which cannot be had: the IDE's look and feel. The stand-in has
// no theme of its own.
package oracle.ideimpl;

import java.util.logging.Logger;

import oracle.ide.IdeUIManager;
import oracle.javatools.ui.themes.Theme;

/**
 * Installs at start-up the theme that the setting ide.theme names.
 */
public class IdeUIManagerImpl extends IdeUIManager {
  /**
   * The setting (a system or framework property) that names the theme.
   */
  public static final String THEME_PROPERTY = "ide.theme";

  private static final Logger LOG = Logger.getLogger(IdeUIManagerImpl.class.getName());

  private volatile Theme m_theme;

  public void initialize() {
    String themeName = System.getProperty(THEME_PROPERTY);
    if (themeName != null) {
      m_theme = getTheme(themeName);
      if (m_theme != null) {
        LOG.info("Installed theme " + m_theme.getId() + ": " + m_theme.getProperties());
      }
    }
  }

  /**
   * @return the theme installed, or null
   */
  public Theme getCurrentTheme() {
    return m_theme;
  }

  /**
   * @return the IDE's own theme of that name; the stand-in has none, so null
   */
  protected Theme getTheme(String themeName) {
    LOG.warning("The IDE has no theme of its own named " + themeName);
    return null;
  }
}
