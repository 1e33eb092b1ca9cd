// Stand-in for the IDE platform, which cannot be had: a class loader that sends its loads to
// another.
package oracle.javatools.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * Sends the loads of classes and resources to getDelegate().
 */
public abstract class ClassLoaderProxy extends ClassLoader {
  protected ClassLoaderProxy() {
    super(null);
  }

  public abstract ClassLoader getDelegate();

  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    return getDelegate().loadClass(name);
  }

  public URL getResource(String name) {
    return getDelegate().getResource(name);
  }

  public Enumeration<URL> getResources(String name) throws IOException {
    return getDelegate().getResources(name);
  }

  public InputStream getResourceAsStream(String name) {
    return getDelegate().getResourceAsStream(name);
  }
}
