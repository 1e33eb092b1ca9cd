// Stand-in for the IDE platform, which cannot be had: the handling of jar: URLs in the IDE's file
// system.
package oracle.ide.net;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Handles URLs of the form jar:file:/x.jar!/entry by reading the jar file.
 */
public class JarURLFileSystemHelper extends URLFileSystemHelper {
  private static final String SEPARATOR = "!/";

  private static File jarFile(URL url) {
    String path = url.getPath();
    return new File(path.substring("file:".length(), path.indexOf(SEPARATOR)));
  }

  private static String entryName(URL url) {
    String path = url.getPath();
    return path.substring(path.indexOf(SEPARATOR) + SEPARATOR.length());
  }

  /**
   * @return the entry of the URL, or null when the jar has no such entry or cannot be read
   */
  private static JarEntry entry(URL url) {
    try (JarFile jar = new JarFile(jarFile(url))) {
      return jar.getJarEntry(entryName(url));
    }
    catch (IOException e) {
      return null;
    }
  }

  public boolean exists(URL url) {
    return entryName(url).isEmpty() ? jarFile(url).isFile() : entry(url) != null || isDirectory(url);
  }

  public boolean isDirectory(URL url) {
    return list(url).length > 0 || (entryName(url).endsWith("/") && entry(url) != null);
  }

  /**
   * @return the URLs of the entries directly under the folder entry of the URL
   */
  public URL[] list(URL url) {
    String folder = entryName(url);
    if (!folder.isEmpty() && !folder.endsWith("/")) {
      folder = folder + "/";
    }
    List<URL> urls = new ArrayList<URL>();
    try (JarFile jar = new JarFile(jarFile(url))) {
      Enumeration<JarEntry> entries = jar.entries();
      while (entries.hasMoreElements()) {
        String name = entries.nextElement().getName();
        String rest = name.substring(Math.min(folder.length(), name.length()));
        int slash = rest.indexOf('/');
        if (name.startsWith(folder) && !rest.isEmpty() && (slash == -1 || slash == rest.length() - 1)) {
          urls.add(URLFactory.newURL("jar", "file:" + jarFile(url).getPath() + SEPARATOR + name));
        }
      }
    }
    catch (IOException e) {
      // an unreadable jar holds nothing
    }
    return urls.toArray(new URL[urls.size()]);
  }

  public boolean isLocal(URL url) {
    return true;
  }

  public long lastModified(URL url) {
    JarEntry entry = entry(url);
    return entry != null ? entry.getTime() : jarFile(url).lastModified();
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
   * @return the path of the jar file, then !/ and the entry
   */
  public String getPlatformPathName(URL url) {
    return jarFile(url).getPath() + SEPARATOR + entryName(url);
  }
}
