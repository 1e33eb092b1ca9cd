// Stand-in for the IDE platform, which cannot be had: the handlers of the IDE's ide.* protocols.
package oracle.ide.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * An ide.X URL reads what the X URL reads, e.g. ide.file:/a reads file:/a; ide.zip: and ide.wsjar: read as jar:.
 */
public class IdeWrapperURLStreamHandlerFactory implements URLStreamHandlerFactory {
  private static final String PREFIX = "ide.";

  public URLStreamHandler createURLStreamHandler(String protocol) {
    if (!protocol.startsWith(PREFIX)) {
      return null;
    }
    return new AbstractURLStreamHandler() {
      public URLConnection openConnection(URL url) throws IOException {
        // the JDK has no zip: or wsjar: handler; the jar: URL of the same rest reads the archive entry
        return new URL(url.toExternalForm().substring(PREFIX.length()).replaceFirst("^(zip|wsjar):", "jar:")).openConnection();
      }
    };
  }
}
