// Stand-in for the IDE platform, which cannot be had: makes the URIs of the IDE.
package javax.ide.net;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class URIFactory {
  private URIFactory() {
  }

  public static URI newFileURI(File file) {
    return file.getAbsoluteFile().toURI();
  }

  public static URI newFileURI(String path) {
    return newFileURI(new File(path));
  }

  /**
   * @return the URI of the relative path under the folder that the base URI names
   */
  public static URI newURI(URI base, String relativePath) {
    String folder = base.getPath().endsWith("/") ? base.getPath() : base.getPath() + "/";
    try {
      return new URI(base.getScheme(), base.getAuthority(), folder + relativePath, null, null).normalize();
    }
    catch (URISyntaxException e) {
      throw new IllegalArgumentException(relativePath + " is no path under " + base, e);
    }
  }
}
