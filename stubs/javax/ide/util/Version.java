// Stand-in for the IDE platform, which cannot be had: the version of an extension.
package javax.ide.util;

/**
 * A version of dot-separated numbers, such as 1.2.3.
 */
public final class Version {
  private final int[] m_components;

  public Version(String version) {
    String[] parts = version.split("\\.");
    m_components = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      m_components[i] = Integer.parseInt(parts[i]);
    }
  }

  public int[] toIntArray() {
    return m_components.clone();
  }
}
