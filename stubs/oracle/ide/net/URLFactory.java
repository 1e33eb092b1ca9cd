// Stand-in for the IDE platform, which cannot be had: makes the URLs of the IDE.
package oracle.ide.net;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class URLFactory {
  private URLFactory() {
  }

  /**
   * @return the URL of the normalized path, without its . and .. pieces
   */
  public static URL newURL(String protocol, String path) {
    try {
      return new URL(protocol, "", new URI(null, null, path, null).normalize().getPath());
    }
    catch (MalformedURLException | URISyntaxException e) {
      throw new IllegalArgumentException(protocol + ":" + path, e);
    }
  }

  /**
   * @return the file: URL of the path
   */
  public static URL newURL(String path) {
    return newURL("file", path);
  }

  /**
   * @return the URL of the entry path under the folder URL
   */
  public static URL newURL(URL folder, String entry) {
    String spec = folder.toExternalForm();
    try {
      return new URL((spec.endsWith("/") ? spec : spec + "/") + (entry.startsWith("/") ? entry.substring(1) : entry));
    }
    catch (MalformedURLException e) {
      throw new IllegalArgumentException(entry, e);
    }
  }
}
