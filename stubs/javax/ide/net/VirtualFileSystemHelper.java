// Stand-in for the IDE platform, which cannot be had: the default handling of URIs in the IDE's
// file system.
package javax.ide.net;

import java.io.File;
import java.net.URI;

/**
 * Handles file: URIs as files; any other URI stands for itself.
 */
public class VirtualFileSystemHelper {
  public boolean exists(URI uri) {
    return "file".equals(uri.getScheme()) && new File(uri).exists();
  }

  /**
   * @return the file path of a file: URI, else the text of the URI
   */
  public String getPlatformPathName(URI uri) {
    return "file".equals(uri.getScheme()) ? new File(uri).getPath() : uri.toString();
  }
}
