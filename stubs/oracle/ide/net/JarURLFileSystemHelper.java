// Stand-in for the IDE platform, which cannot be had: the handling of jar: URLs in the IDE's file
// system.
package oracle.ide.net;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Handles URLs of the form jar:&lt;jar URL&gt;!/entry by reading the jar.
 */
public class JarURLFileSystemHelper extends URLFileSystemHelper {
  private static JarURLConnection connection(URL url) throws IOException {
    JarURLConnection connection = (JarURLConnection)url.openConnection();
    connection.setUseCaches(false);
    return connection;
  }

  private static String entryName(JarURLConnection connection) {
    String name = connection.getEntryName();
    return name != null ? name : "";
  }

  /**
   * @return the entry of the URL, or null when the jar has no such entry or cannot be read
   */
  private static JarEntry entry(URL url) {
    try {
      JarURLConnection connection = connection(url);
      try (JarFile jar = connection.getJarFile()) {
        return jar.getJarEntry(entryName(connection));
      }
    }
    catch (IOException e) {
      return null;
    }
  }

  public boolean exists(URL url) {
    return entry(url) != null || isDirectory(url);
  }

  public boolean isDirectory(URL url) {
    return list(url).length > 0 || (url.getPath().endsWith("/") && entry(url) != null);
  }

  /**
   * @return the URLs of the entries directly under the folder entry of the URL
   */
  public URL[] list(URL url) {
    List<URL> urls = new ArrayList<URL>();
    try {
      JarURLConnection connection = connection(url);
      String folder = entryName(connection);
      if (!folder.isEmpty() && !folder.endsWith("/")) {
        folder = folder + "/";
      }
      try (JarFile jar = connection.getJarFile()) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
          String name = entries.nextElement().getName();
          String rest = name.substring(Math.min(folder.length(), name.length()));
          int slash = rest.indexOf('/');
          if (name.startsWith(folder) && !rest.isEmpty() && (slash == -1 || slash == rest.length() - 1)) {
            urls.add(new URL("jar:" + connection.getJarFileURL() + "!/" + name));
          }
        }
      }
    }
    catch (IOException e) {
      // an unreadable jar holds nothing
    }
    return urls.toArray(new URL[urls.size()]);
  }

  public boolean isLocal(URL url) {
    try {
      return URLFileSystem.isLocal(connection(url).getJarFileURL());
    }
    catch (IOException e) {
      return false;
    }
  }

  public long lastModified(URL url) {
    JarEntry entry = entry(url);
    return entry != null ? entry.getTime() : 0;
  }

  public boolean isRegularFile(URL url) {
    JarEntry entry = entry(url);
    return entry != null && !entry.isDirectory();
  }

  public boolean isReadOnly(URL url) {
    return true;
  }

  public long getLength(URL url) {
    JarEntry entry = entry(url);
    return entry != null ? entry.getSize() : 0;
  }

  /**
   * @return the platform path of the jar, then !/ and the entry
   */
  public String getPlatformPathName(URL url) {
    try {
      JarURLConnection connection = connection(url);
      return URLFileSystem.getPlatformPathName(connection.getJarFileURL()) + "!/" + entryName(connection);
    }
    catch (IOException e) {
      return url.toExternalForm();
    }
  }
}
