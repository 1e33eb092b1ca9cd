// Stand-in for the IDE platform, which cannot be had: a dependency of one extension on another.
package javax.ide.extension;

/**
 * Names the extension that another extension depends on.
 */
public final class ExtensionDependency {
  private final String m_id;

  public ExtensionDependency(String id) {
    m_id = id;
  }

  /**
   * @return the id of the extension depended on
   */
  public String getID() {
    return m_id;
  }

  public String toString() {
    return m_id;
  }
}
