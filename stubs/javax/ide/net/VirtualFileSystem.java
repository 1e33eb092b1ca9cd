// Stand-in for the IDE platform, which cannot be had: the IDE's file system of URIs.
package javax.ide.net;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends each call to the helper registered for the URI's scheme, else to a default helper.
 */
public final class VirtualFileSystem {
  private static final VirtualFileSystem s_instance = new VirtualFileSystem();

  private final Map<String, VirtualFileSystemHelper> m_helpers =
    new ConcurrentHashMap<String, VirtualFileSystemHelper>();
  private final VirtualFileSystemHelper m_defaultHelper = new VirtualFileSystemHelper();

  private VirtualFileSystem() {
  }

  public static VirtualFileSystem getVirtualFileSystem() {
    return s_instance;
  }

  public void registerHelper(String scheme, VirtualFileSystemHelper helper) {
    m_helpers.put(scheme, helper);
  }

  /**
   * @return the name of the resource that a person would recognize on this platform
   */
  public String getPlatformPathName(URI uri) {
    VirtualFileSystemHelper helper = m_helpers.get(uri.getScheme());
    return (helper != null ? helper : m_defaultHelper).getPlatformPathName(uri);
  }
}
