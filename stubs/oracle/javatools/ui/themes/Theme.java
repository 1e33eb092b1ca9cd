// Stand-in for the IDE platform, which cannot be had: a theme of the IDE's look. The stand-in
// keeps its settings and draws nothing.
package oracle.javatools.ui.themes;

import java.util.Properties;

public class Theme {
  private final Properties m_properties;
  private ClassLoader m_classLoader;
  private String m_id;

  public Theme(Properties properties) {
    m_properties = properties;
  }

  public Properties getProperties() {
    return m_properties;
  }

  /**
   * @return the class loader of the theme's resources
   */
  public ClassLoader getClassLoader() {
    return m_classLoader;
  }

  public void setClassLoader(ClassLoader classLoader) {
    m_classLoader = classLoader;
  }

  public String getId() {
    return m_id;
  }

  public void setId(String id) {
    m_id = id;
  }
}
