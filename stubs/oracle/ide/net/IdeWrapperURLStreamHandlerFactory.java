// Stand-in for the IDE platform, which cannot be had: the handlers of the IDE's ide.* protocols.
package oracle.ide.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * An ide.X URL reads what the X URL reads, e.g. ide.file:/a reads file:/a.
 */
public class IdeWrapperURLStreamHandlerFactory implements URLStreamHandlerFactory {
  private static final String PREFIX = "ide.";

  public URLStreamHandler createURLStreamHandler(String protocol) {
    if (!protocol.startsWith(PREFIX)) {
      return null;
    }
    return new AbstractURLStreamHandler() {
      public URLConnection openConnection(URL url) throws IOException {
        return new URL(url.toExternalForm().substring(PREFIX.length())).openConnection();
      }
    };
  }
}
