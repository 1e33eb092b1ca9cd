// Stand-in for the IDE platform, which cannot be had: a URL stream handler whose connections
// anybody may open.
package oracle.ide.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public abstract class AbstractURLStreamHandler extends URLStreamHandler {
  public abstract URLConnection openConnection(URL url) throws IOException;
}
