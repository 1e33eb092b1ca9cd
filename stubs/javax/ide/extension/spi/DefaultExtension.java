// Stand-in for the IDE platform, which cannot be had: an extension read from its manifest.
package javax.ide.extension.spi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.ide.extension.Extension;
import javax.ide.extension.ExtensionDependency;

/**
 * An extension with its id, name, source and dependencies. Its dependencies are
 * NONINITIALIZED_DEPENDENCY_LIST until they are set or one is added.
 */
public class DefaultExtension implements Extension {
  public static final Collection<ExtensionDependency> NONINITIALIZED_DEPENDENCY_LIST =
    Collections.unmodifiableList(new ArrayList<ExtensionDependency>());

  private final String m_id;
  private String m_name;
  private ExtensionSource m_source;
  private Collection<ExtensionDependency> m_dependencies = NONINITIALIZED_DEPENDENCY_LIST;

  public DefaultExtension(String id) {
    m_id = id;
  }

  public String getID() {
    return m_id;
  }

  /**
   * @return the name the manifest gives, or null
   */
  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    m_name = name;
  }

  public ExtensionSource getSource() {
    return m_source;
  }

  public void setSource(ExtensionSource source) {
    m_source = source;
  }

  public Collection<ExtensionDependency> getDependencies() {
    return m_dependencies;
  }

  public void setDependencies(Collection<ExtensionDependency> dependencies) {
    m_dependencies = dependencies;
  }

  public void addDependency(ExtensionDependency dependency) {
    if (m_dependencies == NONINITIALIZED_DEPENDENCY_LIST) {
      m_dependencies = new ArrayList<ExtensionDependency>();
    }
    m_dependencies.add(dependency);
  }

  public String toString() {
    return m_id;
  }
}
